/*
 * Checks the operation security attributes and AbstractVoter: how a profile list is split and
 * prefixed, how the audit flag and audit data are read, how property layers from application, role
 * and operation become Velocity setters ahead of a rule, and how the context is taken from a
 * method call.
 */
package it.mice.voila.runtime.security;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.aopalliance.intercept.MethodInvocation;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

public class OperationRecordTest {

	@Test
	public void profileListGetsRolePrefixOnce() {
		// ADMIN gets the ROLE_ prefix while ROLE_USER, already prefixed, is not prefixed twice.
		OperationPerProfileConfigAttribute[] profiles = new OperationConfigAttribute("report.list", "ADMIN,ROLE_USER").getProfiles();
		assertEquals(2, profiles.length);
		assertTrue(profiles[0].isSameProfile("ROLE_ADMIN"));
		assertTrue(profiles[1].isSameProfile("ROLE_USER"));
		assertFalse(profiles[1].isSameProfile("ROLE_ROLE_USER"));
	}

	@Test
	public void auditOnlyWithFlagY() {
		// The audit flag is given in lower case and still turns audit on, which exposes the last
		// argument as audit data.
		OperationConfigAttribute audited = new OperationConfigAttribute("app", 1, "op", null, null, "A", null, null, "y", "who");
		assertTrue(audited.isAuditEnabled());
		assertEquals("who", audited.getAuditData());
		assertTrue(audited.isAuthorizationRuleTypeProcess());
		assertFalse(audited.isAuthorizationRuleTypeRender());
		// With flag N audit is off, and the audit data reads null although who is passed.
		OperationConfigAttribute plain = new OperationConfigAttribute("app", 1, "op", null, null, "A", null, null, "N", "who");
		assertFalse(plain.isAuditEnabled());
		assertNull(plain.getAuditData());
	}

	/** Le proprieta' dei vari livelli, anche assenti, precedono la regola senza guastarla. */
	@Test
	public void propsLayersReachTheRule() throws Exception {
		ApplicationHolder application = new ApplicationHolder();
		application.setApplicationProps("limit=5\narea=north");
		UserProfileGrantedAuthorityImpl role = new UserProfileGrantedAuthorityImpl("ROLE_USER", null, "limit=7", null, null);
		UserDetailImpl user = new UserDetailImpl("anna", "x", true, true, true, true, Collections.singleton(role), null);
		Authentication auth = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
		// Operation properties with a comment line, spaces around the equals sign and a value
		// holding double quotes; the rule expects limit 9, so this layer wins over the
		// application's 5 and the role's 7, while area still comes from the application.
		OperationConfigAttribute operation = new OperationConfigAttribute("app", 1, "op", "# comment\nlimit = 9\nnote=say \"hi\"", null, "A", null, null, null, null);
		OperationPerProfileConfigAttribute perProfile = new OperationConfigAttribute("op", "USER").getProfiles()[0];
		AbstractVoter voter = new AbstractVoter() {
		};
		voter.setApplicationHolder(application);
		VelocityEngine engine = new VelocityEngine();
		engine.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
		voter.setVelocityEngine(engine);
		StringBuffer setters = voter.preparePropertySetters(role, auth, operation, perProfile);
		// Values are set as strings, so the rule compares with "9"; the result comes back as the
		// text true.
		assertEquals("true", voter.evaluateVelocityTemplate(null, "$limit == \"9\" && $area == \"north\" && $note == 'say \"hi\"'", setters, auth, role, true));
	}

	/** Il contesto di una chiamata di metodo e' il suo primo argomento. */
	@Test
	public void methodInvocationGivesItsFirstArgumentAsContext() {
		AbstractVoter voter = new AbstractVoter() {
		};
		MethodInvocation call = (MethodInvocation) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MethodInvocation.class }, (proxy, method, args) -> new Object[] { "order-7", 3 });
		assertEquals("order-7", voter.extractContext(call));
	}
}
