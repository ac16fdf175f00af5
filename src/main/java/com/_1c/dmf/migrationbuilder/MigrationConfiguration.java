/*
 * Carries the two required inputs of a migration build: the database type the migration targets
 * and the caller's locale options. Both are held in final fields and checked against null at
 * construction.
 */
package com._1c.dmf.migrationbuilder;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.common.locale.LocaleOptions;
import com.google.common.base.Preconditions;

/**
 * The DBMS a migration is built for and the caller's locale.
 */
public class MigrationConfiguration {
    private final DatabaseType databaseType;
    private final LocaleOptions localeOptions;

    /**
     * A null argument fails with NullPointerException, so the getters never return null.
     */
    public MigrationConfiguration(DatabaseType databaseType, LocaleOptions localeOptions) {
        Preconditions.checkNotNull(databaseType, "databaseType must not be null");
        Preconditions.checkNotNull(localeOptions, "localeOptions must not be null");

        this.databaseType = databaseType;
        this.localeOptions = localeOptions;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public LocaleOptions getLocaleOptions() {
        return localeOptions;
    }
}
