/*
 * Converts a validated database space, which describes tables, columns, indexes, transfers and
 * controls in their source and target states, into a staged MigrationModel and reports every table
 * the model touches. convertToMigrationModel validates first, builds one NamesMap, and passes it
 * to every stage builder so that all stages resolve names the same way. Each builder returns its
 * result wrapped with the tables it used, and these are merged together with each table's groups.
 * Transfers and commit renames are put in dependency order by building GraphNode graphs and
 * sorting them topologically, and rename cycles are broken with temporary names.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.common.graph.Algorithms;
import com._1c.dmf.common.graph.GraphNode;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import static com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.IMessagesList.Messages;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.migration.Clear.DeletedObject;
import com._1c.dmf.model.migration.Commit;
import com._1c.dmf.model.migration.Commit.ClusteredIndexChanges;
import com._1c.dmf.model.migration.Commit.RenameOperation;
import com._1c.dmf.model.migration.Control.ControlItem;
import com._1c.dmf.model.migration.DataTransfer;
import com._1c.dmf.model.migration.DataTransfer.ColumnTransfer;
import com._1c.dmf.model.migration.DataTransfer.TableTransfer;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.model.migration.NewIndex;
import com._1c.dmf.model.migration.SchemaCreation.ChangedTable;
import com._1c.dmf.model.migration.SchemaCreation.NewTable;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sourceframework.visitor.SqlSourceAggregator;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.CreateViewOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableReference;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import static com._1c.dmf.common.graph.GraphNode.graphNode;
import static com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.WithUsedDbTables.toWithUsedDbTables;
import static com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.WithUsedDbTables.toWithUsedDbTablesFlat;
import static com._1c.dmf.model.migration.Clear.DeletedObject.deletedColumn;
import static com._1c.dmf.model.migration.Clear.DeletedObject.deletedIndex;
import static com._1c.dmf.model.migration.Clear.clear;
import static com._1c.dmf.model.migration.Commit.ClusteredIndexChanges.clusteredIndexChanges;
import static com._1c.dmf.model.migration.Commit.commit;
import static com._1c.dmf.model.migration.Control.ControlItem.controlItem;
import static com._1c.dmf.model.migration.Control.control;
import static com._1c.dmf.model.migration.DataModification.dataModification;
import static com._1c.dmf.model.migration.DataTransfer.columnTransfer;
import static com._1c.dmf.model.migration.DataTransfer.dataTransfer;
import static com._1c.dmf.model.migration.DataTransfer.inDatabaseTransfer;
import static com._1c.dmf.model.migration.DataTransfer.intraTableTransfer;
import static com._1c.dmf.model.migration.DataTransfer.transferWithServerProcessing;
import static com._1c.dmf.model.migration.IndexCreation.indexCreation;
import static com._1c.dmf.model.migration.MigrationModel.migrationModel;
import static com._1c.dmf.model.migration.SchemaCreation.ChangedTable.changedTable;
import static com._1c.dmf.model.migration.SchemaCreation.NewTable.ClusteredIndex.clusteredIndex;
import static com._1c.dmf.model.migration.SchemaCreation.NewTable.newTable;
import static com._1c.dmf.model.migration.SchemaCreation.schemaCreation;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.column;
import static com._1c.dmf.sql.operators.SqlOperators.assign;
import static com._1c.dmf.sql.operators.SqlOperators.createView;
import static com._1c.dmf.sql.operators.SqlOperators.from;
import static com._1c.dmf.sql.operators.SqlOperators.select;
import static com._1c.dmf.sql.operators.SqlOperators.table;
import static com._1c.dmf.sql.operators.SqlOperators.where;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

/**
 * Default implementation of {@link IDbSpaceConverter}
 */
public class DbSpaceConverter implements IDbSpaceConverter {

    /**
     * Prefix of the temporary names that break rename cycles; a dash-free random UUID is appended
     * to it, so each name is "__tempName" followed by 32 hex characters.
     */
    private static final String TEMP_NAME_PREFIX = "__tempName";

    /**
     * Creates the NamesMap for each converted space; the map gives every object one name before
     * commit and one after commit.
     */
    private final INamesMapFactory namesMapFactory;

    /**
     * Rejects the whole space before conversion when any table fails validation.
     */
    private final IDbSpaceValidator dbSpaceValidator;

    /**
     * Guice injects both collaborators, and the converter keeps no per-call state in fields.
     */
    @Inject
    public DbSpaceConverter(IDbSpaceValidator dbSpaceValidator,
            INamesMapFactory namesMapFactory) {
        this.dbSpaceValidator = dbSpaceValidator;
        this.namesMapFactory = namesMapFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WithUsedDbTables<MigrationModel> convertToMigrationModel(IDbSpace dbSpace, Set<IDbTable> alreadyUsedTables) {

        // alreadyUsedTables is not checked here, but it is read further down by addAll, so the
        // caller must pass a set, which may be empty.
        checkNotNull(dbSpace, "dbSpace must not be null");

        // Each result carries one invalid table with its messages; all of them go into a single
        // exception message, one tab-indented line per table.
        List<IDbSpaceValidator.TableValidationResult> invalidDbTables = dbSpaceValidator.validate(dbSpace);
        if (!invalidDbTables.isEmpty()) {
            throw new MigrationBuilderException(
                    Messages.db_space_is_invalid(Joiner.on("\n").join(invalidDbTables.stream()
                            .map(result -> "\t" + Messages.db_table_is_invalid(result.getDbTable(),
                                    Joiner.on("\t\t\n").join(result.getValidationMessages()))).iterator())));
        }

        // One map is shared by every stage below, so a new table, its columns, its transfers, its
        // renames and its view all resolve to the same before-commit and after-commit identifiers.
        NamesMap namesMap = namesMapFactory.createNamesMap(dbSpace);

        // Only critical controls whose source the OnlySourceDetector aggregator accepts become
        // preconditions, and they run as the first stage of the model. Every other control,
        // including any non-critical one, goes into the later control stage.
        SqlSourceAggregator<Boolean> onlySource = new SqlSourceAggregator<>(new OnlySourceDetector());
        Map<Boolean, List<IDbControl>> controlAndPreconditions = dbSpace.getControls().stream()
                .collect(Collectors.partitioningBy(control -> control.isCritical() &&
                        onlySource.visit(control.getControlSource())));

        // partitioningBy always yields both the true and the false key, so neither lookup returns
        // null even when there are no controls.
        WithUsedDbTables<Set<ControlItem>> preconditions = controls(controlAndPreconditions.get(true), namesMap);

        WithUsedDbTables<Set<ControlItem>> controls = controls(controlAndPreconditions.get(false), namesMap);

        WithUsedDbTables<Set<NewTable>> newTables = newTables(dbSpace, namesMap);
        WithUsedDbTables<Set<ChangedTable>> newColumns = changedTables(dbSpace, namesMap);
        WithUsedDbTables<List<TableTransfer>> transferredData = transfers(dbSpace, namesMap);
        WithUsedDbTables<Set<NewIndex>> newIndexes = newIndexes(dbSpace, namesMap);

        WithUsedDbTables<List<RenameOperation>> renameOperations = renamesOnCommit(dbSpace, namesMap);

        WithUsedDbTables<List<ClusteredIndexChanges>> clusteredIndexesChanges =
                clusteredIndexesChanges(dbSpace, namesMap);
        WithUsedDbTables<List<DeletedObject>> deletedObjects = objectsToDelete(dbSpace, namesMap);

        // Used tables from every stage are widened with their table groups, because a stage that
        // touches one table also concerns the tables grouped with it.
        HashSet<IDbTable> allUsedTables = unionTablesWithGroups(dbSpace, preconditions, newTables, newColumns,
                transferredData, newIndexes, controls, renameOperations, clusteredIndexesChanges, deletedObjects);
        // Tables used by earlier conversions are merged in before views are chosen, so they also
        // get a view when they exist in the target.
        allUsedTables.addAll(alreadyUsedTables);

        // Each used table that is present in the target gets a view that exposes its after-commit
        // column names over its before-commit physical names.
        Set<IDbTable> tablesNeedView = allUsedTables.stream().filter(IDbObject::presentInTarget)
                .collect(toSet());
        // The argument order fixes the stage order: preconditions, schema creation with views,
        // data transfer, index creation, controls, an empty data modification, commit (renames and
        // clustered index changes) and clear.
        return new WithUsedDbTables<>(allUsedTables, migrationModel(
                control(preconditions.getResult()),
                schemaCreation(newTables.getResult(), newColumns.getResult(), views(tablesNeedView, namesMap, dbSpace)),
                dataTransfer(transferredData.getResult()),
                indexCreation(newIndexes.getResult()),
                control(controls.getResult()),
                dataModification(),
                commit(renameOperations.getResult(), clusteredIndexesChanges.getResult()),
                clear(deletedObjects.getResult())));
    }

    /**
     * For each used table, the table itself is added, and then the group returned by getTableGroup
     * for every DbPosition in which the table is present. A table present in both the source and
     * the target therefore brings in both of its groups. Sets are used, so repeats are dropped.
     */
    private HashSet<IDbTable> unionTablesWithGroups(IDbSpace dbSpace, WithUsedDbTables<?>... tableSets) {
        HashSet<IDbTable> result = Sets.newHashSet();
        for (WithUsedDbTables<?> tableSet : tableSets) {
            for (IDbTable table : tableSet.getUsedTables()) {
                result.add(table);
                for (DbPosition position : DbPosition.values()) {
                    if (table.presentIn(position)) {
                        result.addAll(dbSpace.getTableGroup(position, table));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds tables that exist only in the target, using before-commit names for the table, every
     * column and the clustered index. A clustered target index is built into the table definition
     * here, and newIndexes skips it. findAny takes one such index, and the table gets a null
     * clustered index when there is none.
     */
    private WithUsedDbTables<Set<NewTable>> newTables(IDbSpace dbSpace, NamesMap namesMap) {
        return dbSpace.getTables().stream()
                .filter(table -> !table.presentInSource())
                .collect(toWithUsedDbTables(Sets::newHashSet,
                        table -> newTable(
                                namesMap.beforeCommit(table),
                                table.getDataTableSpace(),
                                table.getColumns().stream().map(column -> createColumn(column, namesMap))
                                        .collect(toList()),
                                table.getIndexes().stream()
                                        .filter(IDbObject::presentInTarget)
                                        .filter(index -> index.onTarget().isClustered())
                                        .findAny()
                                        .map(index -> clusteredIndex(
                                                namesMap.beforeCommit(index),
                                                index.onTarget().isUnique(),
                                                ImmutableList.copyOf(index.onTarget().getColumns()
                                                        .stream()
                                                        .map(namesMap::beforeCommit).iterator())))
                                        .orElse(null))));
    }

    /**
     * Covers tables that already exist in the source and gain at least one column. Only the
     * columns missing from the source are listed, so existing columns are left alone.
     */
    private WithUsedDbTables<Set<ChangedTable>> changedTables(IDbSpace dbSpace, NamesMap namesMap) {
        return dbSpace.getTables().stream()
                .filter(table -> table.presentInSource()
                        && table.getColumns().stream().anyMatch(column -> !column.presentInSource()))
                .collect(toWithUsedDbTables(Sets::newHashSet,
                        table -> changedTable(
                                namesMap.beforeCommit(table),
                                table.getColumns().stream()
                                        .filter(column -> !column.presentInSource())
                                        .map(column -> createColumn(column, namesMap))
                                        .collect(toList()))));
    }

    /**
     * Each view reads the physical table under its before-commit name and aliases each target
     * column to its after-commit name. For example, a non-local target table named Doc gets the
     * view DocNG, and a local one gets DocZ. Columns that exist only in the source are left out.
     */
    private Set<CreateViewOperator> views(Set<IDbTable> tablesNeedView, NamesMap namesMap, IDbSpace dbSpace) {
        return tablesNeedView.stream()
                .map(dbTable -> {
                    TableReference tableReference = table(namesMap.beforeCommit(dbTable));
                    return createView(
                            dbTable.onTarget().getName() + makeNewGenerationSuffix(dbTable),
                            dbTable.getColumns().stream()
                                    .filter(IDbObject::presentInTarget)
                                    .map(namesMap::afterCommit)
                                    .collect(toList()),
                            select(
                                    dbTable.getColumns().stream()
                                            .filter(IDbObject::presentInTarget)
                                            .map(column -> assign(
                                                    namesMap.afterCommit(column),
                                                    column(tableReference, namesMap.beforeCommit(column))
                                            )).collect(toList()),
                                    from(tableReference)
                            ));
                })
                .collect(toSet());
    }

    /**
     * The suffix is "Z" when the target table is local and "NG" in all other cases.
     */
    private String makeNewGenerationSuffix(IDbTable dbTable) {
        return dbTable.onTarget().isLocal() ? "Z" : "NG";
    }

    /**
     * The name comes from the before-commit mapping and the definition from the target state, so a
     * column is always created in its final shape under its pre-commit name.
     */
    private Column createColumn(IDbColumn column, NamesMap namesMap) {
        return SqlOperators.column(namesMap.beforeCommit(column), column.onTarget().getColumnDefinition());
    }

    /**
     * Transfers are grouped by target table, because a transfer that reads table T must depend on
     * every transfer that writes T, and a table can have several writers. The used tables reported
     * are only the target tables; the tables a transfer reads stay in its dependency set.
     */
    private WithUsedDbTables<List<TableTransfer>> transfers(IDbSpace dbSpace, NamesMap namesMap) {
        ListMultimap<IDbTable, TableTransferWithDependencies> transferMap = ArrayListMultimap.create();

        for (IDbTransfer dbTransfer : dbSpace.getTransfers()) {
            transferMap.put(dbTransfer.getTargetTable(), toTableTransfer(dbTransfer, namesMap));
        }

        // Builds one graph root per transfer. The same transfer can also appear again as a child
        // node under each transfer that depends on it.
        List<GraphNode<TableTransfer>> graph = transferMap.values().stream()
                .map(tt -> createGraph(tt, transferMap))
                .collect(toList());

        // Algorithms.topologicalSort orders the transfers along the dependency edges, so the
        // writers of a table are placed relative to its readers.
        return new WithUsedDbTables<>(transferMap.keySet(), Algorithms.topologicalSort(graph));
    }

    /**
     * Recursively turns a transfer's dependency tables into child nodes for every transfer that
     * writes those tables. A dependency table with no writer contributes no child. The recursion
     * follows the dependency chain as far as it goes.
     */
    private GraphNode<TableTransfer> createGraph(TableTransferWithDependencies tableTransferWithDependencies,
            ListMultimap<IDbTable, TableTransferWithDependencies> transferMap) {

        return graphNode(tableTransferWithDependencies.getTableTransfer(),
                tableTransferWithDependencies.getDependencies()
                        .stream()
                        .flatMap(d -> transferMap.get(d).stream())
                        .map(tt -> createGraph(tt, transferMap)));
    }

    /**
     * Picks a form for the transfer. A fully SQL transfer, meaning it has a SQL row source, a SQL
     * filter when it is filtered, and a SQL expression for every column, becomes an intra-table
     * update or an insert-select. Any other transfer falls back to server processing. The visitor
     * rewrites references through the NamesMap and collects the tables they read, and those tables
     * become the transfer's dependencies.
     */
    private TableTransferWithDependencies toTableTransfer(IDbTransfer dbTransfer, NamesMap namesMap) {
        SqlIdentifier targetTableName = namesMap.beforeCommit(dbTransfer.getTargetTable());

        TerminateSqlVisitor terminateSqlVisitor = new TerminateSqlVisitor(namesMap);
        TableTransfer transfer;
        if (dbTransfer.hasSqlRowSource()
                && (!dbTransfer.isFiltered() || dbTransfer.hasFilterSqlExpression())
                && dbTransfer.getColumns().stream().allMatch(dbTransfer::hasSqlExpression)
        ) {
            // The row source is visited before the column expressions and the filter, and the same
            // visitor instance is used for all of them, so its used-table set collects every table
            // read by the transfer.
            TableSource tableSource = terminateSqlVisitor.visit(dbTransfer.getSqlRowSource());
            List<ColumnTransfer<SqlExpression>> columns = dbTransfer.getColumns().stream()
                    .map(column -> DataTransfer.columnTransfer(
                            namesMap.beforeCommit(column),
                            terminateSqlVisitor.visit(dbTransfer.getColumnExpression(column))
                    ))
                    .collect(toList());

            // An intra-table transfer updates its target table in place. It may not be filtered,
            // and its update reference must resolve to the same before-commit name as the target.
            if (dbTransfer.isIntraTable()) {
                if (dbTransfer.getFilter() != null) {
                    throw new MigrationBuilderException(
                            Messages.intra_table_transfer_must_not_be_filtered(targetTableName));
                }
                // The visitor is expected to return a TableReference for the update reference; the
                // cast fails with ClassCastException if it returns any other table source.
                TableReference updateTableReference =
                        (TableReference) terminateSqlVisitor.visit(dbTransfer.getUpdateTableReference());
                if (!updateTableReference.getTableName().equals(targetTableName)) {
                    throw new MigrationBuilderException(
                            Messages.update_table_reference_and_target_table_must_have_the_same_name(targetTableName));
                }
                transfer = intraTableTransfer(
                        updateTableReference,
                        tableSource,
                        columns
                );
            } else {
                // Builds an insert-select: each column transfer becomes an assignment to the
                // target column, the rows come from the rewritten source, and the rewritten filter
                // forms the WHERE clause. The list of column names follows the same order as the
                // assignments.
                transfer = inDatabaseTransfer(
                    targetTableName,
                    select(
                        columns.stream()
                            .map(ct -> assign(ct.getColumnName(), ct.getTransfer()))
                            .collect(toList()),
                        from(tableSource),
                        where(terminateSqlVisitor.visit(dbTransfer.getFilterExpression()))
                    ),
                    columns.stream()
                        .map(ColumnTransfer::getColumnName)
                        .collect(toList())
                );
            }
        } else {
            // Server-side processing is allowed only for transfers into another table, so an
            // intra-table transfer that is not fully SQL is rejected here.
            if (dbTransfer.isIntraTable()) {
                throw new MigrationBuilderException(
                        Messages.intra_table_transfer_with_server_processing_is_not_supported(targetTableName));
            }
            // The row source is cloned through the name-rewriting visitor, while the filter and
            // the per-column functions are passed on unchanged for processing on the server.
            transfer = transferWithServerProcessing(
                    targetTableName,
                    new CloneSqlSourceVisitor(terminateSqlVisitor).visit(dbTransfer.getRowSource()),
                    dbTransfer.getFilter(),
                    dbTransfer.getColumns().stream()
                            .map(column -> columnTransfer(namesMap.beforeCommit(column),
                                    dbTransfer.getColumnFunction(column)))
                            .collect(toList())
            );
        }

        // A transfer that writes into another table must not read its own target. An intra-table
        // transfer does read its target by definition, so it is exempt.
        Set<IDbTable> dependencies = terminateSqlVisitor.getUsedDbTables();
        if (dependencies.contains(dbTransfer.getTargetTable()) && !dbTransfer.isIntraTable()) {
            throw new MigrationBuilderException(
                    Messages.db_transfer_contains_dependencies_on_the_target_table(
                            targetTableName));
        }

        // The target is removed so that an intra-table transfer does not depend on itself in the
        // transfer graph.
        dependencies = Sets.difference(dependencies, ImmutableSet.of(dbTransfer.getTargetTable()));

        return TableTransferWithDependencies.tableTransferWithDependencies(transfer, dependencies);
    }

    /**
     * Collects indexes that are new in the target. A clustered index on a table that is new in the
     * target is skipped, because newTables already builds it into the table definition. A
     * clustered index on an existing table is still listed here.
     */
    private WithUsedDbTables<Set<NewIndex>> newIndexes(IDbSpace dbSpace, NamesMap namesMap) {
        return dbSpace.getTables().stream()
                .collect(toWithUsedDbTablesFlat(Sets::newHashSet,
                        table -> table.getIndexes().stream()
                                .filter(index -> !index.presentInSource())
                                .filter(index -> table.presentInSource() ||
                                        !index.onTarget().isClustered())
                                .map(index -> NewIndex.newIndex(
                                        namesMap.beforeCommit(index),
                                        namesMap.beforeCommit(table),
                                        index.onTarget().isUnique(),
                                        index.onTarget().getColumns().stream()
                                                .map(namesMap::beforeCommit).collect(toList()),
                                        table.getIndexTableSpace()))));
    }

    /**
     * A single visitor is shared by all controls in the batch, so getUsedDbTables returns the
     * union of the tables read by every control source. Each source is cloned with names rewritten
     * through the NamesMap.
     */
    private WithUsedDbTables<Set<ControlItem>> controls(Collection<IDbControl> dbControls, NamesMap namesMap) {
        TerminateSqlVisitor terminateSqlVisitor = new TerminateSqlVisitor(namesMap);
        Set<ControlItem> controls = dbControls.stream()
                .map(dbControl -> controlItem(
                        dbControl.getControlCode(),
                        dbControl.getControlColumns(),
                        new CloneSqlSourceVisitor(terminateSqlVisitor).visit(dbControl.getControlSource())))
                .collect(toSet());
        return new WithUsedDbTables<>(terminateSqlVisitor.getUsedDbTables(), controls);
    }

    /**
     * Collects table, column and index renames, and keeps table renames first, column renames next
     * and index renames last. Column and index renames name their parent table by its after-commit
     * name, which matches the table renames placed ahead of them. Column renames are sorted
     * separately for each table, because clashing column names only matter within one table.
     */
    private WithUsedDbTables<List<Commit.RenameOperation>> renamesOnCommit(IDbSpace dbSpace, NamesMap namesMap) {
        WithUsedDbTables<List<Commit.RenameOperation>> tableRenames = dbSpace.getTables().stream()
                .filter(namesMap::renameNeeded)
                .collect(toWithUsedDbTables(Lists::newArrayList,
                        table -> Commit.RenameOperation.renameTable(namesMap.beforeCommit(table),
                                namesMap.afterCommit(table))));
        WithUsedDbTables<List<List<Commit.RenameOperation>>> columnRenames = dbSpace.getTables().stream()
                .filter(table -> table.getColumns().stream().anyMatch(namesMap::renameNeeded))
                .collect(toWithUsedDbTables(Lists::newArrayList,
                        table -> table.getColumns().stream()
                                .filter(namesMap::renameNeeded)
                                .map(column -> Commit.RenameOperation.renameColumn(
                                        namesMap.afterCommit(table),
                                        namesMap.beforeCommit(column),
                                        namesMap.afterCommit(column)
                                )).collect(toList())));
        WithUsedDbTables<List<Commit.RenameOperation>> indexRenames = dbSpace.getTables().stream()
                .collect(toWithUsedDbTablesFlat(Lists::newArrayList,
                        table -> table.getIndexes().stream()
                                .filter(namesMap::renameNeeded)
                                .map(index -> Commit.RenameOperation.renameIndex(
                                        namesMap.afterCommit(table),
                                        namesMap.beforeCommit(index),
                                        namesMap.afterCommit(index)
                                ))));
        return new WithUsedDbTables<>(
                ImmutableSet.<IDbTable>builder()
                        .addAll(tableRenames.getUsedTables())
                        .addAll(columnRenames.getUsedTables())
                        .addAll(indexRenames.getUsedTables())
                        .build(),
                ImmutableList.<Commit.RenameOperation>builder()
                        .addAll(sortRenamesForCommit(tableRenames.getResult()))
                        .addAll(columnRenames.getResult().stream()
                                .map(this::sortRenamesForCommit)
                                .flatMap(Collection::stream)
                                .collect(toList()))
                        .addAll(sortRenamesForCommit(indexRenames.getResult()))
                        .build());
    }

    /**
     * Orders renames so that each rename frees the name the next one needs. The multimap finds,
     * for any name, the renames whose old name it is, which are the renames that must free that
     * name first. processedOperations keeps a rename already reached through an earlier chain from
     * being walked again.
     */
    private List<Commit.RenameOperation> sortRenamesForCommit(Collection<Commit.RenameOperation> renames) {
        //Сортируем rename операции, чтобы потом после выполнения предыдущей операции освобождалось следующее имя

        ImmutableListMultimap<SqlIdentifier, Commit.RenameOperation> multimap =
                Multimaps.index(renames, Commit.RenameOperation::getOldName);

        GraphNode.GraphBuilder<Commit.RenameOperation> builder = GraphNode.builder();

        Set<Commit.RenameOperation> processedOperations = Sets.newHashSet();
        for (Commit.RenameOperation ro : renames) {
            if (!processedOperations.contains(ro)) {
                processedOperations.addAll(fillRenameGraph(null, ro, multimap, builder, ImmutableMap.of()));
            }
        }

        return Algorithms.topologicalSort(builder.build());
    }

    /**
     * Walks a chain of renames: ro wants ro's new name, and the renames found in fromIndex under
     * that name must free it, so each one is visited recursively with ro as fromRo. inProcess maps
     * the old name of every rename on the current chain to that rename. The top-level call passes
     * an empty map, so the cycle branch is only reached in recursion, where fromRo is never null.
     */
    private Set<Commit.RenameOperation> fillRenameGraph(@Nullable Commit.RenameOperation fromRo,
            Commit.RenameOperation ro,
            Multimap<SqlIdentifier, Commit.RenameOperation> fromIndex,
            GraphNode.GraphBuilder<Commit.RenameOperation> graph,
            Map<SqlIdentifier, Commit.RenameOperation> inProcess) {
        // A hit means ro's new name is still held by a rename further up the same chain, so the
        // chain is a cycle. For example, A→B then B→A: B→A finds A held by A→B and is split into
        // B→tmp and tmp→A.
        Commit.RenameOperation inProcessRename = inProcess.get(ro.getNewName());
        if (inProcessRename != null) {
            //если уже была создана операция со старым именем, которое хотят присвоить текущей операции, то надо
            // разорвать цикл и переименовать через временное уникальное имя
            SqlIdentifier tempName = name(TEMP_NAME_PREFIX + UUID.randomUUID().toString().replace("-", ""));
            // In the cycle branch ro is replaced by two renames: one moves it to the temporary
            // name and the other moves it on to its real target. ro itself is never added as a
            // vertex.
            Commit.RenameOperation tempRename = Commit.RenameOperation.rename(ro.getDbObjectType(),
                    ro.getParentName(), ro.getOldName(), tempName);
            Commit.RenameOperation finalRename = Commit.RenameOperation.rename(ro.getDbObjectType(),
                    ro.getParentName(), tempName, ro.getNewName());

            graph.addVertex(tempRename);
            graph.addVertex(finalRename);

            // The edges tie the move to the temporary name to the rename that needs it to free its
            // name. They also tie the final rename to both that temporary move and the rename in
            // the chain that holds the target name, so the sort cannot place the final rename
            // before both of them.
            graph.addRelation(fromRo, tempRename);
            graph.addRelation(finalRename, tempRename);
            graph.addRelation(finalRename, inProcessRename);

            // Marked as processed so that the caller does not walk ro again and add it a second
            // time as a plain vertex.
            return Sets.newHashSet(ro);
        } else {
            //добавляем текущую операцию в граф и обходим операции, которые освобождают её новое имя
            Set<Commit.RenameOperation> processedOperation = Sets.newHashSet(ro);

            graph.addVertex(ro);
            if (fromRo != null) {
                graph.addRelation(fromRo, ro);
            }

            // Renames whose old name equals ro's new name must run so that the name ro wants is
            // freed. ro's old name is added to the inProcess copy passed to them, so that a path
            // leading back to it is detected as a cycle.
            for (Commit.RenameOperation fromRename : fromIndex.get(ro.getNewName())) {
                if (!processedOperation.contains(fromRename)) {
                    //eсли операция еще не была распределена, то заполняем для неё граф
                    processedOperation.addAll(fillRenameGraph(ro, fromRename, fromIndex, graph,
                            ImmutableMap.<SqlIdentifier, Commit.RenameOperation>builder()
                                    .putAll(inProcess)
                                    .put(ro.getOldName(), ro)
                                    .build()));
                }
            }
            return processedOperation;
        }
    }

    /**
     * Covers tables present in both states whose clustered target index is new or differs from the
     * source index in more than names. The replacement is built with after-commit names, matching
     * the renames issued in the same commit. The source side is the current clustered index under
     * before-commit names, or null when the table has none.
     */
    private WithUsedDbTables<List<ClusteredIndexChanges>> clusteredIndexesChanges(
            IDbSpace dbSpace, NamesMap namesMap) {
        return dbSpace.getTables().stream()
                .filter(IDbObject::presentInSource)
                .filter(IDbObject::presentInTarget)
                .collect(toWithUsedDbTablesFlat(Lists::newArrayList,
                        table -> table.getIndexes().stream()
                                .filter(IDbObject::presentInTarget)
                                .filter(index -> index.onTarget().isClustered())
                                .filter(index -> !index.presentInSource()
                                        || !index.onSource().equalsExceptNames(index.onTarget()))
                                .map(index -> clusteredIndexChanges(
                                        getSourceClusteredIndex(table, namesMap),
                                        NewIndex.newIndex(
                                                namesMap.afterCommit(index),
                                                namesMap.afterCommit(table),
                                                index.onTarget().isUnique(),
                                                index.onTarget().getColumns().stream()
                                                        .map(namesMap::afterCommit).collect(toList()),
                                                table.getIndexTableSpace()))
                                )));
    }

    /**
     * findAny takes any source index flagged as clustered, so with two or more such indexes the
     * choice among them is not fixed.
     */
    private NewIndex getSourceClusteredIndex(IDbTable dbTable, NamesMap namesMap) {
        return dbTable.getIndexes().stream()
                .filter(IDbObject::presentInSource)
                .filter(index -> index.onSource().isClustered())
                .findAny()
                .map(index -> NewIndex.newIndex(
                        namesMap.beforeCommit(index),
                        namesMap.beforeCommit(dbTable),
                        index.onSource().isUnique(),
                        index.onSource().getColumns().stream()
                                .map(namesMap::beforeCommit).collect(toList()),
                        dbTable.getIndexTableSpace()))
                .orElse(null);
    }

    /**
     * Clear comes after commit in the model, so every name is an after-commit name. A table that
     * is absent from the target or temporary is dropped whole, and then none of its indexes or
     * columns are listed. Otherwise only indexes and columns that are absent from the target or
     * temporary are deleted, with the indexes listed before the columns.
     */
    private WithUsedDbTables<List<DeletedObject>> objectsToDelete(IDbSpace dbSpace, NamesMap namesMap) {
        return dbSpace.getTables().stream()
                .collect(
                        toWithUsedDbTablesFlat(Lists::newArrayList,
                                table -> {
                                    if (!table.presentInTarget() || table.isTemporary()) {
                                        return Stream.of(DeletedObject.deletedTable(namesMap.afterCommit(table)));
                                    }
                                    return Stream.concat(
                                            table.getIndexes().stream()
                                                    .filter(index -> !index.presentInTarget() || index.isTemporary())
                                                    .map(index -> deletedIndex(
                                                            namesMap.afterCommit(table),
                                                            namesMap.afterCommit(index))),
                                            table.getColumns().stream()
                                                    .filter(column -> !column.presentInTarget() || column.isTemporary())
                                                    .map(column -> deletedColumn(
                                                            namesMap.afterCommit(table),
                                                            namesMap.afterCommit(column))));

                                }

                        ));
    }
}
