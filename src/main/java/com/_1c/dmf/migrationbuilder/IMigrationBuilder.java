/*
 * Declares the migration builder contract. As shown, it only nests ExtendedMigrationModel, which
 * pairs a built MigrationModel with the set of entities whose tables that migration uses, both
 * held in final fields.
 */
package com._1c.dmf.migrationbuilder;

import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.migration.MigrationModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Builds a migration.
 */
public interface IMigrationBuilder {

    /**
     * A migration model and the entities whose tables it uses.
     */
    final class ExtendedMigrationModel {
        private final MigrationModel migrationModel;
        private final ImmutableSet<Entity> usedEntities;

        /**
         * Neither argument may be null, though an empty set is accepted. The set is stored as
         * given, and being an ImmutableSet it cannot change later.
         */
        public ExtendedMigrationModel(MigrationModel migrationModel, ImmutableSet<Entity> usedEntities) {
            Preconditions.checkNotNull(migrationModel, "migrationModel must not be null");
            Preconditions.checkNotNull(usedEntities, "usedEntities must not be null");

            this.migrationModel = migrationModel;
            this.usedEntities = usedEntities;
        }

        public MigrationModel getMigrationModel() {
            return migrationModel;
        }

        public ImmutableSet<Entity> getUsedEntities() {
            return usedEntities;
        }
    }
}
