/*
 * Holds one separator column of a model: an id, a name and the allowed value types. All three are
 * required and held in final fields.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * A column every entity table of a model holds: the data area.
 */
public final class Separator {
    private final UUID id;
    private final String name;
    private final DataTypeList types;

    /**
     * A null argument fails with NullPointerException before any field is set.
     */
    public Separator(UUID id, String name, DataTypeList types) {
        this.id = Preconditions.checkNotNull(id, "id must not be null");
        this.name = Preconditions.checkNotNull(name, "name must not be null");
        this.types = Preconditions.checkNotNull(types, "types must not be null");
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DataTypeList getTypes() {
        return types;
    }
}
