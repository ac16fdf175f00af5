/*
 * Localizable messages reached through the Messages constant made by LocalizableFactory; the
 * unsupported-database message fills its {0} placeholder with the given database type.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature;

import com._1c.dmf.common.DatabaseType;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList
{
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Migration builder does not support database {0}")
	String migration_builder_does_not_support_database(DatabaseType databaseType);
}
