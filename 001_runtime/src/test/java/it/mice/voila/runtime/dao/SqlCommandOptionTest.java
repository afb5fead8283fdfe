/*
 * Checks SqlCommandOption in two areas. The first is how the like-filter method and the
 * ignore-case flag shape the pattern and column text. The second is the null-safe ResultSet
 * getters, which read a dynamic proxy ResultSet backed by the shared row map, so each getter test
 * fills the map first. The last two tests cover the conversion of CriteriaType names.
 */
package it.mice.voila.runtime.dao;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SqlCommandOptionTest {
	private final SqlCommandOption option = new SqlCommandOption();

	/**
	 * Sets method and case on a fresh option and calls afterPropertiesSet, as a configured bean
	 * would be. It returns the pattern and the column joined by a space: LEFT with ignore case
	 * gives "%AB UPPER(c)".
	 */
	private String like(String method, boolean ignoreCase) throws Exception {
		SqlCommandOption o = new SqlCommandOption();
		o.setLikeFilterMethod(method);
		o.setLikeFilterIgnoreCase(ignoreCase);
		o.afterPropertiesSet();
		return o.getStatementFilterLike("ab") + " " + o.getStatementFilterColumn("c");
	}

	@Test
	public void likeFilterFollowsTheMethodAndCase() throws Exception {
		assertEquals("%AB UPPER(c)", like("LEFT", true));
		assertEquals("AB% UPPER(c)", like("RIGHT", true));
		assertEquals("%AB% UPPER(c)", like("BOTH", true));
		assertEquals("ab c", like("NONE", false));
	}

	@Test
	public void missingOrUnknownLikeMethodFallsBackToBoth() throws Exception {
		// A null method and an unrecognised name both end up as the BOTH pattern.
		assertEquals("%AB% UPPER(c)", like(null, true));
		assertEquals("%AB% UPPER(c)", like("ANY", true));
	}

	private final Map<String, BigDecimal> row = new HashMap<String, BigDecimal>();
	/**
	 * Every getter receives the column name as args[0], and an absent key throws SQLException.
	 * getInt and getLong convert the BigDecimal, and any other getter returns it unchanged,
	 * including null for a key mapped to null.
	 */
	private final ResultSet rs = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
			new Class<?>[] {ResultSet.class}, (proxy, method, args) -> {
				if (!row.containsKey(args[0]))
					throw new SQLException("no column " + args[0]);
				BigDecimal v = row.get(args[0]);
				if (method.getName().equals("getInt"))
					return v.intValue();
				if (method.getName().equals("getLong"))
					return v.longValue();
				return v;
			});

	@Test
	public void resultSetGettersAreNullSafe() throws SQLException {
		row.put("n", new BigDecimal(42));
		row.put("empty", null);
		// Column n holding 42 comes back as Integer, Long and BigInteger. The three-argument
		// getLong with "mask" still returns the value.
		assertEquals(Integer.valueOf(42), option.getInteger(rs, "n"));
		assertEquals(Long.valueOf(42), option.getLong("mask", rs, "n"));
		assertEquals(BigInteger.valueOf(42), option.getBigInteger(rs, "n"));
		// A column holding null gives null rather than zero.
		assertNull(option.getInteger(rs, "empty"));
		assertNull(option.getLong(rs, "empty"));
		// With a null first argument, getInteger returns null even though column n holds 42.
		assertNull(option.getInteger(null, rs, "n"));
	}

	@Test
	public void missingColumnRaisesOnlyWhenConfigured() throws SQLException {
		// By default a missing column raises the SQLException. After the flag is cleared, the same
		// call returns null.
		try {
			option.getBigDecimal(rs, "missing");
			fail();
		} catch (SQLException expected) {
		}
		option.setRaiseExceptionOnMissingColumnFlag(false);
		assertNull(option.getBigDecimal(rs, "missing"));
	}

	@Test
	public void criteriaTypeIsConvertedFromItsName() {
		// Lower-case names are accepted, and "Default" maps to null rather than to a constant.
		assertEquals(CriteriaType.CONTAINS, CriteriaType.convertStringCriteriaType("contains"));
		assertEquals(CriteriaType.NOT_BETWEEN, CriteriaType.convertStringCriteriaType("NOT_BETWEEN"));
		assertNull(CriteriaType.convertStringCriteriaType("Default"));
	}

	/**
	 * A name that matches no constant, such as "LIKE", raises IllegalArgumentException.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void unknownCriteriaTypeIsRejected() {
		CriteriaType.convertStringCriteriaType("LIKE");
	}
}
