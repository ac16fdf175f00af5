/*
 * Turns every control definition of the changes model into a db-space control whose source is a
 * SELECT over the definition's rows. For each definition, an evaluation context is created from
 * the row source and the mapping. Each output column is split into kinds by the type mapper, and
 * each kind is evaluated into an assignment. The definition's condition becomes the WHERE clause,
 * and the context's table source becomes the FROM clause.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.evaluation.ISqlEvaluationContextFactory;
import com._1c.dmf.internal.migrationbuilder.evaluation.SqlEvaluationContext;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.ControlDefinition;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com._1c.dmf.source.Source;
import com._1c.dmf.sql.operators.Assignment;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Makes each control definition a control that selects the columns of its rows where its condition holds.
 */
public class DbControlsBuilder extends EvaluatingBuilder {

    public DbControlsBuilder(ChangesModel changesModel, IDataTypeMapper dataTypeMapper,
                             ISqlEvaluationContextFactory contextFactory) {
        super(changesModel, dataTypeMapper, contextFactory);
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        for (ControlDefinition definition : changesModel.getControls()) {
            RowSourceWithColumns rows = definition.getRows();
            // One context serves the column expressions, the FROM source and the condition, so all
            // three refer to the same table source.
            SqlEvaluationContext context = contextFactory.create(rows.getSource(), mapping);

            List<Assignment> columns = Lists.newArrayList();
            for (String column : rows.getColumns()) {
                // Column order follows the row source's columns, then the mapper's kind order
                // within each column.
                List<DataTypeColumnKind> columnKinds = dataTypeMapper.getTypesMapping(rows.getColumnTypes(column));
                for (DataTypeColumnKind columnKind : columnKinds) {
                    // A single kind keeps the plain column name. With several kinds, each gets the
                    // column name, an underscore and the kind's string form, unlike the short
                    // suffixes used by the columns builder.
                    columns.add(SqlOperators.assign(columnKinds.size() == 1 ? column : column + "_" + columnKind,
                            context.evaluate(columnKind, rows.getColumnExpression(column))));
                }
            }

            // The control is added first and given its source right after, so until then its
            // source is null.
            IDbControl control = dbSpace.addControl(definition.isCritical(), definition.getStaticInfo());
            control.setControlSource(new Source(SqlOperators.select(columns, SqlOperators.from(context.getTableSource()),
                    SqlOperators.where(context.evaluateCondition(definition.getCondition())))));
        }
    }
}
