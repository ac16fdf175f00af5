/*
 * Holds one column of an entity: its name, its allowed types, and whether it accepts nulls and
 * belongs to the primary key. Entity.addAttribute creates these. No equals is declared, so two
 * attributes compare equal only when they are the same object.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;

/**
 * A column of an entity.
 */
public final class Attribute {
    private final String name;
    private final DataTypeList types;
    private final boolean nullable;
    private final boolean primaryKey;

    public Attribute(String name, DataTypeList types, boolean nullable, boolean primaryKey) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
        this.types = Preconditions.checkNotNull(types, "types must not be null");
        this.nullable = nullable;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return name;
    }

    public DataTypeList getTypes() {
        return types;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
