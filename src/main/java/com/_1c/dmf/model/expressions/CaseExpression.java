package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * The result of the first branch whose condition holds, else the else expression.
 */
public final class CaseExpression extends Expression {
    private final List<When> whens;
    private final Expression elseExpression;

    public CaseExpression(List<When> whens, Expression elseExpression) {
        this.whens = ImmutableList.copyOf(Preconditions.checkNotNull(whens, "whens must not be null"));
        this.elseExpression = Preconditions.checkNotNull(elseExpression, "elseExpression must not be null");
    }

    public List<When> getWhens() {
        return whens;
    }

    public Expression getElseExpression() {
        return elseExpression;
    }

    @Override
    public DataTypeList getTypes() {
        return elseExpression.getTypes();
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
