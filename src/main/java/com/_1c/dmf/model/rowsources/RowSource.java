package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;

import javax.annotation.Nullable;

/**
 * A source of rows with named columns.
 */
public abstract class RowSource {
    /**
     * Returns the types of the column, or null when the source has no such column.
     */
    @Nullable
    public abstract DataTypeList getColumnTypes(String column);
}
