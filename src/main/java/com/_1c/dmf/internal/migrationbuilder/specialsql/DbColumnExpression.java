/*
 * Wraps one db-space column, read through one table reference, as an SQL expression node. Two
 * instances are equal only when both the table reference and the column are equal. When references
 * compare by identity, as the DbTableReference comment states, the same column read through two
 * separate references of one table gives two distinct expressions.
 */
package com._1c.dmf.internal.migrationbuilder.specialsql;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.sql.SqlExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A column of a db-space table read through a table reference.
 */
public class DbColumnExpression extends SqlExpression {
    private final DbTableReference tableReference;
    private final IDbColumn dbColumn;

    /**
     * Both arguments are required; a null one fails here with a NullPointerException before any
     * field is set.
     */
    public DbColumnExpression(DbTableReference tableReference, IDbColumn dbColumn) {
        Preconditions.checkNotNull(tableReference, "tableReference must not be null");
        Preconditions.checkNotNull(dbColumn, "dbColumn must not be null");

        this.tableReference = tableReference;
        this.dbColumn = dbColumn;
    }

    public DbTableReference getTableReference() {
        return tableReference;
    }

    public IDbColumn getDbColumn() {
        return dbColumn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DbColumnExpression)) {
            return false;
        }
        DbColumnExpression other = (DbColumnExpression) o;
        return tableReference.equals(other.tableReference) && dbColumn.equals(other.dbColumn);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal expressions hash alike and
        // work as map or set keys.
        return Objects.hash(tableReference, dbColumn);
    }
}
