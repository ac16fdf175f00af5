/*
 * Localizable evaluation messages reached through the Messages instance, with the separator UUID
 * filling {0} in the default text.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

import java.util.UUID;

@Localizable
interface IMessagesList
{
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
	
	@DefaultString("Separators {0} must have same type")
	String separators_must_have_same_type(UUID separator);
}
