/*
 * Binds a required column name to its required definition, giving one entry of a CREATE TABLE
 * column list. No equals or hashCode is defined, so two columns compare by identity even when
 * their definitions are equal values.
 */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

/**
 * A column of a table: its name and definition.
 */
public class Column {
    private final SqlIdentifier name;
    private final ColumnDefinition definition;

    public Column(SqlIdentifier name, ColumnDefinition definition) {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(definition, "definition must not be null");
        this.name = name;
        this.definition = definition;
    }

    public SqlIdentifier getName() {
        return name;
    }

    public ColumnDefinition getDefinition() {
        return definition;
    }
}
