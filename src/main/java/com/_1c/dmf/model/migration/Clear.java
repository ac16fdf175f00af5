/*
 * Lists the database objects to drop after the commit, each a DeletedObject tagged TABLE, COLUMN
 * or INDEX. Instances come only from static factories. Clear.clear copies the given list. The
 * DeletedObject factories set the type and decide whether a table name is present: a deleted table
 * carries only its own name, with a null table name, while a deleted column or index carries the
 * owning table's name and its own.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.model.migration.Commit.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What is dropped after the commit.
 */
public final class Clear {
    private final List<DeletedObject> deletedObjects;

    /**
     * Private so that every instance goes through clear and holds an immutable copy.
     */
    private Clear(List<DeletedObject> deletedObjects) {
        this.deletedObjects = deletedObjects;
    }

    public static Clear clear(List<DeletedObject> deletedObjects) {
        // The copy rejects null elements. An empty list gives a Clear with nothing to drop.
        return new Clear(ImmutableList.copyOf(deletedObjects));
    }

    public List<DeletedObject> getDeletedObjects() {
        return deletedObjects;
    }

    /**
     * A dropped table, or a dropped column or index of a table.
     */
    public static final class DeletedObject {
        private final DbObjectType dbObjectType;
        private final SqlIdentifier tableName;
        private final SqlIdentifier name;

        /**
         * Private so that the type and tableName always agree; of the factories, only deletedTable
         * passes null here.
         */
        private DeletedObject(DbObjectType dbObjectType, @Nullable SqlIdentifier tableName, SqlIdentifier name) {
            this.dbObjectType = dbObjectType;
            this.tableName = tableName;
            this.name = name;
        }

        public static DeletedObject deletedTable(SqlIdentifier name) {
            return new DeletedObject(DbObjectType.TABLE, null, name);
        }

        public static DeletedObject deletedColumn(SqlIdentifier tableName, SqlIdentifier name) {
            return new DeletedObject(DbObjectType.COLUMN, tableName, name);
        }

        public static DeletedObject deletedIndex(SqlIdentifier tableName, SqlIdentifier name) {
            return new DeletedObject(DbObjectType.INDEX, tableName, name);
        }

        public DbObjectType getDbObjectType() {
            return dbObjectType;
        }

        @Nullable
        public SqlIdentifier getTableName() {
            return tableName;
        }

        public SqlIdentifier getName() {
            return name;
        }
    }
}
