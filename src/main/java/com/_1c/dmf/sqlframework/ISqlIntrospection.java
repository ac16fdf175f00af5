/*
 * Reports a database schema as operator values: each table as a CreateTableOperator and each index
 * as a CreateIndexOperator.
 */
package com._1c.dmf.sqlframework;

import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;

import java.util.List;

/**
 * The schema of a database.
 */
public interface ISqlIntrospection {

    List<CreateTableOperator> getTables();

    List<CreateIndexOperator> getIndexes();
}
