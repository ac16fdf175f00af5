/*
 * Gathers the stage models of one migration into an immutable holder: preconditions, schema
 * creation, data transfer, index creation, controls, data modification, commit and clear.
 * Preconditions and controls share the Control type. The factory passes its arguments straight to
 * the constructor, without copying or null checks, so each one is stored exactly as given.
 */
package com._1c.dmf.model.migration;

/**
 * What a migration does, stage by stage.
 */
public final class MigrationModel {
    /**
     * Same type as controls; the two are told apart only by which field holds them.
     */
    private final Control preconditions;
    private final SchemaCreation schemaCreation;
    private final DataTransfer dataTransfer;
    private final IndexCreation indexCreation;
    private final Control controls;
    private final DataModification dataModification;
    private final Commit commit;
    private final Clear clear;

    private MigrationModel(Control preconditions, SchemaCreation schemaCreation, DataTransfer dataTransfer,
            IndexCreation indexCreation, Control controls, DataModification dataModification, Commit commit,
            Clear clear) {
        this.preconditions = preconditions;
        this.schemaCreation = schemaCreation;
        this.dataTransfer = dataTransfer;
        this.indexCreation = indexCreation;
        this.controls = controls;
        this.dataModification = dataModification;
        this.commit = commit;
        this.clear = clear;
    }

    /**
     * Argument order follows the field order; the two Control arguments come first and fifth, so
     * passing them swapped still compiles.
     */
    public static MigrationModel migrationModel(Control preconditions, SchemaCreation schemaCreation,
            DataTransfer dataTransfer, IndexCreation indexCreation, Control controls,
            DataModification dataModification, Commit commit, Clear clear) {
        return new MigrationModel(preconditions, schemaCreation, dataTransfer, indexCreation, controls,
                dataModification, commit, clear);
    }

    public Control getPreconditions() {
        return preconditions;
    }

    public SchemaCreation getSchemaCreation() {
        return schemaCreation;
    }

    public DataTransfer getDataTransfer() {
        return dataTransfer;
    }

    public IndexCreation getIndexCreation() {
        return indexCreation;
    }

    public Control getControls() {
        return controls;
    }

    public Commit getCommit() {
        return commit;
    }

    public Clear getClear() {
        return clear;
    }
}
