package com._1c.dmf.model.migration;

/**
 * The stage in which the caller modifies the transferred data; the builder leaves it empty.
 */
public final class DataModification {
    private DataModification() {
    }

    public static DataModification dataModification() {
        return new DataModification();
    }
}
