/*
 * Builds SqlType values for SQL Server column types; each call returns a new instance that is
 * equal by value to any other with the same name and parameters, so results compare with equals.
 */
package com._1c.dmf.sql.types.mssql;

import com._1c.dmf.sql.SqlType;

/**
 * The MS SQL Server types.
 */
public final class MsSqlTypes {
    /**
     * Passed as a String parameter, so varbinaryMax renders varbinary(max) and stays distinct from
     * any numeric length such as nvarchar(4000).
     */
    private static final String MAX = "max";

    private MsSqlTypes() {
    }

    public static SqlType binary(int length) {
        return SqlType.type("binary", length);
    }

    public static SqlType varbinaryMax() {
        return SqlType.type("varbinary", MAX);
    }

    public static SqlType image() {
        return SqlType.type("image");
    }

    public static SqlType nvarchar(int length) {
        return SqlType.type("nvarchar", length);
    }

    public static SqlType nvarcharMax() {
        return SqlType.type("nvarchar", MAX);
    }

    public static SqlType ntext() {
        return SqlType.type("ntext");
    }

    public static SqlType numeric(int precision, int scale) {
        // No range check: numeric(10, 2) renders numeric(10,2), and invalid pairs pass through
        // unchanged.
        return SqlType.type("numeric", precision, scale);
    }

    public static SqlType datetime() {
        return SqlType.type("datetime");
    }

    public static SqlType datetime2(int precision) {
        return SqlType.type("datetime2", precision);
    }

    public static SqlType timestamp() {
        return SqlType.type("timestamp");
    }
}
