/*
 * Describes, as immutable data, the work done at commit: an ordered list of renames of tables,
 * columns and indexes, followed by a list of clustered index replacements. Objects are built only
 * through the static factories. The factories copy the given lists, so later changes to the
 * caller's lists do not show through the getters. A table rename carries no parent, while column
 * and index renames carry their table's name. Two renames are equal when all four of their parts
 * match. Each clustered index change pairs an optional old NewIndex with the new one.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * What happens at commit: renames in order, then the changes of clustered indexes.
 */
public final class Commit {
    /**
     * An immutable copy of the caller's list; the order and any duplicate entries are kept.
     */
    private final List<RenameOperation> renames;
    private final List<ClusteredIndexChanges> clusteredIndexChanges;

    private Commit(List<RenameOperation> renames, List<ClusteredIndexChanges> clusteredIndexChanges) {
        this.renames = renames;
        this.clusteredIndexChanges = clusteredIndexChanges;
    }

    public static Commit commit(List<RenameOperation> renames, List<ClusteredIndexChanges> clusteredIndexChanges) {
        // ImmutableList.copyOf throws NullPointerException on a null list or a null element, so
        // pass empty lists when there is nothing to rename or replace.
        return new Commit(ImmutableList.copyOf(renames), ImmutableList.copyOf(clusteredIndexChanges));
    }

    public List<RenameOperation> getRenames() {
        return renames;
    }

    public List<ClusteredIndexChanges> getClusteredIndexChanges() {
        return clusteredIndexChanges;
    }

    /**
     * Kinds of renamed and deleted objects.
     */
    public enum DbObjectType {
        TABLE,
        COLUMN,
        INDEX
    }

    /**
     * The rename of a table, or of a column or an index of a table (its parent).
     */
    public static final class RenameOperation {
        private final DbObjectType dbObjectType;
        private final SqlIdentifier parentName;
        private final SqlIdentifier oldName;
        private final SqlIdentifier newName;

        /**
         * parentName is null for a table rename; the other three arguments are stored without
         * checks.
         */
        private RenameOperation(DbObjectType dbObjectType, @Nullable SqlIdentifier parentName, SqlIdentifier oldName,
                SqlIdentifier newName) {
            this.dbObjectType = dbObjectType;
            this.parentName = parentName;
            this.oldName = oldName;
            this.newName = newName;
        }

        public static RenameOperation rename(DbObjectType dbObjectType, @Nullable SqlIdentifier parentName,
                SqlIdentifier oldName, SqlIdentifier newName) {
            return new RenameOperation(dbObjectType, parentName, oldName, newName);
        }

        /**
         * Passes no parent, so getParentName returns null for the result.
         */
        public static RenameOperation renameTable(SqlIdentifier oldName, SqlIdentifier newName) {
            return rename(DbObjectType.TABLE, null, oldName, newName);
        }

        public static RenameOperation renameColumn(SqlIdentifier tableName, SqlIdentifier oldName,
                SqlIdentifier newName) {
            return rename(DbObjectType.COLUMN, tableName, oldName, newName);
        }

        public static RenameOperation renameIndex(SqlIdentifier tableName, SqlIdentifier oldName,
                SqlIdentifier newName) {
            return rename(DbObjectType.INDEX, tableName, oldName, newName);
        }

        public DbObjectType getDbObjectType() {
            return dbObjectType;
        }

        @Nullable
        public SqlIdentifier getParentName() {
            return parentName;
        }

        public SqlIdentifier getOldName() {
            return oldName;
        }

        public SqlIdentifier getNewName() {
            return newName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RenameOperation)) {
                return false;
            }
            RenameOperation other = (RenameOperation) o;
            // parentName is compared with Objects.equals because it is null for table renames,
            // while oldName and newName are called directly and so must be non-null. Example:
            // renameColumn(t, a, b) equals another renameColumn(t, a, b) but not renameIndex(t, a,
            // b), because the types differ.
            return dbObjectType == other.dbObjectType && Objects.equals(parentName, other.parentName)
                    && oldName.equals(other.oldName) && newName.equals(other.newName);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal renames share a hash code
            // even when the parent is null.
            return Objects.hash(dbObjectType, parentName, oldName, newName);
        }
    }

    /**
     * A clustered index replaced at commit: the source's one (if any) by the new one.
     */
    public static final class ClusteredIndexChanges {
        /**
         * Null when there is no old index to replace, which the factory allows.
         */
        private final NewIndex oldIndex;
        private final NewIndex newIndex;

        private ClusteredIndexChanges(NewIndex oldIndex, NewIndex newIndex) {
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }

        /**
         * Neither index is checked; only oldIndex is marked as nullable.
         */
        public static ClusteredIndexChanges clusteredIndexChanges(@Nullable NewIndex oldIndex, NewIndex newIndex) {
            return new ClusteredIndexChanges(oldIndex, newIndex);
        }

        @Nullable
        public NewIndex getOldIndex() {
            return oldIndex;
        }

        public NewIndex getNewIndex() {
            return newIndex;
        }
    }
}
