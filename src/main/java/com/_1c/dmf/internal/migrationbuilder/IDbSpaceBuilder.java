package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;

/**
 * Интерфейс построителей БД пространства
 */
public interface IDbSpaceBuilder
{
	/**
	 * Дополнить БД пространство
	 *
	 * @param dbSpace БД пространство
	 * @param mapping соответствие модели изменений и объектов БД пространства
	 */
	void build(IDbSpace dbSpace, IChangesModelMapping mapping);
}
