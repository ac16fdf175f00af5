/*
 * Holds one DbObjectFactory and one db space made by it, and offers shortcuts that add tables,
 * columns, temporary columns and transfers to that space. Tests use the public factory and space
 * fields directly to create extra objects and to run an optimizer over the space.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;

import static com._1c.dmf.sql.SqlIdentifier.name;

/**
 * A small db space made by hand for optimizer tests.
 */
public class TestSpace {
    public final IDbObjectFactory factory = new DbObjectFactory();
    public final IDbSpace space = factory.createDbSpace();

    public static ColumnDefinition def(SqlType type) {
        // Builds a nullable definition (second argument) that is not a primary key (last
        // argument), with the third and fourth arguments left null.
        return new ColumnDefinition(type, true, null, null, false);
    }

    public IDbTable table(DbPosition position, String name) {
        return space.addTable(position, factory.createDbTable(name(name), false), null, null);
    }

    public IDbColumn column(IDbTable table, DbPosition position, String name, ColumnDefinition definition) {
        return table.addColumn(position, factory.createDbColumn(name(name), definition));
    }

    public IDbColumn temporaryColumn(IDbTable table, String name) {
        return table.addTemporaryColumn(factory.createDbColumn(name(name), def(SqlType.type("int"))));
    }

    /**
     * A transfer into the table from the reference, filling each column with its expression.
     */
    public IDbTransfer transfer(IDbTable target, DbTableReference from, Object... columnsAndExpressions) {
        IDbTransfer transfer = space.addTransfer(target);
        transfer.setSqlRowSource(from);
        // The arguments alternate column and expression; an odd count runs i + 1 past the end of
        // the array, and a wrong order fails one of the casts.
        for (int i = 0; i < columnsAndExpressions.length; i += 2) {
            IDbColumn column = (IDbColumn) columnsAndExpressions[i];
            // Each column's row function always returns null; the optimizer tests look only at the
            // SQL expression set on the next line.
            transfer.addColumn(column, row -> null);
            transfer.setColumnExpression(column, (SqlExpression) columnsAndExpressions[i + 1]);
        }
        return transfer;
    }

    public static DbColumnExpression read(DbTableReference reference, IDbColumn column) {
        return new DbColumnExpression(reference, column);
    }
}
