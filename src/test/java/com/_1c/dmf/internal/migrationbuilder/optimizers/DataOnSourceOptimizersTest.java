/*
 * Tests two optimizers that decide from the source rows, which they get by querying an in-memory
 * MsSqlServerStandIn. The fields build one space with table _S and int column _v on the source
 * side, table _T and int column _w on the target side, and one reference to _S that every
 * expression reads through. The constructor then loads the database. Each test adds transfers into
 * _T._w through the transfer helper, runs one optimizer over the whole space and checks what it
 * left on each transfer.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.stubs.mssql.MsSqlServerStandIn;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.SOURCE;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.TARGET;
import static com._1c.dmf.internal.migrationbuilder.optimizers.TestSpace.def;
import static com._1c.dmf.internal.migrationbuilder.optimizers.TestSpace.read;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.caseWhen;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com._1c.dmf.sql.expressions.SqlExpressions.eq;
import static com._1c.dmf.sql.expressions.SqlExpressions.in;
import static com._1c.dmf.sql.expressions.SqlExpressions.when;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Optimizers that query the source rows: a source table _S whose column _v holds 1 and 2.
 */
public class DataOnSourceOptimizersTest {
    private final TestSpace t = new TestSpace();
    private final IDbTable source = t.table(SOURCE, "_S");
    private final IDbColumn v = t.column(source, SOURCE, "_v", def(SqlType.type("int")));
    private final DbTableReference reference = new DbTableReference(source);
    private final IDbTable target = t.table(TARGET, "_T");
    private final IDbColumn w = t.column(target, TARGET, "_w", def(SqlType.type("int")));
    private final MsSqlServerStandIn database = new MsSqlServerStandIn();

    public DataOnSourceOptimizersTest() {
        // No column definitions are given because the stub evaluates conditions only against these
        // row maps, whose keys are column names.
        database.addTable(new CreateTableOperator(name("_S"), List.of()), List.of(Map.of("_v", 1), Map.of("_v", 2)));
    }

    private IDbTransfer transfer(SqlExpression expression) {
        return t.transfer(target, reference, w, expression);
    }

    @Test
    public void filterOnDataDropsOnlyFiltersThatEverySourceRowMeets() {
        IDbTransfer everyRow = transfer(read(reference, v));
        // Both transfers get a filter function and a matching SQL filter expression; the optimizer
        // tests the expression against the data.
        everyRow.setFilter(row -> true);
        // _v IN (1, 2) holds for both rows, so the filter excludes nothing and can be dropped.
        everyRow.setFilterExpression(in(read(reference, v), Set.of(constant(1), constant(2))));
        IDbTransfer someRows = transfer(read(reference, v));
        someRows.setFilter(row -> true);
        // _v = 1 holds for the first row but not the second, so this filter changes the result and
        // must stay.
        someRows.setFilterExpression(eq(read(reference, v), constant(1)));

        // The returned set names _T, the table whose transfer was changed.
        assertEquals(Set.of(target), new FilterOnDataOptimizer(database).optimize(t.space));
        assertFalse(everyRow.isFiltered());
        assertTrue(someRows.isFiltered());
    }

    @Test
    public void columnOnDataCollapsesOnlyCasesThatNoRowNeeds() {
        // The only WHEN tests _v = 3, which neither row (1, 2) meets, so every row takes the ELSE
        // branch and the CASE reduces to a plain read of _v.
        SqlExpression unneeded = caseWhen(List.of(when(eq(read(reference, v), constant(3)), constant(0))),
                read(reference, v));
        // The row with _v = 2 meets the first WHEN, so this CASE stays unchanged as a whole,
        // including the inner CASE under its second WHEN.
        SqlExpression needed = caseWhen(List.of(when(eq(read(reference, v), constant(2)), constant(0)),
                when(eq(read(reference, v), constant(3)), unneeded)), read(reference, v));
        IDbTransfer unneededCase = transfer(unneeded);
        IDbTransfer neededCase = transfer(needed);

        new ColumnOnDataOptimizer(database).optimize(t.space);
        assertEquals(read(reference, v), unneededCase.getColumnExpression(w));
        assertEquals(needed, neededCase.getColumnExpression(w));
    }
}
