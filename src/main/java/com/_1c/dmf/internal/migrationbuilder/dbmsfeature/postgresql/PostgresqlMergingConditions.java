/*
 * Decides for PostgreSQL whether tables, columns and indexes can be merged. Column definitions
 * must be exactly equal, and indexes merge only through renaming. A table merges only when its
 * primary key can merge, every non-temporary transferred column is mergeable, and the source
 * columns line up with the target columns in the same order.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature.postgresql;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.MergingConditionUtils;

import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;

public class PostgresqlMergingConditions
    implements IMergingConditions
{

    @Override
    public boolean isCompatibleColumns(MergePair<IDbColumn> columnMergePair)
    {
        // No type optimization is applied here, so any difference in definition, including the
        // type, prevents merging.
        return MergingConditionUtils.columnCanBeMerged(columnMergePair,
            mp -> Objects.equals(mp.getFromSource(), mp.getFromTarget()));
    }

    @Override
    public boolean canIndexesBeMerged(MergePair<IDbIndex> indexMergePair,
        MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap)
    {
        return MergingConditionUtils.indexCanRename(indexMergePair, columnsMergingMap);
    }

    @Override
    public boolean canTablesBeMerged(TableMergePair tableMergePair)
    {
        if (!MergingConditionUtils.primaryKeyCanBeMerged(tableMergePair))
        {
            return false;
        }
        // Temporary transfer columns are exempt. Any other transferred column without a merge
        // partner rejects the table.
        if (tableMergePair.getDbTransfer()
            .getColumns()
            .stream()
            .filter(c -> !c.isTemporary())
            .anyMatch(c -> !tableMergePair.getColumnsMergingMap().canBeMerged(c)))
        {
            return false;
        }

        // Check that every source column is merged with the target column at the same position
        Iterator<IDbColumn> sourceColumnIterator = tableMergePair.getFromSource().getColumns().iterator();
        Iterator<IDbColumn> targetColumnIterator = tableMergePair.getFromTarget().getColumns().iterator();
        // Example: source (a, b) against target (x, y) passes only if a pairs with x and b with y.
        // A target with extra trailing columns still passes because the loop stops after the
        // source. A source longer than the target fails on hasNext.
        while (sourceColumnIterator.hasNext())
        {
            IDbColumn sourceColumn = sourceColumnIterator.next();
            IDbColumn mergedColumn = tableMergePair.getColumnsMergingMap().mergedWith(sourceColumn);
            if (mergedColumn == null)
            {
                return false;
            }
            if (!targetColumnIterator.hasNext() || !mergedColumn.equals(targetColumnIterator.next()))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public MergingMap<IDbTable, TableMergePair> prepareMergingMap(Stream<TableMergePair> tableMergePairs,
        IDbSpace dbSpace)
    {
        return tableMergePairs.collect(MergingMap.toMergingMap());
    }
}
