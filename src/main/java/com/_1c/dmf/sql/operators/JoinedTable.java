/*
 * Combines two table sources with an inner or left join on a condition. JoinedTable is itself a
 * table source, so joins can nest on either side to combine three or more sources.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com.google.common.base.Preconditions;

/**
 * Two table sources joined on a condition.
 */
public class JoinedTable extends TableSource {
    private final JoinType joinType;
    private final TableSource leftSource;
    private final TableSource rightSource;
    private final SqlExpression joinCondition;

    public JoinedTable(JoinType joinType, TableSource leftSource, TableSource rightSource,
            SqlExpression joinCondition) {
        Preconditions.checkNotNull(joinType, "joinType must not be null");
        Preconditions.checkNotNull(leftSource, "leftSource must not be null");
        Preconditions.checkNotNull(rightSource, "rightSource must not be null");
        // All four parts are required, so every join built here carries an explicit condition.
        Preconditions.checkNotNull(joinCondition, "joinCondition must not be null");
        this.joinType = joinType;
        this.leftSource = leftSource;
        this.rightSource = rightSource;
        this.joinCondition = joinCondition;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public TableSource getLeftSource() {
        return leftSource;
    }

    public TableSource getRightSource() {
        return rightSource;
    }

    public SqlExpression getJoinCondition() {
        return joinCondition;
    }

    /**
     * Kinds of join.
     */
    public enum JoinType {
        INNER,
        /**
         * LEFT keeps every row of the left source even when no right row matches the condition;
         * INNER keeps only the matching pairs.
         */
        LEFT
    }
}
