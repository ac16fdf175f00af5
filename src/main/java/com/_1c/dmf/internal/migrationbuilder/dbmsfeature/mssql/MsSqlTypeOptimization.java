/*
 * Accepts three fixed target-to-source type pairs as merge-compatible for SQL Server.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql;

import com._1c.dmf.internal.migrationbuilder.optimizers.merging.ITypeOptimization;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.types.mssql.MsSqlTypes;
import com.google.common.collect.ImmutableMap;

public class MsSqlTypeOptimization
    implements ITypeOptimization
{
    private static final ImmutableMap<SqlType, SqlType> TYPE_REPLACEMENT_MAP = ImmutableMap.of(
        MsSqlTypes.datetime2(0), MsSqlTypes.datetime(),
        MsSqlTypes.varbinaryMax(), MsSqlTypes.image(),
        MsSqlTypes.nvarcharMax(), MsSqlTypes.ntext());

    @Override
    public boolean isAcceptableTypeDifference(SqlType targetType, SqlType sourceType)
    {
        // A target type missing from the map makes get return null, and equals(null) is false, so
        // only the listed direction passes.
        return sourceType.equals(TYPE_REPLACEMENT_MAP.get(targetType));
    }
}
