package com._1c.dmf.sqlframework;

/**
 * A database: its schema and connections to query it.
 */
public interface ISqlDataSource {

    ISqlIntrospection getIntrospection();

    ISqlConnection getSqlConnection();
}
