/*
 * Tests the optimizers that remove or replace temporary columns, simplify expressions over joined
 * rows and reject empty transfers. Table _S with int column x is the source side. _T is the target
 * table the tests give columns to, and _U holds column u. readInU adds a transfer that fills u by
 * reading one _T column, so a test can check which column that read points at after an optimizer
 * runs. Two tests expect the optimizer to throw MigrationBuilderException for layouts it refuses.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbTransfer;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.JoinedTable;
import org.junit.Test;

import java.util.List;

import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.SOURCE;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.TARGET;
import static com._1c.dmf.internal.migrationbuilder.optimizers.TestSpace.def;
import static com._1c.dmf.internal.migrationbuilder.optimizers.TestSpace.read;
import static com._1c.dmf.sql.expressions.SqlExpressions.eq;
import static com._1c.dmf.sql.operators.SqlOperators.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Optimizers of temporary columns and of the expressions that read them: table _U's column u reads table _T.
 */
public class TemporaryColumnsOptimizersTest {
    private final TestSpace t = new TestSpace();
    private final IDbTable source = t.table(SOURCE, "_S");
    private final IDbColumn x = t.column(source, SOURCE, "x", def(SqlType.type("int")));
    private final DbTableReference sourceReference = new DbTableReference(source);
    private final IDbTable table = t.table(TARGET, "_T");
    private final IDbTable reader = t.table(TARGET, "_U");
    private final IDbColumn u = t.column(reader, TARGET, "u", def(SqlType.type("int")));

    /**
     * Each call makes a fresh reference to _T, so the reading transfer shares no reference with
     * the transfer that fills _T.
     */
    private IDbTransfer readInU(IDbColumn column) {
        DbTableReference reference = new DbTableReference(table);
        return t.transfer(reader, reference, u, read(reference, column));
    }

    /**
     * The cast expects the optimizer to leave a plain column read; any other expression kind fails
     * the test with ClassCastException.
     */
    private static IDbColumn readColumn(IDbTransfer transfer, IDbColumn column) {
        return ((DbColumnExpression) transfer.getColumnExpression(column)).getDbColumn();
    }

    @Test
    public void temporaryColumnIsReplacedByTheColumnFilledWithTheSameExpression() {
        IDbColumn c = t.column(table, TARGET, "c", def(SqlType.type("int")));
        IDbColumn temporary = t.temporaryColumn(table, "tc");
        // One transfer fills c and the temporary column with the same expression, x from _S, so
        // the temporary column only duplicates c.
        t.transfer(table, sourceReference, c, read(sourceReference, x), temporary, read(sourceReference, x));
        IDbTransfer reading = readInU(temporary);

        new ReduceTemporaryColumnsOptimizer().optimize(t.space);
        // The read in _U now points at c, the column filled with the same expression.
        assertSame(c, readColumn(reading, u));
    }

    @Test
    public void onlyTemporaryColumnsThatNothingReadsAreRemoved() {
        IDbColumn read = t.temporaryColumn(table, "tc1");
        IDbColumn unread = t.temporaryColumn(table, "tc2");
        // Both temporary columns are filled by one transfer, but only tc1 is then read by _U.
        IDbTransfer filling = t.transfer(table, sourceReference, read, read(sourceReference, x), unread,
                read(sourceReference, x));
        readInU(read);

        new NotUsedTemporaryColumnsOptimizer().optimize(t.space);
        // tc2 is removed both from _T and from the transfer that filled it. List.copyOf turns the
        // transfer's columns into a list so that it can equal List.of(read).
        assertEquals(List.of(read), table.getColumns());
        assertEquals(List.of(read), List.copyOf(filling.getColumns()));
    }

    @Test
    public void temporaryColumnOfIntraTableTransferIsReplacedByItsExpression() {
        // A source projection with the target's name places _T on the source side as well, so a
        // transfer can read _T and write _T.
        table.addProjection(SOURCE, t.factory.createDbTable(table.onTarget().getName(), false));
        IDbColumn y = t.column(table, SOURCE, "y", def(SqlType.type("int")));
        // y's target projection is its own source column, so the same column exists in both
        // positions.
        y.addProjection(TARGET, y.onSource());
        IDbColumn temporary = t.temporaryColumn(table, "tc");
        DbTableReference self = new DbTableReference(table);
        DbTransfer update = (DbTransfer) t.transfer(table, self, temporary, read(self, y));
        // Marks the transfer as reading from and writing to _T itself, the layout this optimizer
        // reduces.
        update.setIntraTable(self);
        IDbTransfer reading = readInU(temporary);

        new ReduceTemporaryColumnsForIntraTableTransfersOptimizer().optimize(t.space);
        // The read of tc in _U is replaced by y, the column tc was computed from, and tc is
        // removed from _T, which leaves only y.
        assertSame(y, readColumn(reading, u));
        assertEquals(List.of(y), table.getColumns());
    }

    @Test(expected = MigrationBuilderException.class)
    public void temporaryColumnReadThroughAnotherTableIsRefused() {
        table.addProjection(SOURCE, t.factory.createDbTable(table.onTarget().getName(), false));
        IDbColumn temporary = t.temporaryColumn(table, "tc");
        DbTableReference self = new DbTableReference(table);
        ((DbTransfer) t.transfer(table, self, temporary, read(self, temporary))).setIntraTable(self);
        DbTableReference other = new DbTableReference(reader);
        // _U's transfer reads the temporary column of _T through a reference to _U, which the
        // optimizer refuses by throwing.
        t.transfer(reader, other, u, read(other, temporary));

        new ReduceTemporaryColumnsForIntraTableTransfersOptimizer().optimize(t.space);
    }

    @Test
    public void joinedColumnIsReadFromTheLeftTableItEquals() {
        IDbColumn c = t.column(table, TARGET, "c", def(SqlType.type("int")));
        DbTableReference left = new DbTableReference(reader);
        // The inner join matches rows on u = x, so every joined row has x equal to u, and the
        // optimizer can read u from the left table instead.
        JoinedTable joined = join(JoinedTable.JoinType.INNER, left, sourceReference, eq(read(left, u), read(sourceReference, x)));
        IDbTransfer transfer = t.transfer(table, sourceReference, c, read(sourceReference, x));
        transfer.setSqlRowSource(joined);
        IDbTransfer leftJoined = t.transfer(table, sourceReference, c, read(sourceReference, x));
        // With a LEFT join, rows of _U that have no match get null for x, so replacing x by u
        // would change them; the expression must stay a read of x.
        leftJoined.setSqlRowSource(join(JoinedTable.JoinType.LEFT, left, sourceReference, joined.getJoinCondition()));

        new SimplifyJoinedExpressionsOptimizer().optimize(t.space);
        assertEquals(read(left, u), transfer.getColumnExpression(c));
        assertEquals(read(sourceReference, x), leftJoined.getColumnExpression(c));
    }

    @Test(expected = MigrationBuilderException.class)
    public void transferWithoutColumnsIsRefused() {
        // The transfer has no columns, because the helper is passed no column and expression
        // pairs.
        t.transfer(table, sourceReference);
        new EmptyDbTransfersOptimizer().optimize(t.space);
    }
}
