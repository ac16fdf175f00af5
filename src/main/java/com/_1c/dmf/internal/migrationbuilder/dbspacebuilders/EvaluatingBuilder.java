/*
 * Base for builders that fill transfers from changes-model expressions. It holds the changes
 * model, the data type mapper and the evaluation context factory, and offers helpers that add one
 * transfer column per column kind. Subclasses create an evaluation context per row source and pass
 * evaluation callbacks into these helpers.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.evaluation.ISqlEvaluationContextFactory;
import com._1c.dmf.internal.migrationbuilder.evaluation.SqlEvaluationContext;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Separator;
import com._1c.dmf.sql.SqlExpression;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.function.Function;

/**
 * A builder that evaluates changes-model expressions over a row source.
 */
abstract class EvaluatingBuilder implements IDbSpaceBuilder {
    protected final ChangesModel changesModel;
    protected final IDataTypeMapper dataTypeMapper;
    protected final ISqlEvaluationContextFactory contextFactory;

    protected EvaluatingBuilder(ChangesModel changesModel, IDataTypeMapper dataTypeMapper,
                                ISqlEvaluationContextFactory contextFactory) {
        Preconditions.checkNotNull(changesModel, "changesModel must not be null");
        Preconditions.checkNotNull(dataTypeMapper, "dataTypeMapper must not be null");
        Preconditions.checkNotNull(contextFactory, "contextFactory must not be null");

        this.changesModel = changesModel;
        this.dataTypeMapper = dataTypeMapper;
        this.contextFactory = contextFactory;
    }

    /**
     * Fill each column of the key's value kinds.
     */
    protected void addColumns(IDbTransfer transfer, IChangesModelMapping mapping, Object key, DataTypeList types,
                              Function<DataTypeColumnKind, SqlExpression> value) {
        // A data type list maps to one or more column kinds. For each kind, the column is looked
        // up by the transfer's target table, the key and the kind. In the shown callers the key is
        // an attribute, a separator or a row-source column name. The callback then yields that
        // kind's SQL value, so types mapping to two kinds give two columns.
        for (DataTypeColumnKind columnKind : dataTypeMapper.getTypesMapping(types)) {
            TransferColumns.addColumn(transfer, mapping.getColumn(transfer.getTargetTable(), key, columnKind),
                    value.apply(columnKind));
        }
    }

    /**
     * Fill the separator columns from the row source's first table.
     */
    protected void addSeparators(IDbTransfer transfer, IChangesModelMapping mapping, List<Separator> separators,
                                 SqlEvaluationContext context) {
        // Each separator serves as its own key, so its columns must already be mapped on the
        // target table. The context evaluates the separator per kind instead of a model
        // expression.
        for (Separator separator : separators) {
            addColumns(transfer, mapping, separator, separator.getTypes(),
                    columnKind -> context.evaluateSeparator(separator, columnKind));
        }
    }
}
