package com._1c.dmf.model.entities;

/**
 * A kind of value an attribute may hold.
 */
public enum DataTypeKind {
    BINARY,
    BOOLEAN,
    DATETIME,
    NUMERIC,
    REF,
    ROWVERSION,
    STRING,
    UNDEFINED
}
