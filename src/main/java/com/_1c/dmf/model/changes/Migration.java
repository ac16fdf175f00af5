/*
 * Describes the transfer into one target entity: the row source, an optional filter, an optional
 * parent reference expression and an expression for each transferred attribute. The attribute map
 * is copied into an ImmutableMap keyed by Attribute. Attribute does not override equals, so
 * lookups match by identity, and callers must pass the very Attribute objects the map was built
 * with, such as those from the entity's getAttributes.
 */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.RowSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nullable;
import java.util.Map;

/**
 * The transfer of the rows of a row source into a target entity.
 */
public final class Migration {
    private final Entity entity;
    private final RowSource rowSource;
    private final Expression filter;
    private final Expression parentReferenceExpression;
    private final Map<Attribute, Expression> attributeExpressions;

    public Migration(Entity entity, RowSource rowSource, @Nullable Expression filter,
            @Nullable Expression parentReferenceExpression, Map<Attribute, Expression> attributeExpressions) {
        this.entity = Preconditions.checkNotNull(entity, "entity must not be null");
        this.rowSource = Preconditions.checkNotNull(rowSource, "rowSource must not be null");
        // A null filter or parent reference expression is stored as is, and the getters return it
        // as null.
        this.filter = filter;
        this.parentReferenceExpression = parentReferenceExpression;
        // ImmutableMap.copyOf rejects null keys and values, so an attribute cannot be mapped to
        // null. An attribute that is not transferred is simply left out of the map.
        this.attributeExpressions = ImmutableMap.copyOf(
                Preconditions.checkNotNull(attributeExpressions, "attributeExpressions must not be null"));
    }

    public Entity getEntity() {
        return entity;
    }

    public RowSource getRowSource() {
        return rowSource;
    }

    @Nullable
    public Expression getFilter() {
        return filter;
    }

    @Nullable
    public Expression getParentReferenceExpression() {
        return parentReferenceExpression;
    }

    /**
     * Returns the expression computing the attribute, or null when the attribute is not transferred.
     */
    @Nullable
    public Expression getAttributeExpression(Attribute attribute) {
        // A missing key gives null, and so does an Attribute that is equal in content but a
        // different object.
        return attributeExpressions.get(attribute);
    }
}
