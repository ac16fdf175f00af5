/*
 * Creates one transfer per temporary table of the db space, filled from the named row source the
 * mapping assigns to that table. Each row-source column is evaluated per column kind of its
 * declared types, and the source model's separators are added. updateRowSource then builds the
 * select the transfer reads from.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.evaluation.ISqlEvaluationContextFactory;
import com._1c.dmf.internal.migrationbuilder.evaluation.SqlEvaluationContext;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Fills each temporary table from its named row source.
 */
public class TemporaryTablesTransferBuilder extends EvaluatingBuilder {

    public TemporaryTablesTransferBuilder(ChangesModel changesModel, IDataTypeMapper dataTypeMapper,
                                          ISqlEvaluationContextFactory contextFactory) {
        super(changesModel, dataTypeMapper, contextFactory);
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        // Temporary tables are gathered before any transfer is added, so the loop iterates a fixed
        // list.
        List<IDbTable> temporaryTables = dbSpace.getTables().stream()
                .filter(IDbTable::isTemporary)
                .collect(Collectors.toList());
        for (IDbTable temporaryTable : temporaryTables) {
            RowSourceWithColumns rowSource = mapping.getRowSourceByTable(temporaryTable);
            SqlEvaluationContext context = contextFactory.create(rowSource.getSource(), mapping);

            IDbTransfer dbTransfer = dbSpace.addTransfer(temporaryTable);
            dbTransfer.setSqlRowSource(context.getTableSource());

            for (String column : rowSource.getColumns()) {
                // A column whose types map to several kinds gets one transfer column per kind,
                // each evaluated from the same column expression.
                addColumns(dbTransfer, mapping, column, rowSource.getColumnTypes(column),
                        columnKind -> context.evaluate(columnKind, rowSource.getColumnExpression(column)));
            }
            // Separators here come from the changes model's source. Their columns on the temporary
            // table are found through the mapping, so they must already be mapped there.
            addSeparators(dbTransfer, mapping, changesModel.getSource().getSeparators(), context);
            TransferColumns.updateRowSource(dbTransfer);
        }
    }
}
