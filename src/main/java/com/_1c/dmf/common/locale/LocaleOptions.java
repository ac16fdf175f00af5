/*
 * Bundles the caller's boolean, numeric and date formats. The constructor rejects a null for any
 * of the three through Guava's checkNotNull, so the getters never return null.
 */
package com._1c.dmf.common.locale;

import com.google.common.base.Preconditions;

/**
 * The caller's formats of booleans, numbers and dates.
 */
public class LocaleOptions {
    private final BoolFormat boolFormat;
    private final NumericFormat numericFormat;
    /**
     * Kept as a pattern string, e.g. yyyy-MM-dd.
     */
    private final String dateFormat;

    public LocaleOptions(BoolFormat boolFormat, NumericFormat numericFormat, String dateFormat) {
        Preconditions.checkNotNull(boolFormat, "boolFormat must not be null");
        Preconditions.checkNotNull(numericFormat, "numericFormat must not be null");
        Preconditions.checkNotNull(dateFormat, "dateFormat must not be null");

        this.boolFormat = boolFormat;
        this.numericFormat = numericFormat;
        this.dateFormat = dateFormat;
    }

    public BoolFormat getBoolFormat() {
        return boolFormat;
    }

    public NumericFormat getNumericFormat() {
        return numericFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
