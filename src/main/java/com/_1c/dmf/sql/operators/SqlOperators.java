/*
 * Static factories for queries, views, joins, table columns and their parts. Each one forwards to
 * a constructor, so the null checks happen there. The from and where helpers return their argument
 * unchanged; they only make a call read like SQL, as in select(columns(...), from(t), where(c)).
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Factories of SQL operators and their parts.
 */
public final class SqlOperators {
    private SqlOperators() {
    }

    public static SelectOperator select(List<Assignment> columns, TableSource from) {
        // Both optional parts are null here, meaning no WHERE and no row limit; none of these
        // factories sets a limit, which SelectOperator.limit adds afterwards.
        return new SelectOperator(columns, from, null, null);
    }

    public static SelectOperator select(List<Assignment> columns, TableSource from, @Nullable SqlExpression where) {
        return new SelectOperator(columns, from, where, null);
    }

    public static List<Assignment> columns(Assignment... columns) {
        // The result is immutable, and a null among the arguments throws.
        return ImmutableList.copyOf(columns);
    }

    public static Assignment assign(String name, SqlExpression expression) {
        // The string form wraps the name with SqlIdentifier.name, which rejects null.
        return new Assignment(SqlIdentifier.name(name), expression);
    }

    public static Assignment assign(SqlIdentifier name, SqlExpression expression) {
        return new Assignment(name, expression);
    }

    /**
     * The FROM part of a SELECT.
     */
    public static TableSource from(TableSource tableSource) {
        return tableSource;
    }

    /**
     * The WHERE part of a SELECT; null means no WHERE.
     */
    @Nullable
    public static SqlExpression where(@Nullable SqlExpression condition) {
        return condition;
    }

    public static TableReference table(SqlIdentifier name) {
        return new TableReference(name);
    }

    public static Column column(SqlIdentifier name, ColumnDefinition definition) {
        return new Column(name, definition);
    }

    public static CreateViewOperator createView(String name, List<SqlIdentifier> columns, SelectOperator select) {
        return new CreateViewOperator(name, columns, select);
    }

    public static JoinedTable join(JoinedTable.JoinType joinType, TableSource left, TableSource right,
            SqlExpression condition) {
        return new JoinedTable(joinType, left, right, condition);
    }
}
