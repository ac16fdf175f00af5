package com._1c.dmf.internal.migrationbuilder.dbmsfeature;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.sql.operators.ColumnDefinition;

/**
 * Сервис генерации атрибутов колонки для СУБД
 */
public interface ISqlColumnService
{
	/**
	 * Определение колонки, хранящей вид значения указанных типов
	 */
	ColumnDefinition attribute(DataTypeColumnKind columnKind, DataTypeList types, CompatibilityMode compatibilityMode);
}
