package it.mice.voila.runtime.util;

/**
 * Utility sulle stringhe usate dai tag e dalla configurazione di sicurezza.
 */
public class StringUtils {

	/**
	 * Rimuove i caratteri CR e LF, in modo che il testo possa stare in una stringa JavaScript.
	 */
	public static String stripCrLf(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\r", "").replace("\n", "");
	}

	/**
	 * Rimuove i tag html, in modo che il testo possa stare in un attributo 'title'.
	 */
	public static String stripHtml(String text) {
		if (text == null) {
			return null;
		}
		// Removes everything from '<' to the next '>', so 'a <b>x</b>' gives 'a x'. A '<' with no
		// later '>' stays.
		return text.replaceAll("<[^>]*>", "");
	}

	/**
	 * Converte le proprieta' scritte come righe 'nome=valore' in righe Velocity
	 * '#set($nome = "valore")', lasciando senza virgolette numeri e true/false. Null o vuoto restituisce "".
	 */
	public static String convertToProperties(String properties) {
		if (org.apache.commons.lang.StringUtils.isBlank(properties)) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		// Accepts LF, CRLF and lone CR line ends.
		for (String line : properties.split("\\r?\\n|\\r")) {
			int pos = line.indexOf('=');
			// Skips lines with no '=', lines that start with '=' (empty name), and '#' comment
			// lines.
			if (pos <= 0 || line.trim().startsWith("#")) {
				continue;
			}
			// Only the first '=' splits, so 'a=b=c' gives value 'b=c'. Each '"' is doubled, as
			// Velocity escapes it inside a quoted string.
			String value = line.substring(pos + 1).trim().replace("\"", "\"\"");
			// 'max=10' gives #set($max = 10), 'on=true' stays unquoted, and 'name=ab' gives
			// #set($name = "ab").
			String quote = value.matches("-?\\d+(\\.\\d+)?|true|false") ? "" : "\"";
			result.append("#set($").append(line.substring(0, pos).trim()).append(" = ").append(quote).append(value).append(quote).append(")\n");
		}
		return result.toString();
	}
}
