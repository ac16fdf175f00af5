package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.sql.SqlIdentifier;

import java.util.List;

/**
 * Columns and indexes carry their own projections, so one column may exist in source only, in
 * target only or in both. Temporary tables and columns are created in the TARGET position only.
 */
public interface IDbTable extends IDbObject<IDbTableProjection> {

    /**
     * Get database columns
     */
    List<IDbColumn> getColumns();

    /**
     * Get indexes
     */
    List<IDbIndex> getIndexes();

    /**
     * Create database column from the specified projection in a specified position
     */
    IDbColumn addColumn(DbPosition position, IDbColumnProjection projection);

    /**
     * Create a temporary column with specified projection in Target position
     */
    IDbColumn addTemporaryColumn(IDbColumnProjection projection);

    /**
     * Remove column
     */
    void removeColumn(IDbColumn column);

    /**
     * Create index at the specified position from the specified index projection
     */
    IDbIndex addIndex(DbPosition position, IDbIndexProjection projection);

    /**
     * Remove index
     */
    void removeIndex(IDbIndex index);

    /**
     * Get data table space
     */
    String getDataTableSpace();

    /**
     * Get index table space
     */
    String getIndexTableSpace();

    /**
     * Reorder columns according to the specified ordered list of columns
     */
    void reorderColumns(DbPosition dbPosition, List<SqlIdentifier> orderedNames);

}
