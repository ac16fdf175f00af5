/*
 * Localizable message texts of the db space converter. The shared Messages instance from
 * LocalizableFactory formats each default string, filling {0}, {1} and so on with the method's
 * arguments in order.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbIndex;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * The tables text follows a newline, so per-table texts start on their own lines.
     */
    @DefaultString("Db space is invalid:\n{0}")
    String db_space_is_invalid(String tables);

    /**
     * Messages follow a newline and two tabs, indenting them under the table name.
     */
    @DefaultString("Table {0} is invalid:\n\t\t{1}")
    String db_table_is_invalid(IDbTable table, String messages);

    /**
     * The index, column and position fill {0}, {1} and {2}; DbSpaceValidator passes the position
     * currently being checked.
     */
    @DefaultString("Index {0} contains column {1} that is not present in position {2}")
    String index_column_is_not_present_in_position(IDbIndex index, IDbColumn column, DbPosition position);

    @DefaultString("Column {0} is not nullable, has no default and is not filled by a transfer into its table")
    String not_null_column_is_not_filled_by_transfer(IDbColumn column);

    @DefaultString("Intra-table transfer to table {0} must not be filtered")
    String intra_table_transfer_must_not_be_filtered(SqlIdentifier table);

    @DefaultString("Update table reference and target table {0} must have the same name")
    String update_table_reference_and_target_table_must_have_the_same_name(SqlIdentifier table);

    @DefaultString("Intra-table transfer to table {0} with server processing is not supported")
    String intra_table_transfer_with_server_processing_is_not_supported(SqlIdentifier table);

    @DefaultString("Transfer to table {0} depends on the target table")
    String db_transfer_contains_dependencies_on_the_target_table(SqlIdentifier table);
}
