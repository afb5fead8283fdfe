/*
 * Defines Byte codes for the kinds of match a search criterion can apply: equality, prefix,
 * suffix, substring, null and range tests, each with a negated form. It also defines serializable
 * wrappers that carry a value for IN and NOT IN tests. convertStringCriteriaType maps a
 * case-insensitive name onto the shared constant for that code.
 */
package it.mice.voila.runtime.dao;

import java.io.Serializable;

public class CriteriaType {
	/**
	 * DEFAULT is null, so a Byte that was never set looks the same to callers as one converted
	 * from "DEFAULT".
	 */
	public final static Byte DEFAULT = null;
	
	/**
	 * Each constant is built with new Byte, so a Byte from Byte.valueOf or autoboxing is a
	 * separate object; compare codes with equals rather than ==.
	 */
	public final static Byte NONE = new Byte("0");
	
	public final static Byte EQUALS = new Byte("1");
	
	public final static Byte NOTEQUALS = new Byte("2");

	public final static Byte STARTWITH = new Byte("3");

	public final static Byte ENDWITH = new Byte("4");

	public final static Byte CONTAINS = new Byte("5");

	public final static Byte IS_NULL = new Byte("6");

	public final static Byte IS_NOT_NULL = new Byte("7");

	public final static Byte GREATER_OR_EQUAL_THAN = new Byte("8");

	public final static Byte LESS_OR_EQUAL_THAN = new Byte("9");

	public final static Byte BETWEEN = new Byte("10");

	/**
	 * NOT_BETWEEN takes 14, while the three codes declared after it take 11 to 13, so numeric
	 * order does not follow declaration order.
	 */
	public final static Byte NOT_BETWEEN = new Byte("14");

	public final static Byte NOT_STARTWITH = new Byte("11");

	public final static Byte NOT_ENDWITH = new Byte("12");

	public final static Byte NOT_CONTAINS = new Byte("13");


	/**
	 * listValue is held as a plain Object with no type check, so serializing the wrapper succeeds
	 * only when the held object is itself serializable.
	 */
	public static class NotInClause implements Serializable {
		private static final long serialVersionUID = 1L;

		private Object listValue;
		
		public NotInClause(Object listValue) {
			this.listValue = listValue;
		}
		
		public Object getListValue() {
			return listValue;
		}
	}
	public static class InClause implements Serializable {
		private static final long serialVersionUID = 1L;

		private Object listValue;
		
		public InClause(Object listValue) {
			this.listValue = listValue;
		}
		
		public Object getListValue() {
			return listValue;
		}
	}
	
	/*
	 * This method converts the input string in a specific Byte
	 */
	public static Byte convertStringCriteriaType(String criteriaValue) {
		// Returns the shared constant, e.g. "startWith" yields STARTWITH (3). A null return means
		// "DEFAULT" matched, a null argument throws NullPointerException here, and any other name
		// throws IllegalArgumentException.
		if (criteriaValue.equalsIgnoreCase("DEFAULT"))
			return CriteriaType.DEFAULT;
		if (criteriaValue.equalsIgnoreCase("NONE"))
			return CriteriaType.NONE;
		if (criteriaValue.equalsIgnoreCase("EQUALS"))
			return CriteriaType.EQUALS;
		if (criteriaValue.equalsIgnoreCase("NOTEQUALS"))
			return CriteriaType.NOTEQUALS;
		if (criteriaValue.equalsIgnoreCase("STARTWITH"))
			return CriteriaType.STARTWITH;
		if (criteriaValue.equalsIgnoreCase("ENDWITH"))
			return CriteriaType.ENDWITH;
		if (criteriaValue.equalsIgnoreCase("CONTAINS"))
			return CriteriaType.CONTAINS;
		if (criteriaValue.equalsIgnoreCase("IS_NULL"))
			return CriteriaType.IS_NULL;
		if (criteriaValue.equalsIgnoreCase("IS_NOT_NULL"))
			return CriteriaType.IS_NOT_NULL;
		if (criteriaValue.equalsIgnoreCase("GREATER_OR_EQUAL_THAN"))
			return CriteriaType.GREATER_OR_EQUAL_THAN;
		if (criteriaValue.equalsIgnoreCase("LESS_OR_EQUAL_THAN"))
			return CriteriaType.LESS_OR_EQUAL_THAN;
		if (criteriaValue.equalsIgnoreCase("BETWEEN"))
			return CriteriaType.BETWEEN;
		if (criteriaValue.equalsIgnoreCase("NOT_BETWEEN"))
			return CriteriaType.NOT_BETWEEN;
		if (criteriaValue.equalsIgnoreCase("NOT_STARTWITH"))
			return CriteriaType.NOT_STARTWITH;
		if (criteriaValue.equalsIgnoreCase("NOT_ENDWITH"))
			return CriteriaType.NOT_ENDWITH;
		if (criteriaValue.equalsIgnoreCase("NOT_CONTAINS"))
			return CriteriaType.NOT_CONTAINS;
		throw new IllegalArgumentException("Criteria type is not a valid value. Valid values are: DEFAULT, NONE, EQUALS, NOTEQUALS, STARTWITH, ENDWITH, CONTAINS, IS_NULL, IS_NOT_NULL, GREATER_OR_EQUAL_THAN, LESS_OR_EQUAL_THAN, BETWEEN, NOT_BETWEEN, NOT_STARTWITH, NOT_ENDWITH, NOT_CONTAINS.");
	}
}
