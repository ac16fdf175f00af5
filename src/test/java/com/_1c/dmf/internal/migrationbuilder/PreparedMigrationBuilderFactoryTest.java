/*
 * Builds the example migration with MigrationExample on two database types and checks how the
 * changed catalog _Goods is handled. On POSTGRESQL the catalog is copied into a new table
 * _Goods_NO and swapped in by renames. On MS_SQL_SERVER a new column is filled in place and then
 * renamed. Both tests share a check that _Clients gains a non-null column with a default and that
 * _Units is left alone. ORACLE_DATABASE must be refused.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.example.MigrationExample;
import com._1c.dmf.model.migration.Commit.RenameOperation;
import com._1c.dmf.model.migration.DataTransfer.InDatabaseTransfer;
import com._1c.dmf.model.migration.DataTransfer.IntraTableTransfer;
import com._1c.dmf.model.migration.DataTransfer.TableTransfer;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.model.migration.SchemaCreation.ChangedTable;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.TableReference;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com._1c.dmf.sql.SqlIdentifier.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PreparedMigrationBuilderFactoryTest {

    @Test
    public void copiesChangedCatalogOnPostgresql() throws Exception {
        MigrationModel model = MigrationExample.buildMigration(MigrationExample.preparePostgresql(),
                DatabaseType.POSTGRESQL);

        assertEquals(List.of("_Goods_NO"), model.getSchemaCreation().getNewTables().stream()
                .map(table -> table.getName().toString()).collect(Collectors.toList()));
        // The single transfer reads the old _Goods table and writes the new table.
        TableTransfer transfer = onlyTransfer(model);
        assertEquals(name("_Goods_NO"), transfer.getTargetTable());
        assertEquals(name("_Goods"), ((TableReference) ((InDatabaseTransfer) transfer).getSelect().getFrom()).getTableName());
        List<RenameOperation> renames = model.getCommit().getRenames();
        // The order matters: _Goods must move aside to _Goods_OO before _Goods_NO can take its
        // name. Only the first two renames are checked.
        assertEquals(List.of(RenameOperation.renameTable(name("_Goods"), name("_Goods_OO")),
                RenameOperation.renameTable(name("_Goods_NO"), name("_Goods"))), renames.subList(0, 2));
        // The set-aside table is dropped in the clear stage as an object with no parent table
        // name.
        assertTrue(model.getClear().getDeletedObjects().stream()
                .anyMatch(deleted -> deleted.getName().equals(name("_Goods_OO")) && deleted.getTableName() == null));
        assertClientsAlteredAndUnitsUntouched(model);
    }

    @Test
    public void altersChangedCatalogInPlaceOnMsSqlServer() {
        MigrationModel model = MigrationExample.buildMigration(MigrationExample.prepareMsSql(),
                DatabaseType.MS_SQL_SERVER);

        assertTrue(model.getSchemaCreation().getNewTables().isEmpty());
        // No new table is created here; the single transfer updates _Goods itself and writes
        // _Description_NO, which the commit then renames to _Description.
        IntraTableTransfer transfer = (IntraTableTransfer) onlyTransfer(model);
        assertEquals(name("_Goods"), transfer.getUpdateTable().getTableName());
        assertEquals(name("_Description_NO"), transfer.getColumns().get(0).getColumnName());
        assertTrue(model.getCommit().getRenames().contains(
                RenameOperation.renameColumn(name("_Goods"), name("_Description_NO"), name("_Description"))));
        assertClientsAlteredAndUnitsUntouched(model);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesUnsupportedDatabase() {
        // The prepared database is the same one the MS_SQL_SERVER test uses, so only the requested
        // type causes the IllegalArgumentException.
        MigrationExample.buildMigration(MigrationExample.prepareMsSql(), DatabaseType.ORACLE_DATABASE);
    }

    /**
     * Asserts that there is exactly one table transfer and returns it.
     */
    private static TableTransfer onlyTransfer(MigrationModel model) {
        List<TableTransfer> transfers = model.getDataTransfer().getTransfers();
        assertEquals(1, transfers.size());
        return transfers.get(0);
    }

    private static void assertClientsAlteredAndUnitsUntouched(MigrationModel model) {
        // orElseThrow fails the test with NoSuchElementException when _Clients is not among the
        // changed tables.
        ChangedTable clients = model.getSchemaCreation().getChangedTables().stream()
                .filter(table -> table.getName().equals(name("_Clients"))).findAny().orElseThrow();
        // Only the first new column is checked. It is non-null but has a default, so existing rows
        // get a value.
        Column active = clients.getNewColumns().get(0);
        assertEquals(name("_Active_NO"), active.getName());
        assertFalse(active.getDefinition().isNullable());
        assertTrue(active.getDefinition().hasDefault());

        SqlIdentifier units = name("_Units");
        assertTrue(model.getSchemaCreation().getChangedTables().stream().noneMatch(t -> t.getName().equals(units)));
        // units is the receiver of equals because parent and table names can be null for
        // table-level entries. _Units must appear in no rename and no deletion, either as a table
        // or as the owner of a column.
        assertTrue(model.getCommit().getRenames().stream()
                .noneMatch(r -> units.equals(r.getParentName()) || r.getOldName().equals(units)));
        assertTrue(model.getClear().getDeletedObjects().stream()
                .noneMatch(d -> units.equals(d.getTableName()) || d.getName().equals(units)));
    }
}
