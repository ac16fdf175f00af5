package com._1c.dmf.common;

/**
 * Database management systems.
 */
public enum DatabaseType {
    MS_SQL_SERVER,
    POSTGRESQL,
    IBM_DB2,
    ORACLE_DATABASE
}
