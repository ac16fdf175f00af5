/*
 * Turns a select tree into one SQL string by recursion: the select renders its columns, then FROM,
 * WHERE and LIMIT, and each table source and expression renders its children. Table sources get
 * generated aliases that stay tied to the object for the renderer's life. A column expression and
 * the FROM clause therefore name the same source alike, and one renderer reused across selects
 * keeps counting. Identifiers are double-quoted, and constants are written as literals.
 */
package com._1c.dmf.sqlframework.postgresql;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.AndSqlExpression;
import com._1c.dmf.sql.expressions.CaseSqlExpression;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.EqSqlExpression;
import com._1c.dmf.sql.expressions.InSqlExpression;
import com._1c.dmf.sql.expressions.NotSqlExpression;
import com._1c.dmf.sql.expressions.OrSqlExpression;
import com._1c.dmf.sql.operators.JoinedTable;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.TableReference;
import com.google.common.io.BaseEncoding;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Renders a {@link SelectOperator} to PostgreSQL text.
 */
class PostgresqlSqlRenderer {
    /**
     * Keyed by identity, so two distinct references to the same table name get separate aliases,
     * while one object always gets the same alias.
     */
    private final Map<TableSource, String> aliases = new IdentityHashMap<>();

    String render(SelectOperator select) {
        // Columns render before FROM, so a source named by a column gets its alias first: with a
        // column x of B and FROM A JOIN B, B becomes t1 and A becomes t2.
        String sql = "SELECT " + select.getColumns().stream()
                .map(column -> render(column.getExpression()) + " AS " + quote(column.getName()))
                .collect(Collectors.joining(", "))
                + " FROM " + render(select.getFrom());
        if (select.getWhere() != null) {
            sql += " WHERE " + render(select.getWhere());
        }
        return select.getLimit() == null ? sql : sql + " LIMIT " + select.getLimit();
    }

    private String render(TableSource source) {
        if (source instanceof TableReference table) {
            return quote(table.getTableName()) + " AS " + alias(table);
        }
        if (source instanceof JoinedTable join) {
            // Any join type other than INNER renders as LEFT JOIN.
            return render(join.getLeftSource())
                    + (join.getJoinType() == JoinedTable.JoinType.INNER ? " INNER JOIN " : " LEFT JOIN ")
                    + render(join.getRightSource()) + " ON " + render(join.getJoinCondition());
        }
        throw new IllegalArgumentException("Unknown table source " + source.getClass());
    }

    private String render(SqlExpression expression) {
        if (expression instanceof ColumnSqlExpression column) {
            String name = quote(column.getName());
            // A column with no table source stays unqualified.
            return column.getTableSource() == null ? name : alias(column.getTableSource()) + "." + name;
        }
        if (expression instanceof ConstantSqlExpression constant) {
            String literal = literal(constant.getValue());
            // The type's own text goes into the CAST, so PostgreSQL converts the literal.
            return constant.getType() == null ? literal : "CAST(" + literal + " AS " + constant.getType() + ")";
        }
        if (expression instanceof EqSqlExpression eq) {
            // Each comparison, AND, OR, NOT and IN form is wrapped in parentheses so nesting
            // survives without precedence rules: And(Or(a, b), c) gives ((a OR b) AND c).
            return "(" + render(eq.getLeft()) + " = " + render(eq.getRight()) + ")";
        }
        if (expression instanceof AndSqlExpression and) {
            return "(" + render(and.getLeft()) + " AND " + render(and.getRight()) + ")";
        }
        if (expression instanceof OrSqlExpression or) {
            return "(" + render(or.getLeft()) + " OR " + render(or.getRight()) + ")";
        }
        if (expression instanceof NotSqlExpression not) {
            return "(NOT " + render(not.getExpression()) + ")";
        }
        if (expression instanceof InSqlExpression in) {
            return "(" + render(in.getExpression()) + " IN ("
                    + in.getValues().stream().map(this::render).collect(Collectors.joining(", ")) + "))";
        }
        if (expression instanceof CaseSqlExpression caseExpression) {
            StringBuilder sql = new StringBuilder("CASE");
            // The optional input expression chooses between a simple and a searched CASE.
            if (caseExpression.getInputExpression() != null) {
                sql.append(' ').append(render(caseExpression.getInputExpression()));
            }
            for (CaseSqlExpression.When when : caseExpression.getWhens()) {
                sql.append(" WHEN ").append(render(when.getBooleanExpression()))
                        .append(" THEN ").append(render(when.getResultExpression()));
            }
            if (caseExpression.getElseResultExpression() != null) {
                sql.append(" ELSE ").append(render(caseExpression.getElseResultExpression()));
            }
            return sql.append(" END").toString();
        }
        // A null expression ends up here and reports null as its class.
        throw new IllegalArgumentException("Unknown SQL expression "
                + (expression == null ? null : expression.getClass()));
    }

    private String alias(TableSource source) {
        // The size is read before the new entry is stored, so the first source gets t1 and the
        // second gets t2.
        return aliases.computeIfAbsent(source, key -> "t" + (aliases.size() + 1));
    }

    private static String quote(SqlIdentifier name) {
        // Embedded double quotes are doubled, so the name a"b becomes "a""b".
        return "\"" + name.toString().replace("\"", "\"\"") + "\"";
    }

    /**
     * Numbers use toString and booleans become TRUE or FALSE. Byte arrays become a lowercase hex
     * bytea literal, such as '\x0aff' for bytes 0x0A and 0xFF. Anything else is its string in
     * single quotes with quotes doubled, so O'Neil becomes 'O''Neil'.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "TRUE" : "FALSE";
        }
        if (value instanceof byte[]) {
            return "'\\x" + BaseEncoding.base16().lowerCase().encode((byte[]) value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
