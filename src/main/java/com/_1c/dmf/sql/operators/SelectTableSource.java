/*
 * Wraps a required SELECT so a subquery can serve wherever an aliased table source is accepted,
 * such as a column qualifier.
 */
package com._1c.dmf.sql.operators;

import com.google.common.base.Preconditions;

/**
 * A SELECT used as a table source.
 */
public class SelectTableSource extends AliasedTableSource {
    private final SelectOperator select;

    public SelectTableSource(SelectOperator select) {
        Preconditions.checkNotNull(select, "select must not be null");
        this.select = select;
    }
}
