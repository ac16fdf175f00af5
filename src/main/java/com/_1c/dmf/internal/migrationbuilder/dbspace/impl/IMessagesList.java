/*
 * Localizable message texts for db-space errors. Each method returns the text for its key, and the
 * annotated default pattern shows where the arguments go, at {0} and {1}.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    /**
     * Shared instance created once by the localization factory; callers reach messages as
     * Messages.method(...).
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Table {0} must be present in position {1}")
    String table_must_be_present_in_position(IDbTable table, DbPosition position);

    @DefaultString("Table {0} is already included in another group")
    String table_is_already_included_in_another_group(IDbTable table);

    @DefaultString("Table {0} must not have transfers to be merged")
    String for_merging_table_must_not_have_transfers(IDbTable table);

    @DefaultString("Db space has no transfer {0}")
    String db_space_has_no_db_transfer(IDbTransfer transfer);
}
