/*
 * Builds SqlType values for PostgreSQL column types; equality is by name and parameters, so
 * numeric(10, 2) here equals the SQL Server factory's numeric(10, 2).
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.sql.SqlType;

/**
 * The PostgreSQL types.
 */
public final class PostgresqlTypes {
    private PostgresqlTypes() {
    }

    public static SqlType bytea() {
        return SqlType.type("bytea");
    }

    public static SqlType varchar(int length) {
        return SqlType.type("varchar", length);
    }

    public static SqlType text() {
        return SqlType.type("text");
    }

    public static SqlType numeric(int precision, int scale) {
        return SqlType.type("numeric", precision, scale);
    }

    public static SqlType bool() {
        return SqlType.type("bool");
    }

    public static SqlType timestamp(int precision) {
        // timestamp(3) renders timestamp(3), and no parameterless form is offered here.
        return SqlType.type("timestamp", precision);
    }
}
