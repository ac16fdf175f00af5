/*
 * Extends a table pair with the table's column merging map, its index merging map, the source
 * table's reference and the transfer. The target side is never passed in directly; it is taken
 * from the transfer's target table, so the pair's target and the transfer agree from construction
 * onward because all fields are final.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com.google.common.base.Preconditions;

/**
 * A source-only table and the target-only table that its one transfer fills, with the columns and indexes that
 * can be merged.
 */
public class TableMergePair extends MergePair<IDbTable> {
    private final MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap;
    private final MergingMap<IDbIndex, MergePair<IDbIndex>> indexesMergingMap;
    private final DbTableReference tableReference;
    private final IDbTransfer dbTransfer;

    public TableMergePair(IDbTable fromSource, MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap,
            MergingMap<IDbIndex, MergePair<IDbIndex>> indexesMergingMap, DbTableReference tableReference,
            IDbTransfer dbTransfer) {
        // The target comes from the transfer, so a null transfer fails on this call, and a null
        // target table fails the parent's null check.
        super(fromSource, dbTransfer.getTargetTable());
        Preconditions.checkNotNull(columnsMergingMap, "columnsMergingMap must not be null");
        Preconditions.checkNotNull(indexesMergingMap, "indexesMergingMap must not be null");
        Preconditions.checkNotNull(tableReference, "tableReference must not be null");

        // The merging maps are stored as given, so changes made through them are seen by every
        // holder of this pair.
        this.columnsMergingMap = columnsMergingMap;
        this.indexesMergingMap = indexesMergingMap;
        this.tableReference = tableReference;
        this.dbTransfer = dbTransfer;
    }

    public MergingMap<IDbColumn, MergePair<IDbColumn>> getColumnsMergingMap() {
        return columnsMergingMap;
    }

    public MergingMap<IDbIndex, MergePair<IDbIndex>> getIndexesMergingMap() {
        return indexesMergingMap;
    }

    /**
     * The reference to the source table in the transfer's row source
     */
    public DbTableReference getTableReference() {
        return tableReference;
    }

    public IDbTransfer getDbTransfer() {
        return dbTransfer;
    }
}
