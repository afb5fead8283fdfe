/*
 * Publishes OperationSuccessEvent instances on the shared test context and checks the mail they
 * trigger. An operation key that maps to a mail event produces both of that event's subjects. Keys
 * with no matching event, in pattern form or plain form, deliver nothing to the Wiser server.
 */
package it.mice.voila.runtime.mail;

import static org.junit.Assert.*;
import it.mice.voila.runtime.events.OperationSuccessEvent;

import org.junit.Test;

public class MailEventConsumerListenerTest extends MailTestSupport {

	@Test
	public void operationSuccessReachesItsMailEvent() throws Exception {
		ctx.publishEvent(new OperationSuccessEvent("/manage/user/save*", map("name", "Cid", "email", "cid@example.org")));
		assertEquals(set("Audit Cid", "Saved Cid"), subjects());
	}

	@Test
	public void operationWithoutEventSendsNothing() {
		ctx.publishEvent(new OperationSuccessEvent("/manage/user/list*", map("name", "Cid")));
		ctx.publishEvent(new OperationSuccessEvent("user_list", map("name", "Cid")));
		assertTrue(wiser.getMessages().isEmpty());
	}
}
