/*
 * Checks IDbTable.reorderColumns on a table built with TestSpace, where SOURCE and TARGET columns
 * share one column list.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.optimizers.TestSpace;
import com._1c.dmf.sql.SqlType;
import org.junit.Test;

import java.util.List;

import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.SOURCE;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.TARGET;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static org.junit.Assert.assertEquals;

public class DbTableTest {

    @Test
    public void reorderColumnsFollowsTheGivenOrderAndLeavesOtherPositionsInPlace() {
        TestSpace t = new TestSpace();
        IDbTable table = t.table(SOURCE, "_T");
        IDbColumn a = t.column(table, SOURCE, "a", TestSpace.def(SqlType.type("int")));
        IDbColumn targetOnly = t.column(table, TARGET, "n", TestSpace.def(SqlType.type("int")));
        IDbColumn b = t.column(table, SOURCE, "b", TestSpace.def(SqlType.type("int")));
        IDbColumn c = t.column(table, SOURCE, "c", TestSpace.def(SqlType.type("int")));

        // Only SOURCE columns follow the given order c, a, b. They refill the slots 0, 2 and 3
        // that SOURCE columns held, so the TARGET-only n stays at index 1, giving [c, n, a, b].
        table.reorderColumns(SOURCE, List.of(name("c"), name("a"), name("b")));
        assertEquals(List.of(c, targetOnly, a, b), table.getColumns());
    }
}
