/*
 * Rewrites special SQL into plain SQL while cloning it. Each db table reference becomes a table
 * reference on the table's before-commit name from namesMap, and each db column expression becomes
 * a column expression on the column's before-commit name. Every db table met along the way is
 * recorded, and the record keeps growing across all visits made by one instance.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.operators.AliasedTableSource;
import com._1c.dmf.sql.operators.TableReference;
import com.google.common.collect.Sets;

import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Replaces db table references and db column expressions with plain SQL on the names before commit, and collects
 * the db tables it meets.
 */
public class TerminateSqlVisitor extends SpecialCloneSqlVisitor {
    private final NamesMap namesMap;
    /**
     * Filled only as a side effect of visiting; a table met several times is held once, as in any
     * hash set.
     */
    private final Set<IDbTable> usedDbTables = Sets.newHashSet();

    public TerminateSqlVisitor(NamesMap namesMap) {
        checkNotNull(namesMap, "namesMap must not be null");
        this.namesMap = namesMap;
    }

    /**
     * Returns the live set itself, so it reflects every visit made so far by this instance.
     */
    public Set<IDbTable> getUsedDbTables() {
        return usedDbTables;
    }

    @Override
    protected TableSource visitDbTableReference(IDbTable dbTable) {
        usedDbTables.add(dbTable);
        return new TableReference(namesMap.beforeCommit(dbTable));
    }

    @Override
    protected SqlExpression visitDbColumnExpression(TableSource visitedTableReference, IDbColumn dbColumn) {
        // The table source passed in is what was produced for the column's own table reference,
        // cast so the new column expression can point at it.
        return new ColumnSqlExpression((AliasedTableSource) visitedTableReference, namesMap.beforeCommit(dbColumn));
    }
}
