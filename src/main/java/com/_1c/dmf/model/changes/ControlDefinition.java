/*
 * Describes one control: its static info (code and reported columns), the row source it reads, the
 * condition that selects the reported rows, and a critical flag. All references are required at
 * construction, and the class only holds them.
 */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com.google.common.base.Preconditions;

/**
 * A check that reports the rows where the condition holds.
 */
public final class ControlDefinition {
    private final boolean critical;
    private final ControlStaticInfo staticInfo;
    private final RowSourceWithColumns rows;
    private final Expression condition;

    public ControlDefinition(boolean critical, ControlStaticInfo staticInfo, RowSourceWithColumns rows,
            Expression condition) {
        // The flag is stored as given; its effect depends on whoever reads isCritical.
        this.critical = critical;
        this.staticInfo = Preconditions.checkNotNull(staticInfo, "staticInfo must not be null");
        this.rows = Preconditions.checkNotNull(rows, "rows must not be null");
        // The condition is any Expression; nothing here checks that its type is boolean.
        this.condition = Preconditions.checkNotNull(condition, "condition must not be null");
    }

    public boolean isCritical() {
        return critical;
    }

    public ControlStaticInfo getStaticInfo() {
        return staticInfo;
    }

    public RowSourceWithColumns getRows() {
        return rows;
    }

    public Expression getCondition() {
        return condition;
    }
}
