package com._1c.dmf.internal.migrationbuilder.dbspace;

/**
 * The two versions of the database: before (SOURCE) and after (TARGET) the migration.
 */
public enum DbPosition {
    SOURCE,
    TARGET
}
