/*
 * Folds a value over a tree of row sources and expressions. Leaves such as entity tables, columns
 * and constants yield the default value. Inner nodes visit their children left to right and fold
 * the results with the combiner. Row sources reach their expressions through join conditions and
 * computed columns, and expressions nest through CASE branches, the sides of an equality and the
 * operands of type tests. Recursive calls always go through the public visit methods, so a
 * subclass that overrides one changes how every nested node of that kind is handled.
 */
package com._1c.dmf.model.visitor;

import com._1c.dmf.model.expressions.CaseExpression;
import com._1c.dmf.model.expressions.ColumnExpression;
import com._1c.dmf.model.expressions.ConstantExpression;
import com._1c.dmf.model.expressions.EqualsExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.HasTypeKindExpression;
import com._1c.dmf.model.expressions.IsRefToExpression;
import com._1c.dmf.model.rowsources.EntityRowSource;
import com._1c.dmf.model.rowsources.LeftJoinRowSource;
import com._1c.dmf.model.rowsources.NamedRowSourceDefinition;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BinaryOperator;

/**
 * Walks row sources and expressions, combining the values of the children of each node.
 */
public class BaseExpressionAggregator<T> {
    /**
     * Returned for leaves but not folded into non-empty results: with Integer::sum and a default
     * of 1, an equality of two columns yields 2, not 3.
     */
    private final T defaultValue;
    private final BinaryOperator<T> combiner;

    /**
     * The default may be null, in which case the combiner must accept null arguments, since leaf
     * results are passed to it.
     */
    public BaseExpressionAggregator(@Nullable T defaultValue, BinaryOperator<T> combiner) {
        this.defaultValue = defaultValue;
        this.combiner = Preconditions.checkNotNull(combiner, "combiner must not be null");
    }

    public T visit(RowSource rowSource) {
        if (rowSource instanceof EntityRowSource) {
            return defaultValue;
        } else if (rowSource instanceof LeftJoinRowSource join) {
            // Java evaluates the three visits in the order left, right, condition, which fixes the
            // order in which the combiner sees them.
            return combine(Arrays.asList(visit(join.getLeft()), visit(join.getRight()), visit(join.getCondition())));
        } else if (rowSource instanceof RowSourceWithColumns withColumns) {
            List<T> values = new ArrayList<>();
            // The source comes first, then each column's expression in column order, looked up by
            // name.
            values.add(visit(withColumns.getSource()));
            for (String column : withColumns.getColumns()) {
                values.add(visit(withColumns.getColumnExpression(column)));
            }
            return combine(values);
        } else if (rowSource instanceof NamedRowSourceDefinition named) {
            // The name adds nothing; the result is that of the wrapped source.
            return visit(named.getRowSource());
        }
        // Any other RowSource subtype ends here, so a new subtype needs its own branch.
        throw new IllegalArgumentException("Unknown row source: " + rowSource);
    }

    public T visit(Expression expression) {
        if (expression instanceof ColumnExpression || expression instanceof ConstantExpression) {
            return defaultValue;
        } else if (expression instanceof CaseExpression caseExpression) {
            List<T> values = new ArrayList<>();
            // Each branch contributes its condition and then its result, and the else expression
            // comes last, so two branches give five values.
            for (CaseExpression.When when : caseExpression.getWhens()) {
                values.add(visit(when.getCondition()));
                values.add(visit(when.getResult()));
            }
            values.add(visit(caseExpression.getElseExpression()));
            return combine(values);
        } else if (expression instanceof EqualsExpression equals) {
            return combine(Arrays.asList(visit(equals.getLeft()), visit(equals.getRight())));
        } else if (expression instanceof HasTypeKindExpression hasTypeKind) {
            // Type tests add no value of their own; the result is that of their operand.
            return visit(hasTypeKind.getExpression());
        } else if (expression instanceof IsRefToExpression isRefTo) {
            return visit(isRefTo.getExpression());
        }
        throw new IllegalArgumentException("Unknown expression: " + expression);
    }

    private T combine(List<T> values) {
        if (values.isEmpty()) {
            return defaultValue;
        }
        // A left fold from the first value: for [a, b, c] the result is combiner(combiner(a, b),
        // c), so the combiner need not be commutative, but its argument order matters.
        T result = values.get(0);
        for (T value : values.subList(1, values.size())) {
            result = combiner.apply(result, value);
        }
        return result;
    }
}
