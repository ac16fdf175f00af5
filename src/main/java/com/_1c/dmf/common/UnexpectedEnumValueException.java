package com._1c.dmf.common;

/**
 * Thrown where code meets an enum value it does not handle.
 */
public class UnexpectedEnumValueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnexpectedEnumValueException(Enum<?> value) {
        super("Unexpected value " + value + " of " + (value == null ? "enum" : value.getDeclaringClass().getName()));
    }
}
