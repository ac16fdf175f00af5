package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;

import java.util.Set;

/**
 * Интерфейс оптимизаторов базы данных
 *
 */
public interface IDbSpaceOptimizer
{
	/**
	 * Выполнить оптимизацию БД
	 *
	 * @param dbSpace целевое БД пространство
	 * @return используемые в оптимизации таблицы
	 */
	Set<IDbTable> optimize(IDbSpace dbSpace);
}
