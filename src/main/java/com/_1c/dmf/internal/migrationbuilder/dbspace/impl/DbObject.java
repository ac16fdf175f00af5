/*
 * Base for db-space objects that hold at most one projection per position in an enum map.
 * Projections are added, moved, replaced and deleted under state checks. Adding requires the
 * position to be empty, while replacing, deleting and projectOn require it to be occupied.
 * mergeDbObjects combines two objects of a list: the target takes the source's SOURCE projection,
 * subclasses copy anything else through internalMerge, and then the source leaves the list.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace.impl;

import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectProjection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * A db-space object: its projections by position.
 */
public abstract class DbObject<T extends IDbObjectProjection> implements IDbObject<T> {

    /**
     * EnumMap iterates in the enum's declaration order, which decides which projection toString
     * shows first.
     */
    private final Map<DbPosition, T> projections = Maps.newEnumMap(DbPosition.class);

    protected DbObject(DbPosition position, T baseProjection) {
        // Every object starts with exactly one projection, at the given position.
        addProjection(position, baseProjection);
    }

    /**
     * Find the object of the list that is the given object
     */
    public static <O extends IDbObject<?>> O findObject(List<O> objects, IDbObject<?> object) {
        // Matches by identity, not equals, so an equal but distinct object is not found.
        for (O candidate : objects) {
            if (candidate == object) {
                return candidate;
            }
        }
        // Reached when no list element is the very same object.
        throw new IllegalArgumentException("\"" + object + "\" is not in the db space");
    }

    /**
     * Merge the source object into the target object: the target object takes the source projection, and the
     * source object leaves the list
     */
    public static <P extends IDbObjectProjection, O extends DbObject<P>> O mergeDbObjects(List<O> objects,
            IDbObject<P> sourceObject, IDbObject<P> targetObject) {
        O source = findObject(objects, sourceObject);
        O target = findObject(objects, targetObject);

        // Throws IllegalStateException if the source has no SOURCE projection or the target
        // already has one. Both checks run before anything is stored, so a failure at this step
        // leaves the target and the list unchanged.
        target.addProjection(DbPosition.SOURCE, source.projectOn(DbPosition.SOURCE));
        target.internalMerge(source);
        // Only the source leaves the list; the target keeps its place and now holds the SOURCE
        // projection.
        objects.remove(source);
        return target;
    }

    /**
     * Take what else the merged source object holds
     */
    protected void internalMerge(DbObject<T> sourceDbObject) {
    }

    @Override
    public void addProjection(DbPosition position, T projection) {
        Preconditions.checkNotNull(projection, "projection must not be null");
        Preconditions.checkState(!presentIn(position), "\"%s\" is already present in %s", this, position);

        projections.put(position, projection);
    }

    @Override
    public void moveProjection(DbPosition currentPosition, DbPosition newPosition) {
        // Moving to the same position also works: the delete empties the position, then the add
        // fills it again.
        T projection = projectOn(currentPosition);
        deleteProjection(currentPosition);
        addProjection(newPosition, projection);
    }

    @Override
    public void replaceProjection(DbPosition position, T newProjection) {
        Preconditions.checkNotNull(newProjection, "newProjection must not be null");
        Preconditions.checkState(presentIn(position), "\"%s\" is not present in %s", this, position);

        // put overwrites the existing entry, while addProjection refuses an occupied position.
        projections.put(position, newProjection);
    }

    @Override
    public void deleteProjection(DbPosition position) {
        Preconditions.checkState(presentIn(position), "\"%s\" is not present in %s", this, position);

        projections.remove(position);
    }

    @Override
    public T projectOn(DbPosition position) {
        Preconditions.checkState(presentIn(position), "\"%s\" is not present in %s", this, position);

        return projections.get(position);
    }

    @Override
    public boolean presentIn(DbPosition position) {
        return projections.containsKey(position);
    }

    @Override
    public boolean presentOnlyIn(DbPosition position) {
        // True only for an object whose single projection is at this position; an object that is
        // also present anywhere else gives false.
        return presentIn(position) && projections.size() == 1;
    }

    /**
     * The name of its first projection, as messages show the object
     */
    @Override
    public String toString() {
        // Falls back to Object's toString once every projection has been deleted.
        return projections.isEmpty() ? super.toString() : projections.values().iterator().next().getName().toString();
    }
}
