package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.evaluation.ISqlEvaluationContextFactory;
import com._1c.dmf.internal.migrationbuilder.evaluation.SqlEvaluationContext;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.entities.Separator;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Строитель трансферов во временные таблицы: каждая временная таблица заполняется из своего именованного
 * источника строк, её временные колонки разделителей - из первой таблицы источника.
 */
public class TemporaryTablesTransferBuilder implements IDbSpaceBuilder {
    private final ChangesModel changesModel;
    private final IDataTypeMapper dataTypeMapper;
    private final ISqlEvaluationContextFactory contextFactory;

    public TemporaryTablesTransferBuilder(ChangesModel changesModel, IDataTypeMapper dataTypeMapper,
                                          ISqlEvaluationContextFactory contextFactory) {
        Preconditions.checkNotNull(changesModel, "changesModel must not be null");
        Preconditions.checkNotNull(dataTypeMapper, "dataTypeMapper must not be null");
        Preconditions.checkNotNull(contextFactory, "contextFactory must not be null");

        this.changesModel = changesModel;
        this.dataTypeMapper = dataTypeMapper;
        this.contextFactory = contextFactory;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        List<IDbTable> temporaryTables = dbSpace.getTables().stream()
                .filter(IDbTable::isTemporary)
                .collect(Collectors.toList());
        for (IDbTable temporaryTable : temporaryTables) {
            RowSourceWithColumns rowSource = mapping.getRowSourceByTable(temporaryTable);
            SqlEvaluationContext context = contextFactory.create(rowSource.getSource(), mapping);

            IDbTransfer dbTransfer = dbSpace.addTransfer(temporaryTable);
            dbTransfer.setSqlRowSource(context.getTableSource());

            for (String column : rowSource.getColumns()) {
                for (DataTypeColumnKind columnKind : dataTypeMapper.getTypesMapping(rowSource.getColumnTypes(column))) {
                    TransferColumns.addColumn(dbTransfer, mapping.getColumn(temporaryTable, column, columnKind),
                            context.evaluate(columnKind, rowSource.getColumnExpression(column)));
                }
            }
            for (Separator separator : changesModel.getSource().getSeparators()) {
                for (DataTypeColumnKind columnKind : dataTypeMapper.getTypesMapping(separator.getTypes())) {
                    TransferColumns.addColumn(dbTransfer, mapping.getColumn(temporaryTable, separator, columnKind),
                            context.evaluateSeparator(separator, columnKind));
                }
            }
            TransferColumns.updateRowSource(dbTransfer);
        }
    }
}
