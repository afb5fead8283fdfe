/*
 * Static helpers that map numeric codes to CSS class strings, escape any object's text for Java,
 * CSV, HTML, JavaScript, SQL or XML through commons-lang, and write dates or possibly null values
 * as JavaScript literals. Each escaper goes through nullSafeGet first, so a null argument escapes
 * an empty string instead of throwing.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

public class Functions {

    /**
     * Only 10 has its own class string; 20, 30, 40 and any other value all give the same one. A
     * null argument throws NullPointerException when it is unboxed for the first comparison.
     */
    public static String decodeHistoryTypeStyle(Integer historyType) {
        if (historyType == 10) {
            return "fa-plus bg-blue";
        } else if (historyType == 20) {
            return "fa-edit bg-aqua";
        } else if (historyType == 30) {
            return "fa-edit bg-aqua";
        } else if (historyType == 40) {
            return "fa-edit bg-aqua";
        } else {
            return "fa-edit bg-aqua";
        }
    }

    /**
     * Counters 0, 1 and 2 pick distinct styles, and anything else, negatives included, gives
     * success; a null counter fails on unboxing.
     */
    public static String decodeKanbanStyle(Integer counter) {
        switch (counter) {
        case 0:
            return "danger";
        case 1:
            return "warning";
        case 2:
            return "info";
        default:
            return "success";
        }
    }

    public static String escapeJava(Object value) {
        return StringEscapeUtils.escapeJava(nullSafeGet(value));
    }

    public static String escapeCsv(Object value) {
        return StringEscapeUtils.escapeCsv(nullSafeGet(value));
    }

    public static String escapeHtml(Object value) {
        return StringEscapeUtils.escapeHtml(nullSafeGet(value));
    }

    public static String escapeJavaScript(Object value) {
        return StringEscapeUtils.escapeJavaScript(nullSafeGet(value));
    }

    public static String escapeSql(Object value) {
        return StringEscapeUtils.escapeSql(nullSafeGet(value));
    }

    public static String escapeXml(Object value) {
        return StringEscapeUtils.escapeXml(nullSafeGet(value));
    }

    /**
     * A date at epoch millisecond 0 becomes new Date(0), and null becomes the bare word null.
     */
    public static String toJsDate(Date value) {
        if (value == null) {
            return "null";
        } else {
            return "new Date(" + value.getTime() + ")";
        }
    }

    public static Object outNullOrValue(Object value) {
        if (value == null) {
            return "null";
        } else {
            return value;
        }
    }

    private static String nullSafeGet(Object value) {
        return value != null ? value.toString() : "";
    }

    /**
     * Form-style UTF-8 encoding, so a space becomes + and é becomes %C3%A9.
     */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

}
