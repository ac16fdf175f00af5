/*
 * Wraps a required name string so identifiers compare and hash by its exact content; the factory
 * is the only way to build one.
 */
package com._1c.dmf.sql;

import com.google.common.base.Preconditions;

/**
 * The name of a table, column, index or view.
 */
public final class SqlIdentifier {
    private final String name;

    private SqlIdentifier(String name) {
        this.name = name;
    }

    public static SqlIdentifier name(String name) {
        Preconditions.checkNotNull(name, "name must not be null");
        return new SqlIdentifier(name);
    }

    @Override
    public boolean equals(Object o) {
        // Comparison uses String.equals, so names that differ only in letter case are different
        // identifiers.
        return this == o || o instanceof SqlIdentifier && name.equals(((SqlIdentifier) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * The bare name.
     */
    @Override
    public String toString() {
        return name;
    }
}
