/*
 * Gives the column types of a source entity's table by looking up the entity's attributes, plus a
 * reference column to the parent entity when there is one; two such sources are equal when their
 * entities are equal.
 */
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * The table of a source entity.
 */
public final class EntityRowSource extends RowSource {
    private final Entity entity;

    public EntityRowSource(Entity entity) {
        // A null entity is rejected with NullPointerException from Preconditions.checkNotNull.
        this.entity = Preconditions.checkNotNull(entity, "entity must not be null");
    }

    public Entity getEntity() {
        return entity;
    }

    @Nullable
    @Override
    public DataTypeList getColumnTypes(String column) {
        // The first attribute whose name exactly equals the column wins, so an attribute with the
        // parent column's name hides that column.
        for (Attribute attribute : entity.getAttributes()) {
            if (attribute.getName().equals(column)) {
                return attribute.getTypes();
            }
        }
        // Otherwise a column named after the parent plus the suffix, such as Doc_IDRRef for a
        // parent named Doc, gets a REF type list naming the parent, with its four numbers set to
        // zero; any other name gives null.
        return entity.hasParent() && column.equals(entity.getParent().getName() + "_IDRRef") ? new DataTypeList(
                EnumSet.of(DataTypeKind.REF), 0, 0, 0, 0, List.of(entity.getParent().getName())) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityRowSource other && Objects.equals(entity, other.entity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entity);
    }
}
