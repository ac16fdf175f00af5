package com._1c.dmf.internal.migrationbuilder.dbmsfeature;

import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com.google.common.primitives.Ints;

/**
 * The constants of TYPE (one byte: the kind's code) and REF_TABLE_ID (four bytes, big-endian) columns;
 * a DBMS gives the SQL types of those columns.
 */
public abstract class BaseSqlConstantGenerator
	implements ISqlConstantGenerator
{
	private final SqlType typeSqlType;
	private final SqlType refCodeSqlType;

	protected BaseSqlConstantGenerator(SqlType typeSqlType, SqlType refCodeSqlType)
	{
		this.typeSqlType = typeSqlType;
		this.refCodeSqlType = refCodeSqlType;
	}

	@Override
	public ConstantSqlExpression type(DataTypeKind typeKind)
	{
		int code = switch (typeKind)
		{
			case UNDEFINED -> 1;
			case BOOLEAN -> 2;
			case NUMERIC -> 3;
			case DATETIME -> 4;
			case STRING -> 5;
			case BINARY -> 6;
			case ROWVERSION -> 7;
			case REF -> 8;
		};
		return SqlExpressions.constant(typeSqlType, new byte[] {(byte) code});
	}

	@Override
	public ConstantSqlExpression refCode(int refCode)
	{
		return SqlExpressions.constant(refCodeSqlType, Ints.toByteArray(refCode));
	}
}
