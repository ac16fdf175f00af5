package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.migrationbuilder.MigrationConfiguration;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.sqlframework.ISqlDataSource;

/**
 * Фабрика готовых построителей миграции
 */
public interface IPreparedMigrationBuilderFactory
{
	/**
	 * Создать построитель миграции модели изменений для БД, на которую указывает источник
	 */
	IPreparedMigrationBuilder create(
		ChangesModel changesModel,
		ISqlDataSource sqlDataSource,
		MigrationConfiguration configuration);
}
