/*
 * Types both TYPE and REF_TABLE_ID constants as bytea, the type PostgresqlColumnService gives
 * those columns; the bytes come from the base class.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature.postgresql;

import com._1c.dmf.internal.migrationbuilder.dbmsfeature.BaseSqlConstantGenerator;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;

public class PostgresqlConstantGenerator
	extends BaseSqlConstantGenerator
{
	public PostgresqlConstantGenerator()
	{
		super(PostgresqlTypes.bytea(), PostgresqlTypes.bytea());
	}
}
