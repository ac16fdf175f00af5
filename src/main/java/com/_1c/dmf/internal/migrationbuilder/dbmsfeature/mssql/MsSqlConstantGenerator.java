/*
 * Types TYPE constants as binary(1) and REF_TABLE_ID constants as binary(4), the types
 * MsSqlColumnService gives those columns.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature.mssql;

import com._1c.dmf.internal.migrationbuilder.dbmsfeature.BaseSqlConstantGenerator;
import com._1c.dmf.sql.types.mssql.MsSqlTypes;

public class MsSqlConstantGenerator
	extends BaseSqlConstantGenerator
{
	public MsSqlConstantGenerator()
	{
		super(MsSqlTypes.binary(1), MsSqlTypes.binary(4));
	}
}
