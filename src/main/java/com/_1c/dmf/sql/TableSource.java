package com._1c.dmf.sql;

/**
 * What a query reads rows from. Table sources keep identity equality.
 */
public abstract class TableSource extends SqlNode {
}
