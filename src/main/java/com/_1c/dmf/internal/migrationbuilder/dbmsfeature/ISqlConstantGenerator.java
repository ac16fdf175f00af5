package com._1c.dmf.internal.migrationbuilder.dbmsfeature;

import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;

/**
 * The constants that TYPE and REF_TABLE_ID columns store
 */
public interface ISqlConstantGenerator
{
	ConstantSqlExpression type(DataTypeKind typeKind);

	ConstantSqlExpression refCode(int refCode);
}
