/*
 * Represents a CASE expression as an optional input expression, an ordered list of WHEN branches
 * and an optional ELSE result, where each When holds one condition and its result. Both types are
 * immutable values whose equality covers every part. Two CASE trees built separately with the same
 * branches in the same order therefore compare equal and hash alike.
 */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * CASE [input] WHEN ... THEN ... [ELSE ...] END.
 */
public final class CaseSqlExpression extends SqlExpression {
    /**
     * Null gives the searched form, in which each WHEN carries its own condition; the caseWhen
     * factory always passes null here.
     */
    private final SqlExpression inputExpression;
    private final List<When> whens;
    /**
     * Null means there is no ELSE branch.
     */
    private final SqlExpression elseResultExpression;

    public CaseSqlExpression(@Nullable SqlExpression inputExpression, List<When> whens,
            @Nullable SqlExpression elseResultExpression) {
        Preconditions.checkNotNull(whens, "whens must not be null");
        this.inputExpression = inputExpression;
        // The copy fixes the branch order and detaches it from the caller's list; a null branch
        // makes ImmutableList.copyOf throw, while an empty list is accepted.
        this.whens = ImmutableList.copyOf(whens);
        this.elseResultExpression = elseResultExpression;
    }

    @Nullable
    public SqlExpression getInputExpression() {
        return inputExpression;
    }

    public List<When> getWhens() {
        return whens;
    }

    @Nullable
    public SqlExpression getElseResultExpression() {
        return elseResultExpression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CaseSqlExpression)) {
            return false;
        }
        CaseSqlExpression other = (CaseSqlExpression) o;
        // Objects.equals lets the nullable input and ELSE parts match when both are absent; the
        // list comparison is order-sensitive, so swapped branches are unequal.
        return Objects.equals(inputExpression, other.inputExpression) && whens.equals(other.whens)
                && Objects.equals(elseResultExpression, other.elseResultExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inputExpression, whens, elseResultExpression);
    }

    /**
     * WHEN condition THEN result.
     */
    public static final class When {
        private final SqlExpression booleanExpression;
        private final SqlExpression resultExpression;

        public When(SqlExpression booleanExpression, SqlExpression resultExpression) {
            Preconditions.checkNotNull(booleanExpression, "booleanExpression must not be null");
            Preconditions.checkNotNull(resultExpression, "resultExpression must not be null");
            this.booleanExpression = booleanExpression;
            this.resultExpression = resultExpression;
        }

        public SqlExpression getBooleanExpression() {
            return booleanExpression;
        }

        public SqlExpression getResultExpression() {
            return resultExpression;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof When)) {
                return false;
            }
            When other = (When) o;
            // A branch equals another only when both its condition and its result match.
            return booleanExpression.equals(other.booleanExpression)
                    && resultExpression.equals(other.resultExpression);
        }

        @Override
        public int hashCode() {
            return Objects.hash(booleanExpression, resultExpression);
        }
    }
}
