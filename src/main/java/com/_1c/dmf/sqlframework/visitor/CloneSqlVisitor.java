/*
 * Makes a deep copy of a select tree or column definition, rebuilding every expression and table
 * source while sharing constants and types with the input. Table sources go through one identity
 * map held by the visitor: the first meeting clones a source, and later meetings return that
 * clone. A column expression and the FROM or join that name the same source object therefore end
 * up pointing at one new object. The map lives as long as the visitor, so trees cloned by one
 * visitor share the clones of sources they share.
 */
package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlNode;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.AndSqlExpression;
import com._1c.dmf.sql.expressions.CaseSqlExpression;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.EqSqlExpression;
import com._1c.dmf.sql.expressions.InSqlExpression;
import com._1c.dmf.sql.expressions.NotSqlExpression;
import com._1c.dmf.sql.expressions.OrSqlExpression;
import com._1c.dmf.sql.operators.AliasedTableSource;
import com._1c.dmf.sql.operators.Assignment;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.JoinedTable;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.TableReference;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Copies an SQL tree. One visitor clones each table source once, by identity, and every column expression that
 * referred to a table source refers to its one clone.
 */
public class CloneSqlVisitor {
    /**
     * Identity keys keep two equal but distinct sources apart, each with its own clone.
     */
    private final Map<TableSource, TableSource> clonedTableSources = Maps.newIdentityHashMap();

    @Nullable
    public SqlNode visit(@Nullable SqlNode node) {
        // Types and null are returned as they are, so copies share type objects with the input.
        if (node == null || node instanceof SqlType) {
            return node;
        }
        if (node instanceof SqlExpression) {
            return visit((SqlExpression) node);
        }
        if (node instanceof TableSource) {
            return visit((TableSource) node);
        }
        if (node instanceof SelectOperator) {
            SelectOperator select = (SelectOperator) node;
            // Column expressions are cloned before FROM, so a source first met in a column is
            // cloned there and FROM reuses that clone.
            return new SelectOperator(
                    select.getColumns().stream()
                            .map(column -> new Assignment(column.getName(), visit(column.getExpression())))
                            .collect(Collectors.toList()),
                    visit(select.getFrom()),
                    visit(select.getWhere()),
                    select.getLimit());
        }
        if (node instanceof ColumnDefinition) {
            ColumnDefinition definition = (ColumnDefinition) node;
            // The type and both flags carry over; only the two expressions are cloned.
            return new ColumnDefinition(definition.getSqlType(), definition.isNullable(),
                    visit(definition.getDefaultExpression()), visit(definition.getComputedExpression()),
                    definition.isPrimaryKey());
        }
        throw new IllegalArgumentException("Unknown SQL node " + node.getClass());
    }

    @Nullable
    public SqlExpression visit(@Nullable SqlExpression expression) {
        // Constants are shared with the input, not copied.
        if (expression == null || expression instanceof ConstantSqlExpression) {
            return expression;
        }
        if (expression instanceof ColumnSqlExpression) {
            ColumnSqlExpression column = (ColumnSqlExpression) expression;
            // The cast needs the clone of a column's source to be an AliasedTableSource; an
            // override of cloneTableSource must keep that, or this throws ClassCastException. A
            // null source stays null.
            return new ColumnSqlExpression((AliasedTableSource) visit(column.getTableSource()), column.getName());
        }
        if (expression instanceof EqSqlExpression) {
            EqSqlExpression eq = (EqSqlExpression) expression;
            return new EqSqlExpression(visit(eq.getLeft()), visit(eq.getRight()));
        }
        if (expression instanceof AndSqlExpression) {
            AndSqlExpression and = (AndSqlExpression) expression;
            return new AndSqlExpression(visit(and.getLeft()), visit(and.getRight()));
        }
        if (expression instanceof OrSqlExpression) {
            OrSqlExpression or = (OrSqlExpression) expression;
            return new OrSqlExpression(visit(or.getLeft()), visit(or.getRight()));
        }
        if (expression instanceof NotSqlExpression) {
            return new NotSqlExpression(visit(((NotSqlExpression) expression).getExpression()));
        }
        if (expression instanceof InSqlExpression) {
            InSqlExpression in = (InSqlExpression) expression;
            return new InSqlExpression(visit(in.getExpression()),
                    in.getValues().stream().map(this::visit).collect(ImmutableSet.toImmutableSet()));
        }
        if (expression instanceof CaseSqlExpression) {
            CaseSqlExpression caseExpression = (CaseSqlExpression) expression;
            return new CaseSqlExpression(visit(caseExpression.getInputExpression()),
                    caseExpression.getWhens().stream()
                            .map(when -> new CaseSqlExpression.When(visit(when.getBooleanExpression()),
                                    visit(when.getResultExpression())))
                            .collect(Collectors.toList()),
                    visit(caseExpression.getElseResultExpression()));
        }
        throw new IllegalArgumentException("Unknown SQL expression " + expression.getClass());
    }

    @Nullable
    public TableSource visit(@Nullable TableSource tableSource) {
        if (tableSource == null) {
            return null;
        }
        // Uses get and then put rather than computeIfAbsent because cloning a join visits its
        // children through this method. Those calls store entries while the join's clone is still
        // being built, and the join's own entry is stored only afterwards.
        TableSource clone = clonedTableSources.get(tableSource);
        if (clone == null) {
            clone = cloneTableSource(tableSource);
            clonedTableSources.put(tableSource, clone);
        }
        return clone;
    }

    /**
     * Clones a table source that this visitor has not met yet.
     */
    protected TableSource cloneTableSource(TableSource tableSource) {
        if (tableSource instanceof TableReference) {
            // A fresh reference to the same table name, so the clone is a distinct object that
            // identity-keyed maps treat apart from the original.
            return new TableReference(((TableReference) tableSource).getTableName());
        }
        if (tableSource instanceof JoinedTable) {
            JoinedTable joinedTable = (JoinedTable) tableSource;
            // Children go through visit, so a side that is also referenced elsewhere gets the same
            // clone; the join type is kept.
            return new JoinedTable(joinedTable.getJoinType(), visit(joinedTable.getLeftSource()),
                    visit(joinedTable.getRightSource()), visit(joinedTable.getJoinCondition()));
        }
        // Any other source kind is rejected; subclasses add kinds by overriding this method.
        throw new IllegalArgumentException("Unknown table source " + tableSource.getClass());
    }
}
