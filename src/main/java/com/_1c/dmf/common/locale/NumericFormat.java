/*
 * Stores the decimal separator character the caller writes numbers with, e.g. '.'.
 */
package com._1c.dmf.common.locale;

/**
 * How the caller writes numbers.
 */
public class NumericFormat {
    @SuppressWarnings("unused")
    private final char decimalSeparator;

    public NumericFormat(char decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }
}
