package it.mice.voila.runtime.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Numbers use Italian conventions: comma for decimals and dot for grouping. These separators are
 * fixed, not taken from the locale.
 */
public class FormatterUtil {

	/**
	 * Each thread starts with null. A value set here stays with that thread until it is replaced.
	 */
	private static ThreadLocal currentLocale = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return null;
		}
	};

	public static Locale getCurrentLocale() {
		return (Locale) currentLocale.get();
	}

	public static void setCurrentLocale(Locale currentLocale) {
		FormatterUtil.currentLocale.set(currentLocale);
	}

	/**
	 * Dates, including Timestamps, become dd/MM/yyyy and lose their time. Numbers get a comma
	 * decimal separator and no grouping, up to 17 fraction digits, so 1234.5 gives "1234,5". Any
	 * other type uses toString().
	 */
	public static String formatAttributeToString(Object attribute) throws RuntimeException {

		if (attribute == null) {
			return null;
		}

		String valueString = attribute.toString();
		if (attribute instanceof Date) {
			SimpleDateFormat dfOut = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
			valueString = dfOut.format(attribute);

		}
		if (attribute instanceof Number) {
			//formattazione al locale italian
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator('.');
			DecimalFormat formatter = new DecimalFormat("#.#################",dfs);
			valueString = formatter.format(attribute);
		}

		return valueString;
	}

	/**
	 * null or empty gives null. Parse errors are wrapped in a RuntimeException.
	 */
	public static Timestamp formatAttributeToTimestamp(String date) {
		if (date == null || date.length() == 0)
			return null;
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
		try {
			return new Timestamp((df.parse(date)).getTime());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Permette di ottenere un BigDecimal da un valore stringa formattandolo come un numero reale.<br>
	 * Nel caso l'oggetto stringa non sia correttamente transcodificabile viene restituito Null.
	 *  
	 * @param value valore stringa da transcodificare
	 * @return BigDecimal transcodificato se possibile, altrimenti Null
	 */
	public static BigDecimal formatAttributeToBigDecimal(String value) {
		// For example "1.234,5" becomes "1234.5" and then 1234.5. Any RuntimeException, such as
		// NumberFormatException, gives null instead of propagating.
		BigDecimal retValue;
		try {
			String realValue = formatToReal(value);
			retValue = realValue == null ? null : new BigDecimal(realValue);
		} catch (RuntimeException e) {
			retValue = null;
		}
		return retValue;
	}

	/**
	 * Permette di ottenere un BigInteger da un valore stringa formattandolo come un numero reale.<br>
	 * Nel caso l'oggetto stringa non sia correttamente transcodificabile viene restituito Null.
	 *  
	 * @param value valore stringa da transcodificare
	 * @return BigInteger transcodificato se possibile, altrimenti Null
	 */
	public static BigInteger formatAttributeToBigInteger(String value) {
		BigInteger retValue;
		try {
			String realValue = formatToReal(value);
			retValue = realValue == null ? null : new BigInteger(realValue);
		} catch (RuntimeException e) {
			retValue = null;
		}
		return retValue;
	}
	
	/**
	 * Permette di ottenere un Int da un valore stringa formattandolo come un numero reale.<br>
	 * Nel caso l'oggetto stringa non sia correttamente transcodificabile viene restituito Null.
	 *  
	 * @param value valore stringa da transcodificare
	 * @return Int transcodificato se possibile, altrimenti Null
	 */
	public static Integer formatAttributeToInteger(String value) {
		Integer retValue;
		try {
			String realValue = formatToReal(value);
			// A decimal part such as "1,0" becomes "1.0", which Integer rejects, so the result is
			// null. The same holds for the other whole-number converters.
			retValue = realValue == null ? null : new Integer(realValue);
		} catch (RuntimeException e) {
			retValue = null;
		}
		return retValue;
	}
	
	/**
	 * Permette di ottenere un Byte da un valore stringa formattandolo come un numero reale.<br>
	 * Nel caso l'oggetto stringa non sia correttamente transcodificabile viene restituito Null.
	 *  
	 * @param value valore stringa da transcodificare
	 * @return Byte transcodificato se possibile, altrimenti Null
	 */
	public static Byte formatAttributeToByte(String value) {
		Byte retValue;
		try {
			String realValue = formatToReal(value);
			// Values outside the byte range, such as "300", give null.
			retValue = realValue == null ? null : new Byte(realValue);
		} catch (RuntimeException e) {
			retValue = null;
		}
		return retValue;
	}
	
	/**
	 * Permette di ottenere un Float da un valore stringa formattandolo come un numero reale.<br>
	 * Nel caso l'oggetto stringa non sia correttamente transcodificabile viene restituito Null.
	 *  
	 * @param value valore stringa da transcodificare
	 * @return Float transcodificato se possibile, altrimenti Null
	 */
	public static Float formatAttributeToFloat(String value) {
		Float retValue;
		try {
			String realValue = formatToReal(value);
			retValue = realValue == null ? null : new Float(realValue);
		} catch (RuntimeException e) {
			retValue = null;
		}
		return retValue;
	}
	
	/**
	 * Permette di ottenere un Double da un valore stringa formattandolo come un numero reale.<br>
	 * Nel caso l'oggetto stringa non sia correttamente transcodificabile viene restituito Null.
	 *  
	 * @param value valore stringa da transcodificare
	 * @return Double transcodificato se possibile, altrimenti Null
	 */
	public static Double formatAttributeToDouble(String value) {
		Double retValue;
		try {
			String realValue = formatToReal(value);
			retValue = realValue == null ? null : new Double(realValue);
		} catch (RuntimeException e) {
			retValue = null;
		}
		return retValue;
	}
	
	/**
	 * Permette di ottenere uno Short da un valore stringa formattandolo come un numero reale.<br>
	 * Nel caso l'oggetto stringa non sia correttamente transcodificabile viene restituito Null.
	 *  
	 * @param value valore stringa da transcodificare
	 * @return Short transcodificato se possibile, altrimenti Null
	 */
	public static Short formatAttributeToShort(String value) {
		Short retValue;
		try {
			String realValue = formatToReal(value);
			retValue = realValue == null ? null : new Short(realValue);
		} catch (RuntimeException e) {
			retValue = null;
		}
		return retValue;
	}
	
	/**
	 * Permette di ottenere un Long da un valore stringa formattandolo come un numero reale.<br>
	 * Nel caso l'oggetto stringa non sia correttamente transcodificabile viene restituito Null.
	 *  
	 * @param value valore stringa da transcodificare
	 * @return Long transcodificato se possibile, altrimenti Null
	 */
	public static Long formatAttributeToLong(String value) {
		Long retValue;
		try {
			String realValue = formatToReal(value);
			retValue = realValue == null ? null : new Long(realValue);
		} catch (RuntimeException e) {
			retValue = null;
		}
		return retValue;
	}
	
	/**
	 * Only java.sql.Date is converted, from yyyy-MM-dd to dd/MM/yyyy. Any other type returns the
	 * value unchanged. javaType must not be null.
	 */
	public static String formatAttribute(String javaType, String valueAttribute) throws Exception {

		String valueString = valueAttribute;
		if (valueAttribute == null) {
			return null;
		}

		if (javaType.equals("java.sql.Date")) {
			//date da db
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
			Date valueDate = df.parse(valueAttribute);
			SimpleDateFormat dfOut = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
			valueString = dfOut.format(valueDate);
		}

		return valueString;
	}

	/**
	 * Blank gives null. Grouping dots must be removed before the comma is turned into a dot, or
	 * the new decimal point would be stripped too. For example "1.234.567,89" gives "1234567.89".
	 * A dot-decimal input like "12.5" becomes "125".
	 */
	public static String formatToReal(String valueAttribute) throws RuntimeException {
		String value;
		if (valueAttribute == null || valueAttribute.trim().length() == 0) {
			return null;
		}
		String groupSymbol = getGroupSeparator();
		String decimalSymbol = getDecimalSeparator();
		//Sostituisco/elimino all'interno del numero i separatori di migliaia (a qualunque gruppo essi appartengano)
		value = valueAttribute;
		value = org.apache.commons.lang.StringUtils.replace(value, groupSymbol, "");
		//Sostituisco al decimalSeparator impostato sull'UI il decimalSeparator utilizzato dal parsing di numeri reali
		value = org.apache.commons.lang.StringUtils.replace(value, decimalSymbol, ".");
		return value;
	}
	
	/**
	 * Permette di ottenere il separatore decimale come String al fine di formattare una stringa di numero reale.
	 * 
	 * @return String come separatore decimale gestito attualmente
	 */
	private static String getDecimalSeparator() {
		// Fixed value, independent of the current locale.
		return ",";
	}
	
	/**
	 * Permette di ottenere il separatore di gruppo come String al fine di formattare una stringa di numero reale.
	 * 
	 * @return String come separatore di gruppo gestito attualmente
	 */
	private static String getGroupSeparator() {
		return ".";
	}

	/**
	 * Utilizzabile nelle fasi di bind, permette di restituire il valore default se l'oggetto e' null.
	 * @param value il valore da controllare.
	 * @param defaultIfNull il valore default in caso di null.
	 * @return l'oggetto in ingresso, se diverso da null (come riferimento), altrimenti ritorna il default.
	 */
	public Object defaultIfNull(Object value, Object defaultIfNull) {
		return value != null ? value : defaultIfNull;
	}

	/**
	 * Utilizzabile nelle fasi di bind, permette di restituire il valore default se l'oggetto e' null.
	 * Se l'oggetto è una String vuota, considera il valore empty.
	 * @param value il valore da controllare.
	 * @param defaultIfNull il valore default in caso di null.
	 * @return l'oggetto in ingresso, se diverso da null e dalla stringa vuota (come riferimento), altrimenti ritorna il default.
	 */
	public Object defaultIfEmpty(Object value, Object defaultIfNull) {
		// Any object whose string form is empty counts as empty, not only String. Zero is kept.
		return value != null && !org.apache.commons.lang.StringUtils.isEmpty("" + value) ? value : defaultIfNull;
	}

}
