/*
 * Turns each migration of the changes model into a transfer that fills the migration's entity
 * table. An evaluation context built from the migration's row source supplies the transfer's SQL
 * row source. The same context evaluates the attribute, parent-reference, separator and filter
 * expressions against that row source. Columns and the filter are registered through
 * TransferColumns, and the closing updateRowSource call turns them into the select the transfer
 * reads its rows from.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.evaluation.ISqlEvaluationContextFactory;
import com._1c.dmf.internal.migrationbuilder.evaluation.SqlEvaluationContext;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.Expression;
import com.google.common.base.Preconditions;

/**
 * Makes for each migration a transfer into its entity's table.
 */
public class DbTransferBuilder extends EvaluatingBuilder {

    public DbTransferBuilder(ChangesModel changesModel, IDataTypeMapper dataTypeMapper,
                             ISqlEvaluationContextFactory contextFactory) {
        super(changesModel, dataTypeMapper, contextFactory);
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        for (Migration migration : changesModel.getMigrations()) {
            Entity entity = migration.getEntity();
            IDbTable dbTable = mapping.getTableByEntity(entity);
            SqlEvaluationContext context = contextFactory.create(migration.getRowSource(), mapping);

            IDbTransfer dbTransfer = dbSpace.addTransfer(dbTable);
            dbTransfer.setSqlRowSource(context.getTableSource());

            // Attributes the migration gives no expression for get no column in this transfer.
            // DbSpaceValidator reports such a column when it is NOT NULL without a default in a
            // target-only table.
            for (Attribute attribute : entity.getAttributes()) {
                Expression expression = migration.getAttributeExpression(attribute);
                if (expression != null) {
                    addColumns(dbTransfer, mapping, attribute, attribute.getTypes(),
                            columnKind -> context.evaluate(columnKind, expression));
                }
            }
            // A child entity's table also gets its parent's reference id column, filled from the
            // migration's parent reference expression.
            if (entity.hasParent()) {
                TransferColumns.addColumn(dbTransfer,
                        mapping.getColumn(dbTable, entity.getParent(), DataTypeColumnKind.REF_ID),
                        context.evaluate(DataTypeColumnKind.REF_ID, migration.getParentReferenceExpression()));
            }
            // Separators here come from the changes model's target.
            addSeparators(dbTransfer, mapping, changesModel.getTarget().getSeparators(), context);
            if (migration.getFilter() != null) {
                TransferColumns.setFilter(dbTransfer, context.evaluateCondition(migration.getFilter()));
            }
            // Must follow every column and filter step, because it snapshots them into the
            // row-source select.
            TransferColumns.updateRowSource(dbTransfer);
        }
    }
}
