/*
 * Holds the mutable model of tables, per-table transfers, controls and per-position table groups
 * that the migration builder edits. Callers resolve interface handles back to the concrete DbTable
 * through DbObject.findObject before touching the internal collections. merge combines source-side
 * and target-side tables into one and then relies on processSql to rewrite every stored SQL
 * expression, row source and control source, so old table and column references point at the
 * merged objects. Group lists are shared between their members, so edits to one list show up under
 * every key of the group.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumnProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTableProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DbSpace implements IDbSpace {

    /**
     * Concrete tables in creation order; getColumns and processSql walk them in this order.
     */
    private List<DbTable> tables = Lists.newArrayList();
    /**
     * Keyed by the DbTable resolved from the transfer's target, so several transfers can hang off
     * one table and keep their insertion order.
     */
    private ListMultimap<DbTable, DbTransfer> transfers = ArrayListMultimap.create();
    private List<DbControl> controls = Lists.newArrayList();
    /**
     * Row is the position, column is a member table, value is the group's member list; every
     * member of one group maps to the same list instance, and tables in no group have no cell.
     */
    private Table<DbPosition, DbTable, List<DbTable>> tableGroups = HashBasedTable.create();

    @Override
    public Collection<IDbTable> getTables() {
        return Collections.unmodifiableList(tables);
    }

    @Override
    public Collection<IDbControl> getControls() {
        return Collections.unmodifiableList(controls);
    }

    @Override
    public Collection<IDbTransfer> getTransfers() {
        return Collections.unmodifiableCollection(transfers.values());
    }

    @Override
    public Collection<IDbTransfer> getTransfers(IDbTable dbTable) {
        // The multimap is keyed by concrete DbTable, so the handle is resolved first; a table with
        // no transfers gives an empty view rather than null.
        DbTable table = DbObject.findObject(tables, dbTable);

        return Collections.unmodifiableCollection(transfers.get(table));
    }

    @Override
    public Collection<IDbTable> getTableGroup(DbPosition position, IDbTable dbTable) {
        Preconditions.checkNotNull(dbTable, "dbTable must not be null");
        Preconditions.checkArgument(dbTable.presentIn(position), "dbTable \"%s\" must present in position %s", dbTable, position);

        DbTable table = DbObject.findObject(tables, dbTable);

        // An ungrouped table is reported as a one-member group of itself, so callers never need a
        // special case.
        return tableGroups.contains(position, table)
                ? Collections.unmodifiableCollection(tableGroups.get(position, table))
                : ImmutableList.of(table);
    }

    @Override
    public IDbTable addTable(DbPosition position, IDbTableProjection baseProjection, String dataTableSpace, String indexTableSpace) {
        DbTable dbTable = new DbTable(position, baseProjection, false, dataTableSpace, indexTableSpace);
        tables.add(dbTable);
        return dbTable;
    }

    @Override
    public IDbTable addTemporaryTable(IDbTableProjection baseProjection) {
        // Temporary tables exist only in TARGET and carry no data or index tablespace.
        DbTable dbTable = new DbTable(DbPosition.TARGET, baseProjection, true, null, null);
        tables.add(dbTable);
        return dbTable;
    }

    @Override
    public IDbControl addControl(boolean critical, ControlStaticInfo controlStaticInfo) {
        DbControl dbControl = new DbControl(critical, controlStaticInfo);
        controls.add(dbControl);
        return dbControl;
    }

    @Override
    public IDbTransfer addTransfer(IDbTable targetTable) {
        // The lookup key is the resolved DbTable, while the transfer itself keeps the handle that
        // was passed in.
        DbTable dbTable = DbObject.findObject(tables, targetTable);

        DbTransfer dbTransfer = new DbTransfer(targetTable);

        transfers.put(dbTable, dbTransfer);

        return dbTransfer;
    }

    @Override
    public void addTableGroup(DbPosition position, Collection<IDbTable> tables) {
        // The checks in peek run as collect pulls each element, so an invalid table throws before
        // any put below; tableGroups is then left unchanged.
        List<DbTable> collection = tables.stream().map(dbTable -> DbObject.findObject(this.tables, dbTable))
                .peek(dbTable -> {
                    if (!dbTable.presentIn(position)) {
                        throw new MigrationBuilderException(IMessagesList.Messages.table_must_be_present_in_position(dbTable, position));
                    }
                    if (tableGroups.contains(position, dbTable)) {
                        throw new MigrationBuilderException(IMessagesList.Messages.table_is_already_included_in_another_group(dbTable));
                    }
                }).collect(Collectors.toList());

        // A single table is not stored because getTableGroup already reports it as its own group;
        // an empty collection also stores nothing, since forEach has no elements.
        if (collection.size() != 1) {
            // Every member gets the same list instance as its value, which the replaceAll in merge
            // depends on to update the group under all keys at once.
            collection.forEach(dbTable -> tableGroups.put(position, dbTable, collection));
        }
    }

    @Override
    public void merge(MergingMap<IDbTable, TableMergePair> tablesMergingMap) {
        Map<IDbTable, DbTable> tableReplacementMap = Maps.newHashMap();
        Map<IDbColumn, IDbColumn> columnReplacementMap = Maps.newHashMap();

        for (TableMergePair tableMergePair : tablesMergingMap.getMergingPairs()) {
            // A source table that still feeds transfers cannot be merged, so this pair is rejected
            // before anything is changed for it.
            if (!getTransfers(tableMergePair.getFromSource()).isEmpty()) {
                throw new MigrationBuilderException(IMessagesList.Messages.for_merging_table_must_not_have_transfers(tableMergePair.getFromSource()));
            }
            // Source tables are recorded against the merged result so that later SQL rewriting and
            // group re-keying can redirect references to them.
            DbTable mergedTable = DbObject.mergeDbObjects(tables, tableMergePair.getFromSource(), tableMergePair.getFromTarget());
            tableReplacementMap.put(tableMergePair.getFromSource(), mergedTable);
            for (MergePair<IDbColumn> columnsPair : tableMergePair.getColumnsMergingMap().getMergingPairs()) {
                mergedTable.mergeColumns(columnsPair.getFromSource(), columnsPair.getFromTarget());
                // Expressions that named the source-side column will be rewritten to the
                // target-side column by the visitor below.
                columnReplacementMap.put(columnsPair.getFromSource(), columnsPair.getFromTarget());
            }
            for (MergePair<IDbIndex> indexesPair : tableMergePair.getIndexesMergingMap().getMergingPairs()) {
                mergedTable.mergeIndexes(indexesPair.getFromSource(), indexesPair.getFromTarget());
            }
            // Columns that exist only in the target get a typed NULL default when they are NOT
            // NULL with no default, because rows carried over by the intra-table transfer give
            // them no value. Example: a non-nullable integer column added only in the target gets
            // default NULL of its own SQL type.
            for (IDbColumn column : mergedTable.getColumns()) {
                if (column.presentOnlyInTarget()) {
                    ColumnDefinition cd = column.onTarget().getColumnDefinition();
                    if (!cd.isNullable() && null == cd.getDefaultExpression()) {
                        column.onTarget().setColumnDefinition(cd.withDefault(SqlExpressions.constant(cd.getSqlType(), null)));
                    }
                }
            }
            // The pair's transfer becomes an update within the merged table; columns still present
            // in the source already hold their data there, so they are dropped from it. They are
            // collected into a list first so that removeColumn does not modify the set being
            // streamed.
            DbTransfer dbTransfer = (DbTransfer) tableMergePair.getDbTransfer();
            dbTransfer.setIntraTable(tableMergePair.getTableReference());
            List<IDbColumn> columnToRemove = dbTransfer.getColumns().stream()
                    .filter(IDbObject::presentInSource).collect(Collectors.toList());
            columnToRemove.forEach(dbTransfer::removeColumn);
        }

        // The rewrite runs once, after all pairs, so that every table and column mapping is known;
        // references that are not in the maps are cloned unchanged.
        processSql(new SpecialCloneSqlVisitor() {
            @Override
            protected SqlExpression visitDbColumnExpression(TableSource visitedTableReference, IDbColumn dbColumn) {
                return new DbColumnExpression((DbTableReference) visitedTableReference, columnReplacementMap.getOrDefault(dbColumn, dbColumn));
            }

            @Override
            protected TableSource visitDbTableReference(IDbTable dbTable) {
                return new DbTableReference(tableReplacementMap.containsKey(dbTable) ? tableReplacementMap.get(dbTable) : dbTable);
            }
        });

        // Because members share one list, a list may be visited more than once, which is harmless:
        // the mapping sends a source table to its merged table and leaves other tables as they
        // are.
        tableGroups.values().forEach(group -> group.replaceAll(dbTable -> tableReplacementMap.getOrDefault(dbTable, dbTable)));
        for (DbPosition position: DbPosition.values()) {
            // Looping over the replacement keys rather than over tableGroups avoids changing the
            // table while it is being iterated; each old row key is moved to the merged table with
            // the same list.
            for (IDbTable dbTable: tableReplacementMap.keySet()) {
                if (tableGroups.contains(position, dbTable)) {
                    List<DbTable> group = tableGroups.get(position, dbTable);
                    tableGroups.remove(position, dbTable);
                    tableGroups.put(position, tableReplacementMap.get(dbTable), group);
                }
            }
        }
    }

    @Override
    public void remove(IDbTransfer dbTransfer) {
        Preconditions.checkNotNull(dbTransfer, "dbTransfer must not be null");

        // Matches by identity across all transfers and throws when the transfer does not belong to
        // this space.
        DbTransfer transfer = transfers.values().stream()
                .filter(tr -> tr == dbTransfer)
                .findAny()
                .orElseThrow(() -> new MigrationBuilderException(IMessagesList.Messages.db_space_has_no_db_transfer(dbTransfer)));

        transfers.remove(transfer.getTargetTable(), transfer);
    }

    /**
     * Passes the processor over every SQL-bearing value in a fixed order (column definitions of
     * each projection, then each transfer, then each control) and stores each result back, because
     * the visitor returns clones instead of editing in place.
     */
    @Override
    public void processSql(SpecialCloneSqlVisitor sqlProcessor) {
        Preconditions.checkNotNull(sqlProcessor, "sqlProcessor must not be null");

        for (DbTable dbTable : tables) {
            for (IDbColumn dbColumn : dbTable.getColumns()) {
                for (IDbColumnProjection projection : dbColumn.getProjections()) {
                    projection.setColumnDefinition((ColumnDefinition) sqlProcessor.visit(projection.getColumnDefinition()));
                }
            }
        }

        for (DbTransfer dbTransfer : transfers.values()) {
            dbTransfer.setRowSource(new CloneSqlSourceVisitor(sqlProcessor).visit(dbTransfer.getRowSource()));
            // The update table reference, SQL row source and filter expression are visited only
            // when the transfer has them, since their getters are only meaningful in those states.
            if (dbTransfer.isIntraTable()) {
                dbTransfer.setUpdateTableReference((DbTableReference)sqlProcessor.visit(dbTransfer.getUpdateTableReference()));
            }
            if (dbTransfer.hasSqlRowSource()) {
                dbTransfer.setSqlRowSource(sqlProcessor.visit(dbTransfer.getSqlRowSource()));
            }
            if (dbTransfer.isFiltered()) {
                if (dbTransfer.hasFilterSqlExpression()) {
                    dbTransfer.setFilterExpression(sqlProcessor.visit(dbTransfer.getFilterExpression()));
                }
            }
            // Only columns computed by SQL expressions are rewritten; columns filled through a row
            // function carry no SQL to visit.
            for (IDbColumn dbColumn : dbTransfer.getColumns()) {
                if (dbTransfer.hasSqlExpression(dbColumn)) {
                    dbTransfer.setColumnExpression(dbColumn, sqlProcessor.visit(dbTransfer.getColumnExpression(dbColumn)));
                }
            }

        }

        for (DbControl control: controls) {
            control.setControlSource(new CloneSqlSourceVisitor(sqlProcessor).visit(control.getControlSource()));
        }
    }
}
