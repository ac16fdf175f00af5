/*
 * Models a case expression as ordered condition/result branches plus a mandatory else expression,
 * all non-null. Its type list merges the type lists of every branch result and of the else
 * expression. Equality is by value over the branches in order and the else expression, and When
 * gives the same value equality for each branch.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.EnumSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

/**
 * The result of the first branch whose condition holds, else the else expression.
 */
public final class CaseExpression extends Expression {
    private final List<When> whens;
    private final Expression elseExpression;

    public CaseExpression(List<When> whens, Expression elseExpression) {
        // Guava's copyOf rejects null elements and keeps later changes to the caller's list out of
        // this expression; an empty list leaves only the else expression.
        this.whens = ImmutableList.copyOf(Preconditions.checkNotNull(whens, "whens must not be null"));
        this.elseExpression = Preconditions.checkNotNull(elseExpression, "elseExpression must not be null");
    }

    public List<When> getWhens() {
        return whens;
    }

    public Expression getElseExpression() {
        return elseExpression;
    }

    /**
     * The union of the branches' result types: their kinds, referenced entities and largest qualifiers (of a
     * numeric: integer digits and scale each)
     */
    @Override
    public DataTypeList getTypes() {
        // Conditions are left out: only branch results and the else expression contribute types.
        List<DataTypeList> types = Stream.concat(whens.stream().map(When::getResult), Stream.of(elseExpression))
                .map(Expression::getTypes).toList();
        Set<DataTypeKind> kinds = EnumSet.noneOf(DataTypeKind.class);
        types.forEach(t -> kinds.addAll(t.getKinds()));
        // Scale is computed once because it is both the result scale and is added to the largest
        // integer-digit count. For example, NUMERIC(10,2) and NUMERIC(5,4) give 8 integer digits
        // and scale 4, so precision 12 and scale 4.
        int scale = largest(types, DataTypeKind.NUMERIC, DataTypeList::getNumericScale);
        return new DataTypeList(kinds, largest(types, DataTypeKind.STRING, DataTypeList::getStringLength),
                largest(types, DataTypeKind.NUMERIC, t -> t.getNumericPrecision() - t.getNumericScale()) + scale,
                scale,
                largest(types, DataTypeKind.BINARY, DataTypeList::getBinaryLength),
                types.stream().flatMap(t -> t.getRefEntities().stream()).distinct().toList());
    }

    /** The largest qualifier of the lists holding the kind; an unlimited (0) string or binary length is largest */
    private static int largest(List<DataTypeList> types, DataTypeKind kind, ToIntFunction<DataTypeList> qualifier) {
        // Only lists holding the kind count. With none, the statistics are empty (min
        // Integer.MAX_VALUE, max Integer.MIN_VALUE), and taking the max with 0 yields 0.
        IntSummaryStatistics values = types.stream().filter(t -> t.getKinds().contains(kind)).mapToInt(qualifier)
                .summaryStatistics();
        // For string and binary, a 0 in any list wins, so lengths 10 and 0 give 0 while 10 and 25
        // give 25; numeric qualifiers never take that path.
        return kind != DataTypeKind.NUMERIC && values.getMin() == 0 ? 0 : Math.max(values.getMax(), 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CaseExpression other
                && Objects.equals(whens, other.whens) && Objects.equals(elseExpression, other.elseExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(whens, elseExpression);
    }

    /**
     * A branch of a case expression.
     */
    public static final class When {
        private final Expression condition;
        private final Expression result;

        public When(Expression condition, Expression result) {
            this.condition = Preconditions.checkNotNull(condition, "condition must not be null");
            this.result = Preconditions.checkNotNull(result, "result must not be null");
        }

        public Expression getCondition() {
            return condition;
        }

        public Expression getResult() {
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof When other
                    && Objects.equals(condition, other.condition) && Objects.equals(result, other.result);
        }

        @Override
        public int hashCode() {
            return Objects.hash(condition, result);
        }
    }
}
