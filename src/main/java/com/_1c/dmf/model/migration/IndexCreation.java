/*
 * Holds the indexes as an immutable set copied from the caller's set.
 */
package com._1c.dmf.model.migration;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The indexes to create after the data is transferred.
 */
public final class IndexCreation {
    private final Set<NewIndex> newIndexes;

    private IndexCreation(Set<NewIndex> newIndexes) {
        this.newIndexes = newIndexes;
    }

    public static IndexCreation indexCreation(Set<NewIndex> newIndexes) {
        // NewIndex does not override equals, so the copy drops only repeated instances, not
        // indexes with equal fields.
        return new IndexCreation(ImmutableSet.copyOf(newIndexes));
    }

    public Set<NewIndex> getNewIndexes() {
        return newIndexes;
    }
}
