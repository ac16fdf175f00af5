package com._1c.dmf.internal.migrationbuilder.dbspace;

import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialCloneSqlVisitor;
import com._1c.dmf.model.ControlStaticInfo;

import java.util.Collection;

/**
 * Holds the tables, columns, transfers, controls and table groups of one migration. In DbSpace,
 * tables passed back in are resolved to the objects this space created, so arguments must come
 * from the same space. A table belongs to at most one group per position, and a table without a
 * stored group is reported as a group of itself.
 */
public interface IDbSpace {

    /**
     * Get all the tables in db space
     */
    Collection<IDbTable> getTables();

    /**
     * Get database controls
     */
    Collection<IDbControl> getControls();

    /**
     * Get database transfers
     */
    Collection<IDbTransfer> getTransfers();

    /**
     * Get transfers belonging to the specified table
     */
    Collection<IDbTransfer> getTransfers(IDbTable dbTable);

    /**
     * Get tables belonging to the table group from the specified position containing the specified table
     */
    Collection<IDbTable> getTableGroup(DbPosition position, IDbTable dbTable);

    /**
     * Create a table at the specified position with base table projection, dataTableSpace and indexTableSpace
     */
    IDbTable addTable(DbPosition position, IDbTableProjection baseProjection, String dataTableSpace, String indexTableSpace);

    /**
     * Create a temporary table in Target position with base projection
     */
    IDbTable addTemporaryTable(IDbTableProjection baseProjection);

    /**
     * Create control
     */
    IDbControl addControl(boolean critical, ControlStaticInfo controlStaticInfo);

    /**
     * Create transfer with targetTable as a target table
     */
    IDbTransfer addTransfer(IDbTable targetTable);

    /**
     * Create table group from the specified tables
     */
    void addTableGroup(DbPosition position, Collection<IDbTable> tables);

    /**
     * Merge the database space from the specified mergingMap
     */
    void merge(MergingMap<IDbTable, TableMergePair> tablesMergingMap);

    /**
     * Remove a transfer from the DbSpace
     */
    void remove(IDbTransfer dbTransfer);

    /**
     * Process all the SQL expressions in the space
     */
    void processSql(SpecialCloneSqlVisitor sqlProcessor);


}
