/*
 * Describes the schema work of a migration: tables to create, tables that gain columns, and views
 * as CreateViewOperator values. A table to create carries its columns, an optional tablespace and
 * an optional clustered index. Each level is built only by a static factory that copies its
 * collections into immutable ones, so the whole tree is fixed once made. Sets keep first-seen
 * order and drop repeats, while column lists keep the given order, duplicates included.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.CreateViewOperator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The tables and columns to create, and the views of the new generation.
 */
public final class SchemaCreation {
    /**
     * NewTable and ChangedTable do not override equals, so these sets drop only repeated
     * instances.
     */
    private final Set<NewTable> newTables;
    private final Set<ChangedTable> changedTables;
    private final Set<CreateViewOperator> views;

    private SchemaCreation(Set<NewTable> newTables, Set<ChangedTable> changedTables, Set<CreateViewOperator> views) {
        this.newTables = newTables;
        this.changedTables = changedTables;
        this.views = views;
    }

    public static SchemaCreation schemaCreation(Set<NewTable> newTables, Set<ChangedTable> changedTables,
            Set<CreateViewOperator> views) {
        // Each set is copied, so a null set or a null element throws NullPointerException; any of
        // the sets may be empty.
        return new SchemaCreation(ImmutableSet.copyOf(newTables), ImmutableSet.copyOf(changedTables),
                ImmutableSet.copyOf(views));
    }

    public Set<NewTable> getNewTables() {
        return newTables;
    }

    public Set<ChangedTable> getChangedTables() {
        return changedTables;
    }

    public Set<CreateViewOperator> getViews() {
        return views;
    }

    /**
     * A table to create.
     */
    public static final class NewTable {
        private final SqlIdentifier name;
        /**
         * Null when the caller gives no data tablespace.
         */
        private final String dataTableSpace;
        private final List<Column> columns;
        /**
         * Null when the table is created without a clustered index.
         */
        private final ClusteredIndex clusteredIndex;

        private NewTable(SqlIdentifier name, String dataTableSpace, List<Column> columns,
                ClusteredIndex clusteredIndex) {
            this.name = name;
            this.dataTableSpace = dataTableSpace;
            this.columns = columns;
            this.clusteredIndex = clusteredIndex;
        }

        public static NewTable newTable(SqlIdentifier name, @Nullable String dataTableSpace, List<Column> columns,
                @Nullable ClusteredIndex clusteredIndex) {
            // Only the column list is copied; the name, tablespace and index are stored as given.
            return new NewTable(name, dataTableSpace, ImmutableList.copyOf(columns), clusteredIndex);
        }

        public SqlIdentifier getName() {
            return name;
        }

        @Nullable
        public String getDataTableSpace() {
            return dataTableSpace;
        }

        public List<Column> getColumns() {
            return columns;
        }

        @Nullable
        public ClusteredIndex getClusteredIndex() {
            return clusteredIndex;
        }

        /**
         * The clustered index a new table is created with.
         */
        public static final class ClusteredIndex {
            private final SqlIdentifier name;
            private final boolean unique;
            /**
             * Key columns in the caller's order.
             */
            private final List<SqlIdentifier> columns;

            private ClusteredIndex(SqlIdentifier name, boolean unique, List<SqlIdentifier> columns) {
                this.name = name;
                this.unique = unique;
                this.columns = columns;
            }

            public static ClusteredIndex clusteredIndex(SqlIdentifier name, boolean unique,
                    List<SqlIdentifier> columns) {
                // The columns are copied, so the caller may change or reuse its list afterwards.
                return new ClusteredIndex(name, unique, ImmutableList.copyOf(columns));
            }

            public SqlIdentifier getName() {
                return name;
            }

            public boolean isUnique() {
                return unique;
            }

            public List<SqlIdentifier> getColumns() {
                return columns;
            }
        }
    }

    /**
     * A table that gains columns.
     */
    public static final class ChangedTable {
        private final SqlIdentifier name;
        private final List<Column> newColumns;

        private ChangedTable(SqlIdentifier name, List<Column> newColumns) {
            this.name = name;
            this.newColumns = newColumns;
        }

        public static ChangedTable changedTable(SqlIdentifier name, List<Column> newColumns) {
            // New columns are copied in the given order; the name is stored unchecked.
            return new ChangedTable(name, ImmutableList.copyOf(newColumns));
        }

        public SqlIdentifier getName() {
            return name;
        }

        public List<Column> getNewColumns() {
            return newColumns;
        }
    }
}
