/*
 * A migration builder already given its inputs; buildMigration runs it and returns the extended
 * model.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.migrationbuilder.IMigrationBuilder;

/**
 * A prepared migration builder
 */
public interface IPreparedMigrationBuilder
{
	IMigrationBuilder.ExtendedMigrationModel buildMigration();
}
