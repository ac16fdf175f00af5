/*
 * Walks every transfer already in the db space. When both the target and the source table belong
 * to entities with a parent, it adds a column copying the source table's BINARY-kind column into
 * the target's. The source table is the leftmost plain table of the transfer's SQL row source.
 * Only transfers added before this builder runs are seen, and updateRowSource is re-run so the new
 * column reaches the row source.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.operators.JoinedTable;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * A transfer into a tabular section's table from a source tabular section table also copies the internal key.
 */
public class InternalKeyColumnTransferBuilder implements IDbSpaceBuilder {

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        for (IDbTransfer dbTransfer : dbSpace.getTransfers()) {
            IDbTable dbTable = dbTransfer.getTargetTable();
            DbTableReference sourceTable = dbTransfer.hasSqlRowSource() ? firstTable(dbTransfer.getSqlRowSource()) : null;
            // Skipped cases: a temporary table on either side, a row source without a leftmost
            // table reference, or a source table absent from the source database.
            if (dbTable.isTemporary() || sourceTable == null || sourceTable.getDbTable().isTemporary()
                    || !sourceTable.getDbTable().presentInSource()) {
                continue;
            }
            Entity entity = mapping.getEntityByTable(dbTable);
            Entity sourceEntity = mapping.getEntityByTable(sourceTable.getDbTable());
            if (entity.hasParent() && sourceEntity.hasParent()) {
                TransferColumns.addColumn(dbTransfer, mapping.getColumn(dbTable, entity, DataTypeColumnKind.BINARY),
                        new DbColumnExpression(sourceTable,
                                mapping.getColumn(sourceTable.getDbTable(), sourceEntity, DataTypeColumnKind.BINARY)));
                TransferColumns.updateRowSource(dbTransfer);
            }
        }
    }

    @Nullable
    private static DbTableReference firstTable(TableSource tableSource) {
        if (tableSource instanceof JoinedTable) {
            return firstTable(((JoinedTable) tableSource).getLeftSource());
        }
        return tableSource instanceof DbTableReference ? (DbTableReference) tableSource : null;
    }
}
