package com._1c.dmf.migrationbuilder;

/**
 * A migration cannot be built: the message says why.
 */
public class MigrationBuilderException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MigrationBuilderException(String message) {
        super(message);
    }
}
