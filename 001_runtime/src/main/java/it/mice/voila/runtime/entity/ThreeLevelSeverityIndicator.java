/*
 * Indicator that chooses a ban, warning or check icon, each with its own colour, from a value and
 * two thresholds.
 */
package it.mice.voila.runtime.entity;

public class ThreeLevelSeverityIndicator extends AwesomeIndicatorBean {
    private static final String[] FONT_NAMES = new String[] {
            "fa-ban",
            "fa-warning",
            "fa-check"
    };
    private static final String[] FONT_COLORS = new String[] {
            "error",
            "warning",
            "info"
    };

    public ThreeLevelSeverityIndicator(Double value, Double low, Double high, String text) {
        // compareTo(...) < 1 means "at most". With low 10 and high 20, a value of 8 gives
        // fa-ban/error, 20 gives fa-warning/warning and 21 gives fa-check/info.
        super(value.compareTo(low) < 1? FONT_NAMES[0]
                : value.compareTo(high) < 1? FONT_NAMES[1]
                        : FONT_NAMES[2],
                value.compareTo(low) < 1? FONT_COLORS[0]
                        : value.compareTo(high) < 1? FONT_COLORS[1]
                                : FONT_COLORS[2], text);
    }
}
