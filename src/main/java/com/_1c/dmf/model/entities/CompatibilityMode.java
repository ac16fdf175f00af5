package com._1c.dmf.model.entities;

/**
 * A platform compatibility mode, from the oldest to the newest.
 */
public enum CompatibilityMode {
    VERSION_8_3_10,
    VERSION_8_3_11;

    /**
     * Tells whether this mode is {@code mode} or older.
     */
    public boolean checkCompatibility(CompatibilityMode mode) {
        return compareTo(mode) <= 0;
    }
}
