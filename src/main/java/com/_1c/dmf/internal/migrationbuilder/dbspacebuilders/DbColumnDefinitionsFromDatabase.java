/*
 * For every table that exists only in the source version, reads the live database schema through
 * the data source's introspection and aligns the model with it. The table's source-side column
 * order is replaced by the database order. Then each source column's definition is overwritten by
 * the one from the database, with a warning logged when the two differ. A missing table or column
 * stops the build with MigrationBuilderException.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Заполняет определения колонок таблиц, присутствующих только в исходной версии, по данным из БД. Порядок колонок
 * приводится к порядку в БД, а при расхождении определения из модели с определением из БД выводится предупреждение.
 */
public class DbColumnDefinitionsFromDatabase implements IDbSpaceBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbColumnDefinitionsFromDatabase.class);

    private final ISqlDataSource sqlDataSource;

    /**
     * Создаёт строитель, заполняющий определения колонок из текущего sql-источника.
     *
     * @param sqlDataSource источник подключения к БД.
     */
    public DbColumnDefinitionsFromDatabase(ISqlDataSource sqlDataSource) {
        Preconditions.checkNotNull(sqlDataSource, "sqlDataSource must not be null");

        this.sqlDataSource = sqlDataSource;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        // Indexes the introspected tables by name; Guava's uniqueIndex throws
        // IllegalArgumentException if two tables share a name. Introspection runs once per build,
        // before the loop.
        Map<SqlIdentifier, CreateTableOperator> tables =
                Maps.uniqueIndex(sqlDataSource.getIntrospection().getTables(), CreateTableOperator::getTableName);

        for (IDbTable dbTable : dbSpace.getTables()) {
            // Tables that also exist in the target version are left as the model describes them.
            if (!dbTable.presentOnlyInSource()) {
                continue;
            }

            SqlIdentifier tableName = dbTable.onSource().getName();

            if (!tables.containsKey(tableName)) {
                throw new MigrationBuilderException(IMessagesList.Messages.table_not_found(tableName));
            }

            List<Column> columns = tables.get(tableName).getColumns();
            // Reordering uses every database column name, including any the model may lack, and
            // happens before definitions are copied.
            dbTable.reorderColumns(DbPosition.SOURCE, columns.stream()
                    .map(Column::getName)
                    .collect(Collectors.toList()));

            // toMap throws IllegalStateException on duplicate column names.
            Map<SqlIdentifier, ColumnDefinition> columnDefinitions = tables.get(tableName).getColumns()
                    .stream().collect(Collectors.toMap(Column::getName, Column::getDefinition));

            for (IDbColumn dbColumn : dbTable.getColumns()) {
                // Columns that exist only in the target have no source definition to compare.
                if (!dbColumn.presentInSource()) {
                    continue;
                }

                SqlIdentifier columnName = dbColumn.onSource().getName();

                if (!columnDefinitions.containsKey(columnName)) {
                    throw new MigrationBuilderException(IMessagesList.Messages
                            .table_does_not_have_column(tableName, columnName));
                }

                ColumnDefinition modelDefinition = dbColumn.onSource().getColumnDefinition();
                ColumnDefinition dbDefinition = columnDefinitions.get(columnName);
                // Objects.equals treats two null definitions as equal and a null on only one side
                // as a mismatch.
                if (!Objects.equals(modelDefinition, dbDefinition)) {
                    LOGGER.warn(IMessagesList.Messages.column_definitions_not_equals(
                            columnName, tableName, dbDefinition, modelDefinition));
                }

                // The database definition is used in every case, so after this loop the model
                // matches the database even when a warning was logged.
                dbColumn.onSource().setColumnDefinition(dbDefinition);
            }
        }
    }
}
