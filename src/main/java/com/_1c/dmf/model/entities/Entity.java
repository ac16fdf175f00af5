/*
 * Describes one table: its name, an optional parent, a global flag, data and index segment names,
 * a ref code, and attribute and index lists that grow through addAttribute and addIndex. The
 * getters return unmodifiable live views, so an attribute added after getAttributes was called
 * still appears in that earlier list. Entity declares no equals, so entities compare by identity.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import javax.annotation.Nullable;
import java.util.Collections;
import java.util.List;

/**
 * A table of a model; an entity with a parent is a tabular section of the parent.
 */
public final class Entity {
    private final String name;
    private final Entity parent;
    private final boolean global;
    private final String dataSegment;
    private final String indexSegment;
    private final int refCode;
    /**
     * The final fields fix the list objects, not their contents; the contents are changed only
     * through the add methods below.
     */
    private final List<Attribute> attributes = Lists.newArrayList();
    private final List<Index> indexes = Lists.newArrayList();

    public Entity(String name, @Nullable Entity parent, boolean global, String dataSegment, String indexSegment,
            int refCode) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
        // A null parent is allowed, and hasParent reports whether one was given.
        this.parent = parent;
        this.global = global;
        this.dataSegment = Preconditions.checkNotNull(dataSegment, "dataSegment must not be null");
        this.indexSegment = Preconditions.checkNotNull(indexSegment, "indexSegment must not be null");
        this.refCode = refCode;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Entity getParent() {
        return parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public boolean isGlobal() {
        return global;
    }

    public String getDataSegment() {
        return dataSegment;
    }

    public String getIndexSegment() {
        return indexSegment;
    }

    public int getRefCode() {
        return refCode;
    }

    public List<Attribute> getAttributes() {
        // The view cannot be modified but follows the backing list, so callers must add through
        // addAttribute.
        return Collections.unmodifiableList(attributes);
    }

    public List<Index> getIndexes() {
        return Collections.unmodifiableList(indexes);
    }

    /**
     * Appends in call order; nothing checks for a duplicate name, so two attributes named "X" can
     * coexist.
     */
    public Attribute addAttribute(String name, DataTypeList types, boolean nullable, boolean primaryKey) {
        Attribute attribute = new Attribute(name, types, nullable, primaryKey);
        attributes.add(attribute);
        return attribute;
    }

    public Index addIndex(String name, List<Attribute> attributes, boolean unique) {
        // The index records this entity as its owner and copies the given attributes as they are.
        // Callers pass attributes taken from this entity's getAttributes.
        Index index = new Index(this, name, attributes, unique);
        indexes.add(index);
        return index;
    }
}
