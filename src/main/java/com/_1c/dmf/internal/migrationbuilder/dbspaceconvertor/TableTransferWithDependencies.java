/*
 * Pairs one table transfer with the db tables whose transfers must run first, built only through
 * the static factory. Both values are stored as given, with no null check and no copy.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.migration.DataTransfer.TableTransfer;

import java.util.Set;

/**
 * A table transfer and the tables whose transfers must run before it.
 */
public class TableTransferWithDependencies {
    private final TableTransfer tableTransfer;
    /**
     * The caller's own set object is kept, so later changes to it show through getDependencies.
     */
    private final Set<IDbTable> dependencies;

    private TableTransferWithDependencies(TableTransfer tableTransfer, Set<IDbTable> dependencies) {
        this.tableTransfer = tableTransfer;
        this.dependencies = dependencies;
    }

    public static TableTransferWithDependencies tableTransferWithDependencies(TableTransfer tableTransfer,
            Set<IDbTable> dependencies) {
        return new TableTransferWithDependencies(tableTransfer, dependencies);
    }

    public TableTransfer getTableTransfer() {
        return tableTransfer;
    }

    public Set<IDbTable> getDependencies() {
        return dependencies;
    }
}
