/*
 * Gives a name to a RowSourceWithColumns and reports the same column types as the wrapped source;
 * two definitions are equal only when both the name and the wrapped source are equal.
 */
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import java.util.Objects;

/**
 * A row source with columns given a name.
 */
public final class NamedRowSourceDefinition extends RowSource {
    private final String name;
    private final RowSourceWithColumns rowSource;

    public NamedRowSourceDefinition(String name, RowSourceWithColumns rowSource) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
        this.rowSource = Preconditions.checkNotNull(rowSource, "rowSource must not be null");
    }

    public String getName() {
        return name;
    }

    public RowSourceWithColumns getRowSource() {
        return rowSource;
    }

    @Nullable
    @Override
    public DataTypeList getColumnTypes(String column) {
        // Pure delegation: the name plays no part in the lookup, and an unknown column gives
        // whatever the wrapped source returns, which is null.
        return rowSource.getColumnTypes(column);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedRowSourceDefinition other
                && Objects.equals(name, other.name) && Objects.equals(rowSource, other.rowSource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, rowSource);
    }
}
