package com._1c.dmf.internal.migrationbuilder.dbspace;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * An index at one position.
 */
public interface IDbIndexProjection extends IDbObjectProjection {

    List<IDbColumn> getColumns();

    boolean isUnique();

    boolean isClustered();

    /**
     * Replace each column of the index with the operator's result for it
     */
    void replaceAllColumns(UnaryOperator<IDbColumn> operator);

    /**
     * Check if the other projection is the same index, whatever its name
     */
    boolean equalsExceptNames(IDbIndexProjection other);
}
