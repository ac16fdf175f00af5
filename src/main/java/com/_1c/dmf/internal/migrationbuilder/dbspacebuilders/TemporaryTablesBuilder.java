/*
 * Gathers every named row source referenced by the migrations of the changes model and creates one
 * temporary table for each in the database space. For each table it registers the source name and
 * the row source in the mapping, then adds target-side columns. Each row-source column is expanded
 * into one database column per kind returned by the data type mapper, and each of these columns is
 * mapped back to its origin. A name used for two different row sources aborts the build.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.IDataTypeMapper;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlColumnService;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.rowsources.NamedRowSourceDefinition;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com._1c.dmf.model.visitor.BaseExpressionAggregator;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

/**
 * Строитель временных таблиц для именованных источников строк из миграций. Колонки временных таблиц добавляются
 * на позицию TARGET.
 */
public class TemporaryTablesBuilder implements IDbSpaceBuilder {
    /**
     * Prefix for temporary table names; a random UUID with its dashes removed, 32 hex digits, is
     * appended.
     */
    private static final String TABLE_PREFIX = "_tempTable";
    /**
     * Prefix for generated column names, followed by a running index within the table.
     */
    private static final String COLUMN_PREFIX = "_col";

    private final ChangesModel changesModel;
    private final IDbObjectFactory dbObjectFactory;
    private final IDataTypeMapper dataTypeMapper;
    private final ISqlColumnService columnService;

    /**
     * Создаёт строитель временных таблиц.
     *
     * @param changesModel модель изменений, из миграций которой собираются именованные источники строк.
     * @param dbObjectFactory фабрика объектов БД.
     * @param dataTypeMapper маппер поддерживаемых моделью сущностей типов данных в типы данных БД.
     * @param columnService сервис генерации атрибутов колонки.
     */
    public TemporaryTablesBuilder(ChangesModel changesModel, IDbObjectFactory dbObjectFactory,
                                  IDataTypeMapper dataTypeMapper, ISqlColumnService columnService) {
        Preconditions.checkNotNull(changesModel, "changesModel must not be null");
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");
        Preconditions.checkNotNull(dataTypeMapper, "dataTypeMapper must not be null");
        Preconditions.checkNotNull(columnService, "columnService must not be null");

        this.changesModel = changesModel;
        this.dbObjectFactory = dbObjectFactory;
        this.dataTypeMapper = dataTypeMapper;
        this.columnService = columnService;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        NamedRowSourceCollector namedRowSourceCollector = new NamedRowSourceCollector();

        // All migrations are scanned first, so each name gets exactly one table no matter how many
        // migrations use it.
        changesModel.getMigrations().forEach(namedRowSourceCollector::collect);

        // HashMap order is unspecified, so the order in which temporary tables are created does
        // not follow migration order.
        for (Map.Entry<String, RowSourceWithColumns> namedRowSourceEntry
                : namedRowSourceCollector.namedSources.entrySet()) {

            RowSourceWithColumns rowSource = namedRowSourceEntry.getValue();

            IDbTable temporaryTable = dbSpace.addTemporaryTable(dbObjectFactory.createDbTable(
                    SqlIdentifier.name(TABLE_PREFIX + UUID.randomUUID().toString().replace("-", "")), false));

            mapping.mapNamedSource(namedRowSourceEntry.getKey(), temporaryTable);
            mapping.mapTableToRowSource(temporaryTable, rowSource);

            // The index counts database columns, not row-source columns: if column "a" maps to two
            // kinds and "b" to one, they become _col0, _col1 and _col2.
            int columnIndex = 0;
            for (String columnName : rowSource.getColumns()) {
                DataTypeList columnTypes = rowSource.getColumnTypes(columnName);
                boolean nullable = rowSource.isNullable(columnName);
                // One model column may produce several database columns; each gets the same
                // nullability and the target model's compatibility mode.
                for (DataTypeColumnKind columnKind : dataTypeMapper.getTypesMapping(columnTypes)) {
                    IDbColumn dbColumn = temporaryTable.addColumn(DbPosition.TARGET,
                            dbObjectFactory.createDbColumn(SqlIdentifier.name(COLUMN_PREFIX + columnIndex),
                                    columnService.attribute(columnKind, columnTypes,
                                            changesModel.getTarget().getCompatibilityMode()).withNullable(nullable)));
                    columnIndex++;

                    // Records the source column name, its types and the kind that this database
                    // column carries.
                    mapping.mapColumnToRowSource(dbColumn, columnName, columnTypes, columnKind);
                }
            }
        }
    }

    /**
     * Visits migration expressions only to record named row sources; it is built with null and a
     * combiner that returns null, and collect discards visit results.
     */
    private static class NamedRowSourceCollector extends BaseExpressionAggregator<Void> {
        private final Map<String, RowSourceWithColumns> namedSources = Maps.newHashMap();

        NamedRowSourceCollector() {
            // The aggregate value is unused, so the combiner simply yields null.
            super(null, (v1, v2) -> null);
        }

        /**
         * Собирает именованные источники строк из источника строк, фильтра, выражения ссылки на родителя и выражений
         * атрибутов миграции.
         *
         * @param migration Миграция
         */
        public void collect(Migration migration) {
            visit(migration.getRowSource());
            // The filter and the parent reference expression are optional and visited only when
            // set; attributes without an expression are skipped.
            if (migration.getFilter() != null) {
                visit(migration.getFilter());
            }
            if (migration.getParentReferenceExpression() != null) {
                visit(migration.getParentReferenceExpression());
            }
            migration.getEntity().getAttributes().stream()
                    .map(migration::getAttributeExpression)
                    .filter(expression -> expression != null)
                    .forEach(this::visit);
        }

        @Override
        public Void visit(RowSource rowSource) {
            if (rowSource instanceof NamedRowSourceDefinition) {
                NamedRowSourceDefinition namedRowSourceDefinition = (NamedRowSourceDefinition) rowSource;
                // A name seen again is accepted when its row source equals the one recorded first,
                // so repeated references to one definition share a table; a different source under
                // the same name throws.
                if (namedSources.containsKey(namedRowSourceDefinition.getName())) {
                    if (!namedSources.get(namedRowSourceDefinition.getName())
                            .equals(namedRowSourceDefinition.getRowSource())) {
                        throw new MigrationBuilderException(IMessagesList.Messages
                                .different_named_row_source_have_same_name(namedRowSourceDefinition.getName()));
                    }
                } else {
                    namedSources.put(namedRowSourceDefinition.getName(), namedRowSourceDefinition.getRowSource());
                }
            }

            // Every source, named or not, is also handed to the base aggregator's visit.
            return super.visit(rowSource);
        }
    }
}
