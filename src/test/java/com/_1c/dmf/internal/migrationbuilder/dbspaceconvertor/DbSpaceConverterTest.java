/*
 * Builds small db spaces by hand with DbObjectFactory, placing tables and columns at SOURCE or
 * TARGET and linking them by projections or transfers. It then runs DbSpaceConverter and checks
 * the renames or transfers of the resulting model, or its rejection. The fields are fresh for each
 * test, so every test works on its own empty space s, with nullable int columns of definition d.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.*;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.specialsql.*;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.migration.*;
import com._1c.dmf.model.migration.DataTransfer.*;
import com._1c.dmf.sql.operators.ColumnDefinition;
import org.junit.Test;
import java.util.*;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.*;
import static com._1c.dmf.model.migration.Commit.RenameOperation.renameColumn;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.SqlType.type;
import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.*;

/** DbSpaceConverter on small db spaces. */
public class DbSpaceConverterTest {
    DbObjectFactory f = new DbObjectFactory();
    ColumnDefinition d = new ColumnDefinition(type("int"), true, null, null, false);
    IDbSpace s = f.createDbSpace();
    @Test
    public void swappedColumnsRenameViaTemporaryName() {
        IDbTable t = table(SOURCE, "t");
        t.addProjection(TARGET, f.createDbTable(name("t"), false));
        // Columns a and b of t swap names in TARGET. A direct rename would collide, so one column
        // passes through a temporary name.
        col(t, SOURCE, "a").addProjection(TARGET, f.createDbColumn(name("b"), d));
        col(t, SOURCE, "b").addProjection(TARGET, f.createDbColumn(name("a"), d));
        var r = convert().getCommit().getRenames();
        // The temporary name is generated, so it is read from the first rename. The expected order
        // is b to tmp, a to b, then tmp to a.
        var tmp = r.get(0).getNewName();
        assertEquals(List.of(renameColumn(name("t"), name("b"), tmp), renameColumn(name("t"), name("a"), name("b")),
                renameColumn(name("t"), tmp, name("a"))), r);
    }
    @Test
    public void columnWithoutSqlNeedsServerProcessing() {
        IDbTable src = table(SOURCE, "s"), u = table(TARGET, "u");
        IDbColumn z = col(u, TARGET, "z");
        // One transfer fills z from column x through an SQL expression.
        fill(u, z, src, col(src, SOURCE, "x"));
        // This transfer has only a row function for z and no SQL form, so it needs processing
        // outside the database.
        fill(u, z, src, null);
        // Compared as a set of classes, so the order of the two transfers is not checked.
        assertEquals(Set.of(InDatabaseTransfer.class, TransferWithServerProcessing.class),
                convert().getDataTransfer().getTransfers().stream().map(Object::getClass).collect(toSet()));
    }
    @Test(expected = MigrationBuilderException.class)
    public void unfilledNotNullColumnIsRejected() {
        IDbTable u = table(TARGET, "u");
        // n is non-null and no transfer fills it, so conversion must fail.
        u.addColumn(TARGET, f.createDbColumn(name("n"), d.withNullable(false)));
        s.addTransfer(u).addColumn(col(u, TARGET, "z"), row -> null);
        convert();
    }
    MigrationModel convert() {
        // Converts with an empty set as the second argument and returns the result model.
        return new DbSpaceConverter(new DbSpaceValidator(), new NamesMapFactory())
                .convertToMigrationModel(s, Set.of()).getResult();
    }
    IDbTable table(DbPosition p, String n) {
        return s.addTable(p, f.createDbTable(name(n), false), null, null);
    }
    IDbColumn col(IDbTable t, DbPosition p, String n) {
        return t.addColumn(p, f.createDbColumn(name(n), d));
    }
    /**
     * Adds a transfer into to that reads from a reference to from. Column c gets a row function
     * returning null, plus an SQL expression only when v is given.
     */
    void fill(IDbTable to, IDbColumn c, IDbTable from, IDbColumn v) {
        var tr = s.addTransfer(to);
        var r = new DbTableReference(from);
        tr.setSqlRowSource(r);
        tr.addColumn(c, row -> null);
        if (v != null) {
            tr.setColumnExpression(c, new DbColumnExpression(r, v));
        }
    }
}
