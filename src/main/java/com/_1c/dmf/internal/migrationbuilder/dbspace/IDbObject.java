/*
 * Adds position-aware defaults over a set of per-position projections: each helper looks positions
 * up through presentIn and projectOn, iterating DbPosition.values() in declaration order, so
 * implementers only need the abstract add/move/replace/delete and lookup methods.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com.google.common.collect.Iterators;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface IDbObject<T extends IDbObjectProjection> {

    void addProjection(DbPosition position, T projection);

    void moveProjection(DbPosition currentPosition, DbPosition newPosition);

    void replaceProjection(DbPosition position, T newProjection);

    void deleteProjection(DbPosition position);

    T projectOn(DbPosition position);

    boolean presentIn(DbPosition position);

    boolean presentOnlyIn(DbPosition position);

    boolean isTemporary();

    /**
     * Result lists one projection for each position where the object is present, in DbPosition
     * declaration order; an object present nowhere yields an empty list.
     */
    default List<T> getProjections() {
        //noinspection RedundantTypeArguments
        return Stream.of(DbPosition.values())
                .filter(this::presentIn)
                .map(this::projectOn)
                .collect(Collectors.<T>toList());
    }

    /**
     * Guava's getOnlyElement throws NoSuchElementException when no position holds the object and
     * IllegalArgumentException when two or more do, so call this only for objects known to sit in
     * exactly one position.
     */
    default T getSingleProjection() {
        Stream<T> presentProjections = Stream.of(DbPosition.values())
                .filter(this::presentIn)
                .map(this::projectOn);
        return Iterators.getOnlyElement(presentProjections.iterator());
    }

    default T onSource() {
        return projectOn(DbPosition.SOURCE);
    }

    default T onTarget() {
        return projectOn(DbPosition.TARGET);
    }

    default boolean presentInSource() {
        return presentIn(DbPosition.SOURCE);
    }

    default boolean presentInTarget() {
        return presentIn(DbPosition.TARGET);
    }

    default boolean presentOnlyInSource() {
        return presentOnlyIn(DbPosition.SOURCE);
    }

    default boolean presentOnlyInTarget() {
        return presentOnlyIn(DbPosition.TARGET);
    }

}
