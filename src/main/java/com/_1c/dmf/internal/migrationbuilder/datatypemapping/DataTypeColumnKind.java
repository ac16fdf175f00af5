package com._1c.dmf.internal.migrationbuilder.datatypemapping;

/**
 * The kinds of column that store a value of the entity model.
 */
public enum DataTypeColumnKind {
    TYPE,
    BINARY,
    BOOLEAN,
    DATETIME,
    NUMERIC,
    ROWVERSION,
    STRING,
    REF_TABLE_ID,
    REF_ID
}
