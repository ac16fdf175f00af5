/*
 * Tests whether MergeOptimizer merges a source table and a target table of the same name under
 * PostgreSQL and MS SQL merging conditions. The merge helper builds a fresh space with both tables
 * named _T and one transfer between them. It then runs the optimizer and sums up the result as the
 * number of tables in the space and the number of columns on the target table. In the assertions,
 * "1 tables" means the two were merged and "2 tables" means they were kept apart.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers.merging;

import com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql.MsSqlMergingConditions;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql.MsSqlTypeOptimization;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.postgresql.PostgresqlMergingConditions;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.optimizers.TestSpace;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnDefinition;
import org.junit.Test;

import java.util.Map;
import java.util.TreeMap;

import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.SOURCE;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.TARGET;
import static com._1c.dmf.internal.migrationbuilder.optimizers.TestSpace.def;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.types.mssql.MsSqlTypes.datetime;
import static com._1c.dmf.sql.types.mssql.MsSqlTypes.datetime2;
import static com._1c.dmf.sql.types.mssql.MsSqlTypes.nvarchar;
import static com._1c.dmf.sql.types.mssql.MsSqlTypes.nvarcharMax;
import static org.junit.Assert.assertEquals;

public class MergeOptimizerTest {
    private static final ColumnDefinition INT = def(SqlType.type("int"));
    private final IMergingConditions msSql = new MsSqlMergingConditions(new MsSqlTypeOptimization());

    /**
     * Source-only and target-only tables _T; a target column "n=s" is filled from source column s, "n=" with a
     * constant, "n" from source column n. Returns the tables and columns left after merging.
     */
    private String merge(IMergingConditions conditions, ColumnDefinition[] source, ColumnDefinition[] target,
            String... targetColumns) {
        TestSpace t = new TestSpace();
        IDbTable sourceTable = t.table(SOURCE, "_T");
        DbTableReference reference = new DbTableReference(sourceTable);
        Map<String, IDbColumn> sourceColumns = new TreeMap<>();
        for (int i = 0; i < source.length; i++) {
            // Source columns are named c0, c1 and so on by position, and kept by name so that
            // target specs can refer to them.
            sourceColumns.put("c" + i, t.column(sourceTable, SOURCE, "c" + i, source[i]));
        }
        IDbTable targetTable = t.table(TARGET, "_T");
        IDbTransfer transfer = t.transfer(targetTable, reference);
        for (int i = 0; i < target.length; i++) {
            // Appending "=" and the spec again gives each spec a second part: "c0" becomes
            // "c0=c0", "d0=c0" becomes "d0=c0=d0=c0", and "n=" becomes "n==n=". Split with limit
            // -1 keeps the empty parts, so spec[0] is the target column name and spec[1] is the
            // source column, or empty for "n=".
            String[] spec = (targetColumns[i] + "=" + targetColumns[i]).split("=", -1);
            IDbColumn column = t.column(targetTable, TARGET, spec[0], target[i]);
            transfer.addColumn(column, row -> null);
            // An empty source part is filled with the constant 1; otherwise the column reads the
            // named source column.
            transfer.setColumnExpression(column, spec[1].isEmpty() ? SqlExpressions.constant(1)
                    : TestSpace.read(reference, sourceColumns.get(spec[1])));
        }
        new MergeOptimizer(conditions).optimize(t.space);
        // For example, a merged pair with two target columns gives "1 tables, 2 columns".
        return t.space.getTables().size() + " tables, " + targetTable.getColumns().size() + " columns";
    }

    private static ColumnDefinition[] defs(ColumnDefinition... definitions) {
        return definitions;
    }

    private static ColumnDefinition computed(String column) {
        // Same int type as INT, but with a computed expression that reads the named column with no
        // table.
        return new ColumnDefinition(INT.getSqlType(), true, null, new ColumnSqlExpression(null, name(column)), false);
    }

    @Test
    public void postgresqlMergesOnlyColumnsInTheSameOrder() {
        IMergingConditions postgresql = new PostgresqlMergingConditions();
        // The target columns read c0 and c1 in declaration order, so PostgreSQL merges the tables;
        // the swapped order in the second call keeps them apart.
        assertEquals("1 tables, 2 columns", merge(postgresql, defs(INT, INT), defs(INT, INT), "c0", "c1"));
        assertEquals("2 tables, 2 columns", merge(postgresql, defs(INT, INT), defs(INT, INT), "c1", "c0"));
    }

    @Test
    public void msSqlKeepsChangedUnlimitedLengthColumnsAndForgivesAcceptableTypeDifferences() {
        // Widening nvarchar(10) to nvarchar(20) still merges, and the target then reports 3
        // columns, one more than it declared.
        assertEquals("1 tables, 3 columns", merge(msSql, defs(INT, def(nvarchar(10))), defs(INT, def(nvarchar(20))),
                "c0", "c1"));
        // Changing to nvarchar(max) keeps the tables apart.
        assertEquals("2 tables, 2 columns", merge(msSql, defs(INT, def(nvarchar(10))), defs(INT, def(nvarcharMax())),
                "c0", "c1"));
        // datetime to datetime2(0) is accepted as no real difference, so the tables merge with
        // their 2 columns.
        assertEquals("1 tables, 2 columns", merge(msSql, defs(INT, def(datetime())), defs(INT, def(datetime2(0))),
                "c0", "c1"));
    }

    @Test
    public void msSqlMergesComputedColumnsOnlyWithoutRenames() {
        // Computed columns with the same expression and the same names merge.
        assertEquals("1 tables, 2 columns", merge(msSql, defs(INT, computed("c0")), defs(INT, computed("c0")),
                "c0", "c1"));
        // The target column d0 is filled from source c0 and computed from d0, and this rename
        // keeps the tables apart.
        assertEquals("2 tables, 2 columns", merge(msSql, defs(INT, computed("c0")), defs(INT, computed("d0")),
                "d0=c0", "c1"));
    }
}
