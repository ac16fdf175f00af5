/*
 * Localizable message texts of the db space builders. The shared Messages instance formats each
 * default string, filling {0}, {1} and so on with the method's arguments in order.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Table {0} is not found in the database")
    String table_not_found(SqlIdentifier tableName);

    @DefaultString("Table {0} does not have column {1}")
    String table_does_not_have_column(SqlIdentifier tableName, SqlIdentifier columnName);

    /**
     * The database definition comes before the model definition, matching placeholders {2} and
     * {3}.
     */
    @DefaultString("Column {0} of table {1} is {2} in the database but {3} in the model")
    String column_definitions_not_equals(SqlIdentifier columnName, SqlIdentifier tableName,
            ColumnDefinition dbDefinition, ColumnDefinition modelDefinition);

    @DefaultString("Different named row sources are named {0}")
    String different_named_row_source_have_same_name(String name);
}
