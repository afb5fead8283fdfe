package it.mice.voila.runtime.entity;

import it.mice.voila.runtime.util.DateTimeUtils;
import it.mice.voila.runtime.util.FormatterUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
 * This is a core entity with utility methods.
 */
public abstract class CoreEntityGeneric implements CoreEntity {
  protected static final String STRING_0 = "0";
  protected static final String STRING_1 = "1";

  protected static final Byte BYTE_0 = new Byte((byte) 0);
  protected static final Byte BYTE_1 = new Byte((byte) 1);

  protected static final Integer INTEGER_0 = new Integer(0);
  protected static final Integer INTEGER_1 = new Integer(1);

  /**
   * Checks if the value was or not changed. By default the !equals() logic is used except for dates and
   * big decimals which are checked against their contents. For strings an explicit setting is
   * given.
   *
   * @param currentValue the current value
   * @param newValue the new value
   * @param ignoreCase an explicit setting for strings only.
   * @return true if the value has changed otherwise false
   */
  protected boolean isValueChanged(Object currentValue, Object newValue, boolean ignoreCase) {
    // From null, the value has changed only if the new value is non-null.
    if (currentValue == null) {
      return (newValue != null);
    } else if (currentValue instanceof BigDecimal) {
      if (newValue == null) {
        return true;
      }
      // compareTo ignores scale, so 1.0 and 1.00 count as unchanged. A non-BigDecimal newValue
      // throws ClassCastException.
      return (((BigDecimal) currentValue).compareTo((BigDecimal) newValue) != 0);
    } else if (currentValue instanceof Date) {
      if (newValue == null) {
        return true;
      }
      // Dates compare by millisecond instant, so a Timestamp and a Date at the same instant count
      // as unchanged.
      return !(DateUtils.isSameInstant((Date) currentValue, (Date) newValue));
    } else if (ignoreCase) {
      // ignoreCase assumes both values are Strings. A null newValue counts as changed.
      return !(((String) currentValue).equalsIgnoreCase((String) newValue));
    } else {
      return !(currentValue.equals(newValue));
    }
  }

  /**
   * Simply compare references.
   */
  protected boolean isValueChanged(Object currentValue, Object newValue) {
    if (currentValue == null) {
      return (newValue != null);
    } else {
      // This is a reference comparison: two equal but distinct objects count as changed.
      return currentValue != newValue;
    }
  }

  public CoreEntity getThis() {
    return this;
  }

  /**
   * The literal token "null" maps back to null, pairing with the get*AsString methods that write
   * "null". A null token throws NullPointerException.
   */
  protected String getStringCheckedAgainstNullContent(String token) {
    return (token.equals("null")? null : token);
  }

  protected String getStringAsString(String value) {
    return value;
  }

  protected Timestamp getTimestampCheckedAgainstNullContent(String token) {
    // Parsing is done with DateTimeUtils' standard format, the same format getTimestampAsString
    // writes.
    return (token.equals("null")? null : new Timestamp(DateTimeUtils.parseStandardDate(token).getTime()));
  }

  protected String getTimestampAsString(Timestamp value) {
    return (value == null)? "null" : DateTimeUtils.formatStandardDate(value);
  }

  protected Date getDateCheckedAgainstNullContent(String token) {
    return (token.equals("null")? null : DateTimeUtils.parseStandardDate(token));
  }

  protected Date getDateNoMillisecondCheckedAgainstNullContent(String token) {
    return (token.equals("null")? null : DateTimeUtils.parseStandardDateWithoutMillisecond(token));
  }

  protected String getDateAsString(Date date) {
    return (date == null)? "null" : DateTimeUtils.formatStandardDate(date);
  }

  protected Byte getByteCheckedAgainstNullContent(String token) {
    return (token.equals("null")? null : new Byte(token));
  }

  protected String getByteAsString(Byte value) {
    return (value == null)? "null" : value.toString();
  }

  protected Short getShortCheckedAgainstNullContent(String token) {
    return (token.equals("null")? null : new Short(token));
  }

  protected String getShortAsString(Short value) {
    return (value == null)? "null" : value.toString();
  }

  protected Integer getIntegerCheckedAgainstNullContent(String token) {
    return (token.equals("null")? null : new Integer(token));
  }

  protected String getIntegerAsString(Integer value) {
    return (value == null)? "null" : value.toString();
  }

  protected Long getLongCheckedAgainstNullContent(String token) {
    return (token.equals("null")? null : new Long(token));
  }

  protected String getLongAsString(Long value) {
    return (value == null)? "null" : value.toString();
  }

  protected BigInteger getBigIntegerCheckedAgainstNullContent(String token) {
    return (token.equals("null")? null : new BigInteger(token));
  }

  protected String getBigIntegerAsString(BigInteger value) {
    return (value == null)? "null" : value.toString();
  }

  protected BigDecimal getBigDecimalCheckedAgainstNullContent(String token) {
    return (token.equals("null")? null : new BigDecimal(token));
  }

  protected String getBigDecimalAsString(BigDecimal value) {
    return (value == null)? "null" : value.toString();
  }

  /**
   * @param o
   * @return TRUE if the two objects are the same object, null if they have the same class (attributes still to be
   * checked), otherwise FALSE.
   */
  protected Boolean equalsPreliminaryCheck(Object o) {
    //This kind of logic guarantees symmetry
    if (this == o) {
      return Boolean.TRUE;
    }
    // getClass equality, rather than instanceof, keeps equals symmetric between a class and its
    // subclasses.
    if (o == null || getClass() != o.getClass()) {
      return Boolean.FALSE;
    }
    // null means the objects are of the same class, so the caller goes on to compare attributes.
    return null;
  }

  protected Boolean equalsAttributeCheck(Object thisAttribute, Object otherAttribute) {
    // Returns FALSE on the first mismatch and null when the attributes are equal, so a caller can
    // chain checks until one is non-null.
    return ((thisAttribute != null) ? !thisAttribute.equals(otherAttribute) : (otherAttribute != null)) ? Boolean.FALSE
        : null;
  }

  /**
   * @param attribute
   * @return 0 if the attribute is null otherwise attribute.hashCode()
   */
  protected int hashCodeFor(Object attribute) {
    return (attribute != null ? attribute.hashCode() : 0);
  }

  public Timestamp getCurrentTimestamp() {
    return new Timestamp(System.currentTimeMillis());
  }

  /**
   * @param date
   * @return A string representation of the passed in object in a standard format.
   */
  protected String formatDate(Timestamp date) {
    return FormatterUtil.formatAttributeToString(date);
  }

  /**
   * @param date
   * @return A string representation of the passed in object in a standard format.
   */
  protected String formatDate(Date date) {
    return FormatterUtil.formatAttributeToString(date);
  }

  /**
   * @param value
   * @return If the given object is null an empty string, otherwise its string representation.
   */
  protected Object emptyIfNull(Object value) {
    if (value == null) {
      // Returns the empty string for null, and otherwise the value's toString, never the object
      // itself.
      return "";
    }
    return value.toString();
  }
}
