/*
 * Immutable map from db space objects to a pair of names, the first for before the commit and the
 * second for after. The builder collects the entries, and build freezes them.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.common.Pair;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Names of db-space objects before and after the commit.
 */
public class NamesMap {
    private final Map<IDbObject<?>, Pair<SqlIdentifier, SqlIdentifier>> names;

    private NamesMap(Map<IDbObject<?>, Pair<SqlIdentifier, SqlIdentifier>> names) {
        this.names = names;
    }

    public static NamesMapBuilder builder() {
        return new NamesMapBuilder();
    }

    public SqlIdentifier beforeCommit(IDbObject<?> object) {
        // An object never added has no entry, so this call fails with a NullPointerException
        // instead of returning null.
        return names.get(object).getFirst();
    }

    public SqlIdentifier afterCommit(IDbObject<?> object) {
        return names.get(object).getSecond();
    }

    /**
     * Check if the object is renamed at commit
     */
    public boolean renameNeeded(IDbObject<?> object) {
        // For example, names A before and B after give true; equal names give false.
        return !beforeCommit(object).equals(afterCommit(object));
    }

    public static class NamesMapBuilder {
        private final ImmutableMap.Builder<IDbObject<?>, Pair<SqlIdentifier, SqlIdentifier>> names =
                ImmutableMap.builder();

        private NamesMapBuilder() {
        }

        public NamesMapBuilder addName(IDbObject<?> object, SqlIdentifier nameBeforeAndAfterCommit) {
            // Uses the same name on both sides, so renameNeeded is false for this object.
            return addName(object, nameBeforeAndAfterCommit, nameBeforeAndAfterCommit);
        }

        public NamesMapBuilder addName(IDbObject<?> object, SqlIdentifier beforeCommit, SqlIdentifier afterCommit) {
            names.put(object, Pair.pair(beforeCommit, afterCommit));
            return this;
        }

        public NamesMap build() {
            // ImmutableMap.Builder rejects duplicate keys when building, so adding one object
            // twice makes build throw.
            return new NamesMap(names.build());
        }
    }
}
