package com._1c.dmf.internal.migrationbuilder.dbspace;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Pairs of objects to merge; each object is in one pair at most: the first pair for it wins.
 */
public class MergingMap<T, P extends MergePair<T>> {
    private final List<P> mergingPairs;
    private final Map<T, T> mergedWith = Maps.newIdentityHashMap();

    public MergingMap(List<P> mergingPairs) {
        ImmutableList.Builder<P> pairs = ImmutableList.builder();
        for (P pair : mergingPairs) {
            if (!canBeMerged(pair.getFromSource()) && !canBeMerged(pair.getFromTarget())) {
                pairs.add(pair);
                mergedWith.put(pair.getFromSource(), pair.getFromTarget());
                mergedWith.put(pair.getFromTarget(), pair.getFromSource());
            }
        }
        this.mergingPairs = pairs.build();
    }

    public static <T, P extends MergePair<T>> Collector<P, ?, MergingMap<T, P>> toMergingMap() {
        return Collectors.collectingAndThen(Collectors.toList(), MergingMap::new);
    }

    public Collection<P> getMergingPairs() {
        return mergingPairs;
    }

    /**
     * Check if the object, source or target, is in a pair
     */
    public boolean canBeMerged(T object) {
        return mergedWith.containsKey(object);
    }

    /**
     * The other object of the object's pair, null if it has none
     */
    @Nullable
    public T mergedWith(T object) {
        return mergedWith.get(object);
    }

    /**
     * Check if each source object is merged with the target object at the same place
     */
    public boolean areCollectionsMerged(List<T> sourceObjects, List<T> targetObjects) {
        if (sourceObjects.size() != targetObjects.size()) {
            return false;
        }
        for (int i = 0; i < sourceObjects.size(); i++) {
            if (mergedWith(sourceObjects.get(i)) != targetObjects.get(i)) {
                return false;
            }
        }
        return true;
    }
}
