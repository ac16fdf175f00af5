package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;

import javax.annotation.Nullable;

/**
 * Соответствие объектов модели изменений и объектов БД пространства
 */
public interface IChangesModelMapping
{
	void entityMapTo(Entity entity, IDbTable dbTable);

	IDbTable getTableByEntity(Entity entity);

	Entity getEntityByTable(IDbTable dbTable);

	void mapNamedSource(String name, IDbTable temporaryTable);

	IDbTable getTableByNamedSource(String name);

	void mapTableToRowSource(IDbTable temporaryTable, RowSourceWithColumns rowSource);

	RowSourceWithColumns getRowSourceByTable(IDbTable temporaryTable);

	/**
	 * Запомнить колонку временной таблицы, хранящую вид значения колонки именованного источника строк
	 */
	void mapColumnToRowSource(IDbColumn dbColumn, String columnName, DataTypeList columnTypes,
		DataTypeColumnKind columnKind);

	/**
	 * Запомнить колонку, хранящую вид значения объекта модели: реквизита, разделителя, родителя табличной части
	 * (ссылка на родителя), самой табличной части (её внутренний ключ) или имени колонки источника строк
	 */
	void mapColumn(IDbColumn dbColumn, Object key, DataTypeColumnKind columnKind);

	/**
	 * Колонка таблицы, хранящая вид значения объекта модели, или null
	 */
	@Nullable
	IDbColumn getColumn(IDbTable dbTable, Object key, DataTypeColumnKind columnKind);
}
