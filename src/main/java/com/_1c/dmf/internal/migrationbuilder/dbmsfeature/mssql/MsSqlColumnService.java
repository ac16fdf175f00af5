/*
 * Picks the MS SQL Server type for one value column kind and wraps it in a column definition whose
 * other four arguments are the same for every kind. Fixed-size kinds get binary columns of 1, 4 or
 * 16 bytes, while numeric, string and binary sizes come from the type list.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlColumnService;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.types.mssql.MsSqlTypes;

public class MsSqlColumnService
	implements ISqlColumnService
{
	@Override
	public ColumnDefinition attribute(DataTypeColumnKind columnKind, DataTypeList types,
		CompatibilityMode compatibilityMode)
	{
		// When the mode passes checkCompatibility for VERSION_8_3_10, unlimited strings and
		// binaries become ntext and image and datetimes become datetime; otherwise they become
		// nvarchar(max), varbinary(max) and datetime2(0).
		boolean version8310 = compatibilityMode.checkCompatibility(CompatibilityMode.VERSION_8_3_10);
		SqlType sqlType;
		switch (columnKind)
		{
			case TYPE, BOOLEAN -> sqlType = MsSqlTypes.binary(1);
			case REF_TABLE_ID -> sqlType = MsSqlTypes.binary(4);
			case REF_ID -> sqlType = MsSqlTypes.binary(16);
			case NUMERIC -> sqlType = MsSqlTypes.numeric(types.getNumericPrecision(), types.getNumericScale());
			// A positive length is kept, e.g. 50 gives nvarchar(50); zero or less means unlimited.
			case STRING -> sqlType = types.getStringLength() > 0 ? MsSqlTypes.nvarchar(types.getStringLength())
				: version8310 ? MsSqlTypes.ntext() : MsSqlTypes.nvarcharMax();
			case BINARY -> sqlType = types.getBinaryLength() > 0 ? MsSqlTypes.binary(types.getBinaryLength())
				: version8310 ? MsSqlTypes.image() : MsSqlTypes.varbinaryMax();
			case DATETIME -> sqlType = version8310 ? MsSqlTypes.datetime() : MsSqlTypes.datetime2(0);
			case ROWVERSION -> sqlType = MsSqlTypes.timestamp();
			default -> throw new UnexpectedEnumValueException(columnKind);
		}
		return new ColumnDefinition(sqlType, true, null, null, false);
	}
}
