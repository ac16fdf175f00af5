/*
 * Models one table across positions: a list of column objects and a list of index objects, each of
 * which can have per-position projections, plus fixed temporary and tablespace settings. Columns
 * and indexes are owned by the table and located by DbObject.findObject for removal or merging.
 * reorderColumns permutes the shared column list in place to match a name order for one position.
 * internalMerge and mergeColumns let a source-side table and its columns be folded into a
 * target-side one while index projections are redirected to the merged columns.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTableProjection;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbTable extends DbObject<IDbTableProjection> implements IDbTable {

    private final boolean temporary;
    private final String dataTableSpace;
    private final String indexTableSpace;
    /**
     * One list serves all positions; a column absent from a position keeps its slot and is skipped
     * by position-specific logic.
     */
    private List<DbColumn> columns = Lists.newArrayList();
    private List<DbIndex> indexes = Lists.newArrayList();

    public DbTable(DbPosition position, IDbTableProjection baseProjection, boolean temporary, String dataTableSpace, String indexTableSpace) {
        super(position, baseProjection);
        this.temporary = temporary;
        this.dataTableSpace = dataTableSpace;
        this.indexTableSpace = indexTableSpace;
    }

    @Override
    public List<IDbColumn> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    @Override
    public List<IDbIndex> getIndexes() {
        return Collections.unmodifiableList(indexes);
    }

    @Override
    public IDbColumn addColumn(DbPosition position, IDbColumnProjection projection) {
        return addColumn(position, projection, false);
    }

    @Override
    public IDbColumn addTemporaryColumn(IDbColumnProjection projection) {
        return addColumn(DbPosition.TARGET, projection, true);
    }

    /**
     * Shared by both public add methods, which differ only in position and the temporary flag.
     */
    private IDbColumn addColumn(DbPosition position, IDbColumnProjection projection, boolean temporary) {
        DbColumn dbColumn = new DbColumn(position, projection, temporary);
        columns.add(dbColumn);
        return dbColumn;
    }

    @Override
    public void removeColumn(IDbColumn column) {
        DbColumn dbColumn = DbObject.findObject(columns, column);
        columns.remove(dbColumn);
    }

    @Override
    public IDbIndex addIndex(DbPosition position, IDbIndexProjection projection) {
        DbIndex dbIndex = new DbIndex(position, projection);
        indexes.add(dbIndex);
        return dbIndex;
    }

    @Override
    public void removeIndex(IDbIndex index) {
        DbIndex dbIndex = DbObject.findObject(indexes, index);
        indexes.remove(dbIndex);
    }

    @Override
    public void reorderColumns(DbPosition dbPosition, List<SqlIdentifier> orderedNames) {
        // Maps each column name at this position to its current list index; columns absent at this
        // position are not entered and are never moved.
        Map<SqlIdentifier,Integer> indexMap = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            IDbColumn dbColumn = columns.get(i);
            if (dbColumn.presentIn(dbPosition)) {
                indexMap.put(dbColumn.projectOn(dbPosition).getName(), i);
            }
        }
        int columnIndex = 0;
        // columnIndex is the next slot to fill, skipping columns absent at the position, and
        // unknown names are ignored. Example with [a,b,c] and order [c,a]: c at 2 is swapped into
        // slot 0 giving [c,b,a] and a becomes 2; a at 2 is swapped into slot 1 giving [c,a,b].
        for (int orderIndex = 0; orderIndex < orderedNames.size(); orderIndex++) {
            Integer realIndex = indexMap.get(orderedNames.get(orderIndex));
            if (realIndex != null) {
                while (!columns.get(columnIndex).presentIn(dbPosition)) {
                    columnIndex++;
                }
                // A column whose index is already at or before the slot has been placed, so the
                // slot just advances.
                if (realIndex > columnIndex) {
                    Collections.swap(columns, columnIndex, realIndex);
                    // keep the displaced column's index up to date
                    indexMap.put(columns.get(realIndex).projectOn(dbPosition).getName(), realIndex);
                }
                columnIndex++;
            }
        }
    }

    /**
     * Appends the other table's columns and indexes to this table without de-duplicating them;
     * pairs that need combining are then merged through mergeColumns and mergeIndexes.
     */
    @Override
    protected void internalMerge(DbObject<IDbTableProjection> sourceDbObject) {
        Preconditions.checkNotNull(sourceDbObject, "sourceDbObject must not be null");
        Preconditions.checkArgument(sourceDbObject instanceof DbTable, "sourceDbObject must be instance of DbTable");

        DbTable sourceDbTable = (DbTable) sourceDbObject;

        columns.addAll(sourceDbTable.columns);
        indexes.addAll(sourceDbTable.indexes);
    }

    /**
     * After merging, every index projection that referred to the source column by identity is
     * pointed at the merged column, so indexes never keep a column that is no longer in the list.
     */
    public void mergeColumns(IDbColumn sourceColumn, IDbColumn targetColumn) {
        DbColumn dbColumn = DbObject.mergeDbObjects(columns, sourceColumn, targetColumn);
        for (DbIndex dbIndex : indexes) {
            for (IDbIndexProjection indexProjection : dbIndex.getProjections()) {
                indexProjection.replaceAllColumns(column -> column == sourceColumn ? dbColumn : column);
            }
        }
    }

    public void mergeIndexes(IDbIndex sourceIndex, IDbIndex targetIndex) {
        DbObject.mergeDbObjects(indexes, sourceIndex, targetIndex);
    }

    @Override
    public boolean isTemporary() {
        return temporary;
    }

    @Override
    public String getDataTableSpace() {
        return dataTableSpace;
    }

    @Override
    public String getIndexTableSpace() {
        return indexTableSpace;
    }

}
