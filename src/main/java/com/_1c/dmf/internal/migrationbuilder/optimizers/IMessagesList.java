/*
 * Localizable error texts for the optimizers. LocalizableFactory creates the instance behind
 * Messages, and each method puts its argument into the {0} slot of its default string.
 */
package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList
{
	/**
	 * The shared instance; callers get the formatted text by calling a method on it.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Transfer for table {0} has no columns")
	String transfer_for_table_has_no_columns(IDbTable pTable);

	@DefaultString("Indexes {0} contain temporary columns")
	String indexes_contain_temporary_columns(String pIndexes);

	@DefaultString("Temporary column expression contains a reference to another table {0}")
	String temporary_column_expression_contains_reference_to_another_table(IDbTable pTable);

	@DefaultString("Temporary column expression contains different references to table {0}")
	String temporary_column_expression_contains_different_references_to_table(IDbTable pTable);
}
