/*
 * Decides for SQL Server whether a source table and a target table, their columns and their
 * indexes can be merged while a migration is built. Column compatibility compares whole column
 * definitions after the injected ITypeOptimization has had a chance to excuse a known type
 * pairing. Table merging chains several checks, and computed columns are checked by walking their
 * expressions with a SQL visitor to find the columns they reference. prepareMergingMap collects
 * the pairs unchanged.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndexProjection;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergePair;
import com._1c.dmf.internal.migrationbuilder.dbspace.MergingMap;
import com._1c.dmf.internal.migrationbuilder.dbspace.TableMergePair;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.ITypeOptimization;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.MergingConditionUtils;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.types.mssql.MsSqlTypes;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;

public class MsSqlMergingConditions
    implements IMergingConditions
{
    /**
     * A target column of one of these types blocks table merging when it has no merge partner but
     * the transfer still holds it. Both sides of the varbinaryMax/image and nvarcharMax/ntext
     * pairs that the type optimization accepts are listed here.
     */
    private static final ImmutableSet<SqlType> UNLIMITED_LENGTH_TYPES = ImmutableSet.of(MsSqlTypes.image(),
        MsSqlTypes.ntext(), MsSqlTypes.varbinaryMax(), MsSqlTypes.nvarcharMax());

    private final ITypeOptimization typeOptimization;

    @Inject
    public MsSqlMergingConditions(ITypeOptimization typeOptimization)
    {
        this.typeOptimization = typeOptimization;
    }

    @Override
    public boolean canTablesBeMerged(TableMergePair tableMergePair)
    {
        // All five checks must pass: computed columns on both sides keep their names and
        // referenced columns, at least one target column has a merge partner, unlimited-length
        // columns are handled, and the primary key can merge. The && chain runs left to right and
        // stops at the first false.
        return computedColumnsCanMigrate(tableMergePair.getFromSource(), tableMergePair.getColumnsMergingMap())
            && computedColumnsCanMigrate(tableMergePair.getFromTarget(), tableMergePair.getColumnsMergingMap())
            && tableMergePair.getFromTarget()
                .getColumns()
                .stream()
                .anyMatch(c -> tableMergePair.getColumnsMergingMap().canBeMerged(c))
            && unlimitedLengthColumnAllMergedOrNew(tableMergePair.getFromTarget(),
                tableMergePair.getColumnsMergingMap(),
                tableMergePair.getDbTransfer())
            && MergingConditionUtils.primaryKeyCanBeMerged(tableMergePair);
    }

    @Override
    public boolean isCompatibleColumns(MergePair<IDbColumn> columnMergePair)
    {
        // The shared checks run in MergingConditionUtils, and compareColumnDefinitions is supplied
        // as the engine-specific definition comparison.
        return MergingConditionUtils.columnCanBeMerged(columnMergePair, this::compareColumnDefinitions);
    }

    @Override
    public boolean canIndexesBeMerged(MergePair<IDbIndex> indexMergePair,
        MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap)
    {
        IDbIndexProjection source = indexMergePair.getFromSource().onSource();
        IDbIndexProjection target = indexMergePair.getFromTarget().onTarget();
        // Because && binds tighter than ||, an index pair merges when its projections pass and
        // both sides are clustered, or otherwise when indexCanRename allows it.
        return MergingConditionUtils.checkProjections(indexMergePair) && source.isClustered() && target.isClustered()
            || MergingConditionUtils.indexCanRename(indexMergePair, columnsMergingMap);
    }

    @Override
    public MergingMap<IDbTable, TableMergePair> prepareMergingMap(Stream<TableMergePair> tableMergePairs,
        IDbSpace dbSpace)
    {
        return tableMergePairs.collect(MergingMap.toMergingMap());
    }

    private boolean compareColumnDefinitions(MergePair<ColumnDefinition> definitions)
    {
        ColumnDefinition sourceDefinition = definitions.getFromSource();
        ColumnDefinition targetDefinition = definitions.getFromTarget();
        // Arguments go target first, then source. With target datetime2(0) and source datetime the
        // pair is accepted, the target is given the source type, and equals then compares the
        // remaining attributes. A source datetime2(0) against a target datetime is not excused.
        if (typeOptimization.isAcceptableTypeDifference(targetDefinition.getSqlType(), sourceDefinition.getSqlType()))
        {
            targetDefinition = targetDefinition.withSqlType(sourceDefinition.getSqlType());
        }
        return Objects.equals(sourceDefinition, targetDefinition);
    }

    private boolean unlimitedLengthColumnAllMergedOrNew(IDbTable dbTable,
        MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap, IDbTransfer dbTransfer)
    {
        for (IDbColumn column : dbTable.getColumns())
        {
            // A column fails only when all three conditions hold. Columns that are merged, or that
            // the transfer does not hold, pass.
            if (UNLIMITED_LENGTH_TYPES.contains(column.onTarget().getColumnDefinition().getSqlType())
                && !columnsMergingMap.canBeMerged(column)
                && dbTransfer.hasColumn(column))
            {
                return false;
            }
        }
        return true;
    }

    private boolean computedColumnsCanMigrate(IDbTable dbTable,
        MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap)
    {
        for (IDbColumn dbColumn : dbTable.getColumns())
        {
            ColumnDefinition definition = dbColumn.getSingleProjection().getColumnDefinition();
            if (definition.getComputedExpression() != null)
            {
                // A computed column without a partner of the same name rejects the whole table.
                if (!columnMergedWithoutRename(dbColumn, columnsMergingMap))
                {
                    return false;
                }
                // The expression refers to columns by SqlIdentifier name, so each referenced
                // column must also be merged without a rename.
                Set<SqlIdentifier> columnNames = collectColumnNames(definition.getComputedExpression());
                for (SqlIdentifier columnNameInComputedExpression : columnNames)
                {
                    // getOnlyElement throws if the table has no column, or more than one column,
                    // with the referenced name. The expression must therefore name exactly one of
                    // this table's columns.
                    IDbColumn columnInComputedExpression = Iterators.getOnlyElement(dbTable.getColumns()
                        .stream()
                        .filter(c -> c.getSingleProjection().getName().equals(columnNameInComputedExpression))
                        .iterator());
                    if (!columnMergedWithoutRename(columnInComputedExpression, columnsMergingMap))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean columnMergedWithoutRename(IDbColumn targetColumn,
        MergingMap<IDbColumn, MergePair<IDbColumn>> columnsMergingMap)
    {
        IDbColumn mergedColumn = columnsMergingMap.mergedWith(targetColumn);
        // A null partner gives false. Otherwise the single-projection names must be equal.
        return mergedColumn != null
            && targetColumn.getSingleProjection()
                .getName()
                .equals(mergedColumn.getSingleProjection().getName());
    }

    private static Set<SqlIdentifier> collectColumnNames(SqlExpression sqlExpression)
    {
        ImmutableSet.Builder<SqlIdentifier> columnNames = ImmutableSet.builder();
        // The combining function discards results. Only the overridden column visit matters, and
        // it adds every column identifier reached during the traversal. The set drops duplicates,
        // so a column referenced twice is checked once.
        new BaseSqlAggregator<Void>(null, (a, b) -> null)
        {
            @Override
            protected Void visitColumnSqlExpression(Void visitedTableReference, SqlIdentifier name)
            {
                columnNames.add(name);
                return null;
            }
        }.visit(sqlExpression);
        return columnNames.build();
    }
}
