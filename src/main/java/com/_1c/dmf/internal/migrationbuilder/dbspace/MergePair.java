/*
 * Holds one source object and one target object as a fixed pair. Both sides must be non-null at
 * construction and cannot change afterwards, and merging maps read them through the two getters.
 */
package com._1c.dmf.internal.migrationbuilder.dbspace;

import com.google.common.base.Preconditions;

/**
 * A source object and the target object it may be merged with.
 */
public class MergePair<T> {
    private final T fromSource;
    private final T fromTarget;

    /**
     * Throws NullPointerException with a message naming the side when either argument is null.
     */
    public MergePair(T fromSource, T fromTarget) {
        Preconditions.checkNotNull(fromSource, "fromSource must not be null");
        Preconditions.checkNotNull(fromTarget, "fromTarget must not be null");

        this.fromSource = fromSource;
        this.fromTarget = fromTarget;
    }

    public T getFromSource() {
        return fromSource;
    }

    public T getFromTarget() {
        return fromTarget;
    }
}
