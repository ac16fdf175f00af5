package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Checks a db space before its conversion to a migration model.
 */
public interface IDbSpaceValidator {

    /**
     * The invalid tables of the space, each with its messages
     */
    List<TableValidationResult> validate(IDbSpace dbSpace);

    class TableValidationResult {
        private final IDbTable dbTable;
        private final List<String> validationMessages;

        public TableValidationResult(IDbTable dbTable, List<String> validationMessages) {
            this.dbTable = dbTable;
            this.validationMessages = ImmutableList.copyOf(validationMessages);
        }

        public IDbTable getDbTable() {
            return dbTable;
        }

        public List<String> getValidationMessages() {
            return validationMessages;
        }
    }
}
