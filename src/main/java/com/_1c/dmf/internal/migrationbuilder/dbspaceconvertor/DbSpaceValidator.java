/*
 * Collects per-table validation messages for a db space. It first checks index columns against
 * each position the index occupies. For target-only tables, it then checks whether each transfer
 * that is not intra-table fills every column needing a value. Only tables with at least one
 * message appear in the result.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.google.common.collect.Lists;

import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Default implementation of {@link IDbSpaceValidator}: an index names only columns present at its position, and each
 * transfer into a target-only table fills its NOT NULL columns without default.
 */
public class DbSpaceValidator implements IDbSpaceValidator {

    @Override
    public List<TableValidationResult> validate(IDbSpace dbSpace) {
        checkNotNull(dbSpace, "dbSpace must not be null");

        List<TableValidationResult> results = Lists.newArrayList();
        for (IDbTable table : dbSpace.getTables()) {
            List<String> messages = Lists.newArrayList();
            for (IDbIndex index : table.getIndexes()) {
                // Every DbPosition value is tried, but only where the index itself is present;
                // each missing column gives one message per position.
                for (DbPosition position : DbPosition.values()) {
                    if (index.presentIn(position)) {
                        for (IDbColumn column : index.projectOn(position).getColumns()) {
                            if (!column.presentIn(position)) {
                                messages.add(IMessagesList.Messages.index_column_is_not_present_in_position(index, column, position));
                            }
                        }
                    }
                }
            }
            if (table.presentOnlyInTarget()) {
                for (IDbColumn column : table.getColumns()) {
                    if (mustBeFilled(column)) {
                        // A table with no transfers gets no message here, and a missing column is
                        // reported once per transfer that omits it.
                        for (IDbTransfer transfer : dbSpace.getTransfers(table)) {
                            if (!transfer.isIntraTable() && !transfer.hasColumn(column)) {
                                messages.add(IMessagesList.Messages.not_null_column_is_not_filled_by_transfer(column));
                            }
                        }
                    }
                }
            }
            if (!messages.isEmpty()) {
                results.add(new TableValidationResult(table, messages));
            }
        }
        // An empty list means every table passed.
        return results;
    }

    private static boolean mustBeFilled(IDbColumn column) {
        // Columns absent from the target or computed there never need filling. The rest need it
        // only when NOT NULL and without a default, so a nullable column or one with a default
        // passes.
        if (!column.presentInTarget() || column.onTarget().isComputed()) {
            return false;
        }
        ColumnDefinition definition = column.onTarget().getColumnDefinition();
        return !definition.isNullable() && !definition.hasDefault();
    }
}
