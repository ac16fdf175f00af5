/*
 * A value type for the kinds a value may hold, plus its string length, numeric precision and
 * scale, binary length and referenced entities. Instances compare and hash by all six fields, so
 * two lists built separately with the same content are equal. Every qualifier counts even when no
 * kind uses it: a numeric-only list with string length 10 differs from one with length 0.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The kinds a value may hold, with their qualifiers.
 */
public final class DataTypeList {
    private final Set<DataTypeKind> kinds;
    private final int stringLength;
    private final int numericPrecision;
    private final int numericScale;
    private final int binaryLength;
    private final List<String> refEntities;

    public DataTypeList(Set<DataTypeKind> kinds, int stringLength, int numericPrecision, int numericScale,
            int binaryLength, List<String> refEntities) {
        // Sets.immutableEnumSet copies the kinds and rejects null elements. An empty set is
        // accepted, and getSingleType then fails on it.
        this.kinds = Sets.immutableEnumSet(Preconditions.checkNotNull(kinds, "kinds must not be null"));
        this.stringLength = stringLength;
        this.numericPrecision = numericPrecision;
        this.numericScale = numericScale;
        this.binaryLength = binaryLength;
        // Order is kept and counts for equality: refEntities ["A","B"] and ["B","A"] make two
        // unequal lists.
        this.refEntities = ImmutableList.copyOf(
                Preconditions.checkNotNull(refEntities, "refEntities must not be null"));
    }

    public Set<DataTypeKind> getKinds() {
        return kinds;
    }

    public DataTypeKind getSingleType() {
        // Throws IllegalStateException unless there is exactly one kind, for example with {STRING,
        // NUMERIC} or an empty set.
        Preconditions.checkState(kinds.size() == 1, "Not a single type: %s", kinds);
        return kinds.iterator().next();
    }

    public int getStringLength() {
        return stringLength;
    }

    public int getNumericPrecision() {
        return numericPrecision;
    }

    public int getNumericScale() {
        return numericScale;
    }

    public int getBinaryLength() {
        return binaryLength;
    }

    public List<String> getRefEntities() {
        return refEntities;
    }

    @Override
    public boolean equals(Object o) {
        // Pattern-matching instanceof also turns a null argument into false.
        return o instanceof DataTypeList other
                && kinds.equals(other.kinds)
                && stringLength == other.stringLength
                && numericPrecision == other.numericPrecision
                && numericScale == other.numericScale
                && binaryLength == other.binaryLength
                && refEntities.equals(other.refEntities);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kinds, stringLength, numericPrecision, numericScale, binaryLength, refEntities);
    }
}
