/*
 * Records an index of one entity: its name, the ordered attributes it covers and whether it is
 * unique. Entity.addIndex builds these with the owning entity, and the attribute list is copied
 * when the index is constructed.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An index over attributes of an entity.
 */
public final class Index {
    private final Entity entity;
    private final String name;
    private final List<Attribute> attributes;
    private final boolean unique;

    public Index(Entity entity, String name, List<Attribute> attributes, boolean unique) {
        this.entity = Preconditions.checkNotNull(entity, "entity must not be null");
        this.name = Preconditions.checkNotNull(name, "name must not be null");
        // The copy keeps the given order and rejects null elements, so the attribute list is fixed
        // once built.
        this.attributes = ImmutableList.copyOf(Preconditions.checkNotNull(attributes, "attributes must not be null"));
        this.unique = unique;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public boolean isUnique() {
        return unique;
    }
}
