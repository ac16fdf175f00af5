/*
 * Holds a model's entities in their given order, along with its compatibility mode and separators.
 * Iterating the model yields the entities in that order. getEntity finds an entity by exact name
 * with a linear scan and throws rather than return null when no name matches. All three inputs are
 * required, and both lists are copied into immutable lists.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

/**
 * The entities of a configuration and the separators their tables hold.
 */
public final class EntitiesModel implements Iterable<Entity> {
    private final CompatibilityMode compatibilityMode;
    private final List<Entity> entities;
    private final List<Separator> separators;

    public EntitiesModel(CompatibilityMode compatibilityMode, List<Entity> entities, List<Separator> separators) {
        this.compatibilityMode = Preconditions.checkNotNull(compatibilityMode, "compatibilityMode must not be null");
        this.entities = ImmutableList.copyOf(Preconditions.checkNotNull(entities, "entities must not be null"));
        this.separators = ImmutableList.copyOf(Preconditions.checkNotNull(separators, "separators must not be null"));
    }

    @Override
    public Iterator<Entity> iterator() {
        return entities.iterator();
    }

    public CompatibilityMode getCompatibilityMode() {
        return compatibilityMode;
    }

    public List<Separator> getSeparators() {
        return separators;
    }

    public Entity getEntity(String name) {
        // If two entities share a name, the first in list order wins. A null name matches nothing,
        // because equals(null) is false for each entity.
        Entity entity = entities.stream().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
        // A missing name, including null, raises IllegalArgumentException with a message such as
        // "Unknown entity: X".
        Preconditions.checkArgument(entity != null, "Unknown entity: %s", name);
        return entity;
    }
}
