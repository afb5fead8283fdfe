/*
 * Indicator that picks a bell icon and an error, warning or info colour by comparing a value
 * against two thresholds.
 */
package it.mice.voila.runtime.entity;

public class ThreeLevelAlertIndicator extends AwesomeIndicatorBean {
    private static final String[] FONT_NAMES = new String[] {
            "fa-bell-o",
            "fa-bell-o",
            "fa-bell-o"
    };
    private static final String[] FONT_COLORS = new String[] {
            "error",
            "warning",
            "info"
    };
    /**
     * compareTo(...) < 1 means "less than or equal". With low 10 and high 20, a value of 10 gives
     * error, 15 gives warning and 25 gives info. The icon is the same at every level.
     */
    public ThreeLevelAlertIndicator(Double value, Double low, Double high, String text) {
        super(value.compareTo(low) < 1? FONT_NAMES[0]
                : value.compareTo(high) < 1? FONT_NAMES[1]
                : FONT_NAMES[2],
                value.compareTo(low) < 1? FONT_COLORS[0]
                        : value.compareTo(high) < 1? FONT_COLORS[1]
                        : FONT_COLORS[2], text);
    }
}
