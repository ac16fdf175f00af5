/*
 * Holds the words a caller uses for true and false, such as "true" and "false" in the example,
 * stored as given.
 */
package com._1c.dmf.common.locale;

/**
 * How the caller writes boolean values.
 */
public class BoolFormat {
    private final String trueName;
    private final String falseName;

    public BoolFormat(String trueName, String falseName) {
        this.trueName = trueName;
        this.falseName = falseName;
    }

    public String getTrueName() {
        return trueName;
    }

    public String getFalseName() {
        return falseName;
    }
}
