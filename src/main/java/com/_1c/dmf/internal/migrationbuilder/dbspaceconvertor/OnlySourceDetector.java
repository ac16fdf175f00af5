package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;

/**
 * True when every db table and db column of the SQL is present in source.
 */
public class OnlySourceDetector extends SpecialSqlAggregator<Boolean> {

    public OnlySourceDetector() {
        super(true, (a, b) -> a && b);
    }

    @Override
    protected Boolean visitDbTableReference(IDbTable dbTable) {
        return dbTable.presentInSource();
    }

    @Override
    protected Boolean visitDbColumnExpression(Boolean visitedTableReference, IDbColumn dbColumn) {
        return dbColumn.presentInSource();
    }
}
