/*
 * Folds an SQL tree into one value: each visit overload dispatches on the node kind, visits the
 * children in a fixed order and joins their results left to right with the combiner. Leaves such
 * as table references, types and absent parts yield the default value. Subclasses add their own
 * values through the column and constant hooks or by overriding the public visits. For example,
 * with default 0, Integer::sum and a column hook returning 1, a select yields its number of column
 * references.
 */
package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlNode;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.BinarySqlExpression;
import com._1c.dmf.sql.expressions.CaseSqlExpression;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.InSqlExpression;
import com._1c.dmf.sql.expressions.NotSqlExpression;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.JoinedTable;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.TableReference;

import java.util.Iterator;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Walks an SQL tree and combines the values of its nodes: a composite's value is its children's values combined,
 * the default value where it has none.
 */
public class BaseSqlAggregator<T> {
    private final T defaultValue;
    private final BinaryOperator<T> combiner;

    /**
     * The default may be null, in which case the combiner must accept null arguments.
     */
    public BaseSqlAggregator(@Nullable T defaultValue, BinaryOperator<T> combiner) {
        this.defaultValue = defaultValue;
        this.combiner = combiner;
    }

    protected T getDefaultValue() {
        return defaultValue;
    }

    protected T combine(T first, T second) {
        return combiner.apply(first, second);
    }

    public T visit(@Nullable SqlNode node) {
        // A null node goes to the SqlType overload and so yields the default value.
        if (node == null || node instanceof SqlType) {
            return visit((SqlType) node);
        }
        if (node instanceof SqlExpression) {
            return visit((SqlExpression) node);
        }
        if (node instanceof TableSource) {
            return visit((TableSource) node);
        }
        if (node instanceof SelectOperator) {
            SelectOperator select = (SelectOperator) node;
            // The order is each column expression, then FROM, then WHERE; the limit adds nothing.
            return combineAll(Stream.concat(
                    select.getColumns().stream().map(column -> visit(column.getExpression())),
                    Stream.of(visit(select.getFrom()), visit(select.getWhere()))));
        }
        if (node instanceof ColumnDefinition) {
            ColumnDefinition definition = (ColumnDefinition) node;
            return combineAll(Stream.of(visit(definition.getSqlType()), visit(definition.getDefaultExpression()),
                    visit(definition.getComputedExpression())));
        }
        throw new IllegalArgumentException("Unknown SQL node " + node.getClass());
    }

    public T visit(@Nullable SqlExpression expression) {
        if (expression == null) {
            return defaultValue;
        }
        if (expression instanceof ConstantSqlExpression) {
            ConstantSqlExpression constant = (ConstantSqlExpression) expression;
            // The hook receives the type's value, but its result is returned as is and is not
            // combined with that value, unlike for columns.
            return visitConstantSqlExpression(visit(constant.getType()), constant.getValue());
        }
        if (expression instanceof ColumnSqlExpression) {
            ColumnSqlExpression column = (ColumnSqlExpression) expression;
            T visitedTable = visit(column.getTableSource());
            // The table source's value is combined with the hook's result, and the hook also
            // receives that value as input.
            return combine(visitedTable, visitColumnSqlExpression(visitedTable, column.getName()));
        }
        if (expression instanceof BinarySqlExpression) {
            BinarySqlExpression binary = (BinarySqlExpression) expression;
            return combine(visit(binary.getLeft()), visit(binary.getRight()));
        }
        if (expression instanceof NotSqlExpression) {
            // NOT adds nothing of its own and passes its operand's value through.
            return visit(((NotSqlExpression) expression).getExpression());
        }
        if (expression instanceof InSqlExpression) {
            InSqlExpression in = (InSqlExpression) expression;
            return combineAll(Stream.concat(Stream.of(visit(in.getExpression())),
                    in.getValues().stream().map(this::visit)));
        }
        if (expression instanceof CaseSqlExpression) {
            CaseSqlExpression caseExpression = (CaseSqlExpression) expression;
            // The order is the input expression, each WHEN's condition then its result, and then
            // the ELSE part; an absent input or ELSE contributes the default.
            return combineAll(Stream.concat(
                    Stream.concat(Stream.of(visit(caseExpression.getInputExpression())),
                            caseExpression.getWhens().stream().flatMap(when -> Stream.of(
                                    visit(when.getBooleanExpression()), visit(when.getResultExpression())))),
                    Stream.of(visit(caseExpression.getElseResultExpression()))));
        }
        throw new IllegalArgumentException("Unknown SQL expression " + expression.getClass());
    }

    public T visit(@Nullable TableSource tableSource) {
        // A table reference is a leaf with no value of its own; only joins reach their children.
        if (tableSource == null || tableSource instanceof TableReference) {
            return defaultValue;
        }
        if (tableSource instanceof JoinedTable) {
            JoinedTable joinedTable = (JoinedTable) tableSource;
            return combineAll(Stream.of(visit(joinedTable.getLeftSource()), visit(joinedTable.getRightSource()),
                    visit(joinedTable.getJoinCondition())));
        }
        throw new IllegalArgumentException("Unknown table source " + tableSource.getClass());
    }

    /**
     * Every type yields the default; subclasses override this to give types a value.
     */
    public T visit(@Nullable SqlType sqlType) {
        return defaultValue;
    }

    /**
     * With this default result, a column's value is its table source's value combined with the
     * default.
     */
    protected T visitColumnSqlExpression(T visitedTableReference, SqlIdentifier name) {
        return defaultValue;
    }

    protected T visitConstantSqlExpression(T visitedType, @Nullable Object value) {
        return defaultValue;
    }

    /**
     * An empty stream gives the default, and a single value is returned uncombined; [a, b, c]
     * gives combine(combine(a, b), c).
     */
    private T combineAll(Stream<T> values) {
        // a loop, not reduce: the values may be null
        Iterator<T> iterator = values.collect(Collectors.toList()).iterator();
        T result = iterator.hasNext() ? iterator.next() : defaultValue;
        while (iterator.hasNext()) {
            result = combine(result, iterator.next());
        }
        return result;
    }
}
