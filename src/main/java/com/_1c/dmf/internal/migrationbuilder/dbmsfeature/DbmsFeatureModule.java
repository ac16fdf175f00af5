/*
 * Chooses, for the database engine given at construction, which column service, constant
 * generator, merging conditions and type optimization Guice binds for the migration builder. The
 * engine is stored once and read only when Guice calls configure, so each module instance produces
 * bindings for a single engine. MsSqlMergingConditions takes ITypeOptimization through its
 * injected constructor, so it receives the type optimization bound in the same switch branch.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql.MsSqlColumnService;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql.MsSqlConstantGenerator;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql.MsSqlMergingConditions;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql.MsSqlTypeOptimization;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.postgresql.PostgresqlColumnService;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.postgresql.PostgresqlConstantGenerator;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.postgresql.PostgresqlMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.ITypeOptimization;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.NoTypeOptimization;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com.google.inject.AbstractModule;

public class DbmsFeatureModule
    extends AbstractModule
{

    private final DatabaseType databaseType;

    public DbmsFeatureModule(DatabaseType databaseType)
    {
        this.databaseType = databaseType;
    }

    @Override
    protected void configure()
    {
        // Switching on a null databaseType throws NullPointerException, because a Java enum switch
        // dereferences its value.
        switch (databaseType)
        {
            case MS_SQL_SERVER:
                bind(ISqlColumnService.class).to(MsSqlColumnService.class);
                bind(ISqlConstantGenerator.class).to(MsSqlConstantGenerator.class);
                bind(IMergingConditions.class).to(MsSqlMergingConditions.class);
                bind(ITypeOptimization.class).to(MsSqlTypeOptimization.class);
                break;
            case POSTGRESQL:
                bind(ISqlColumnService.class).to(PostgresqlColumnService.class);
                bind(ISqlConstantGenerator.class).to(PostgresqlConstantGenerator.class);
                bind(IMergingConditions.class).to(PostgresqlMergingConditions.class);
                // PostgreSQL has no engine-specific type optimization class, so the shared
                // NoTypeOptimization fills the ITypeOptimization binding.
                bind(ITypeOptimization.class).to(NoTypeOptimization.class);
                break;
            default:
                // Any other engine fails while Guice runs configure, with a
                // MigrationBuilderException that names the unsupported type.
                throw new MigrationBuilderException(
                    IMessagesList.Messages.migration_builder_does_not_support_database(databaseType));
        }
    }
}
