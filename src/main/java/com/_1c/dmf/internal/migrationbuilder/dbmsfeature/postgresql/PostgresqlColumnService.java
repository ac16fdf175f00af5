/*
 * Picks the PostgreSQL type for one value column kind. TYPE, BINARY, ROWVERSION and both reference
 * parts become bytea, booleans become bool, numerics take precision and scale from the type list,
 * and datetimes become timestamp(0). The compatibility mode is not consulted, and every definition
 * gets the same remaining four arguments.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature.postgresql;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlColumnService;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;

public class PostgresqlColumnService
	implements ISqlColumnService
{
	@Override
	public ColumnDefinition attribute(DataTypeColumnKind columnKind, DataTypeList types,
		CompatibilityMode compatibilityMode)
	{
		SqlType sqlType;
		switch (columnKind)
		{
			case TYPE, BINARY, ROWVERSION, REF_TABLE_ID, REF_ID -> sqlType = PostgresqlTypes.bytea();
			case BOOLEAN -> sqlType = PostgresqlTypes.bool();
			case NUMERIC -> sqlType = PostgresqlTypes.numeric(types.getNumericPrecision(), types.getNumericScale());
			// Length 25 gives varchar(25), matching the example's created column; a length of zero
			// or less gives text.
			case STRING -> sqlType = types.getStringLength() > 0 ? PostgresqlTypes.varchar(types.getStringLength())
				: PostgresqlTypes.text();
			case DATETIME -> sqlType = PostgresqlTypes.timestamp(0);
			default -> throw new UnexpectedEnumValueException(columnKind);
		}
		return new ColumnDefinition(sqlType, true, null, null, false);
	}
}
