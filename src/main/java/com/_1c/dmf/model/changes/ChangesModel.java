/*
 * Groups the source and target entity models with the migrations and controls that lead from one
 * to the other. The migration and control lists are copied into immutable lists on construction.
 * Later changes to the caller's lists therefore do not show through, and the getters return
 * read-only lists.
 */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.entities.EntitiesModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The migrations and controls that turn the data of the source model into the target one.
 */
public final class ChangesModel {
    private final EntitiesModel source;
    private final EntitiesModel target;
    private final List<Migration> migrations;
    private final List<ControlDefinition> controls;

    public ChangesModel(EntitiesModel source, EntitiesModel target, List<Migration> migrations,
            List<ControlDefinition> controls) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.target = Preconditions.checkNotNull(target, "target must not be null");
        // ImmutableList.copyOf also rejects null elements, so a list holding a null fails here as
        // well; an empty list is accepted.
        this.migrations = ImmutableList.copyOf(Preconditions.checkNotNull(migrations, "migrations must not be null"));
        this.controls = ImmutableList.copyOf(Preconditions.checkNotNull(controls, "controls must not be null"));
    }

    public EntitiesModel getSource() {
        return source;
    }

    public EntitiesModel getTarget() {
        return target;
    }

    public List<Migration> getMigrations() {
        return migrations;
    }

    public List<ControlDefinition> getControls() {
        return controls;
    }
}
