package com._1c.dmf.sql;

/**
 * Common base of every node of the SQL model that a visitor walks.
 */
public abstract class SqlNode {
}
