package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.migrationbuilder.IMigrationBuilder;

/**
 * Готовый построитель миграции
 */
public interface IPreparedMigrationBuilder
{
	/**
	 * Построить миграцию
	 */
	IMigrationBuilder.ExtendedMigrationModel buildMigration();
}
