package com._1c.dmf.internal.migrationbuilder.dbmsfeature;

import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;

/**
 * Генератор констант, хранимых в колонках типа и таблицы ссылки
 */
public interface ISqlConstantGenerator
{
	/**
	 * Константа, хранимая в колонке TYPE для значения указанного вида
	 */
	ConstantSqlExpression type(DataTypeKind typeKind);

	/**
	 * Константа, хранимая в колонке REF_TABLE_ID для ссылки на сущность с указанным кодом
	 */
	ConstantSqlExpression refCode(int refCode);
}
