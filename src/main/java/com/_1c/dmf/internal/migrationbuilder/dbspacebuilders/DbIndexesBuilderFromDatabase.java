/*
 * Reads the indexes that the database reports through introspection and attaches them at SOURCE to
 * the db-space tables present only in source. Indexes are grouped by table name once. For each
 * qualifying table, its source columns are keyed by source name, each index's column names are
 * resolved to column objects, and an index projection is added. An index that names a column the
 * table lacks stops the build with MigrationBuilderException.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Adds at SOURCE, to each table present only in source, the indexes the database has on it.
 */
public class DbIndexesBuilderFromDatabase implements IDbSpaceBuilder {
    private final ISqlDataSource sqlDataSource;
    private final IDbObjectFactory dbObjectFactory;

    public DbIndexesBuilderFromDatabase(ISqlDataSource sqlDataSource, IDbObjectFactory dbObjectFactory) {
        Preconditions.checkNotNull(sqlDataSource, "sqlDataSource must not be null");
        Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");

        this.sqlDataSource = sqlDataSource;
        this.dbObjectFactory = dbObjectFactory;
    }

    @Override
    public void build(IDbSpace dbSpace, IChangesModelMapping mapping) {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");
        Preconditions.checkNotNull(mapping, "mapping must not be null");

        // Grouped once so each table looks up its own indexes instead of scanning all of them; a
        // table without indexes has no entry.
        Map<SqlIdentifier, List<CreateIndexOperator>> indexes = sqlDataSource.getIntrospection().getIndexes()
                .stream().collect(Collectors.groupingBy(CreateIndexOperator::getTableName));

        for (IDbTable table : dbSpace.getTables()) {
            // Tables present at any other position are skipped, whatever their source indexes.
            if (!table.presentOnlyInSource()) {
                continue;
            }
            SqlIdentifier tableName = table.onSource().getName();
            // Only columns with a source projection count; Collectors.toMap throws
            // IllegalStateException if two of them share a source name.
            Map<SqlIdentifier, IDbColumn> columns = table.getColumns().stream().filter(IDbColumn::presentInSource)
                    .collect(Collectors.toMap(column -> column.onSource().getName(), column -> column));

            // A table without an entry gets an empty list and adds nothing.
            for (CreateIndexOperator index : indexes.getOrDefault(tableName, List.of())) {
                // Keeps the order of the index definition's columns, which equalsExceptNames
                // compares position by position.
                List<IDbColumn> indexColumns = index.getColumns().stream()
                        .map(columnName -> Optional.ofNullable(columns.get(columnName)).orElseThrow(() ->
                                new MigrationBuilderException(IMessagesList.Messages
                                        .table_does_not_have_column(tableName, columnName))))
                        .toList();
                table.addIndex(DbPosition.SOURCE, dbObjectFactory.createDbIndex(index.getIndexName(), indexColumns,
                        index.isUnique(), index.isClustered()));
            }
        }
    }
}
