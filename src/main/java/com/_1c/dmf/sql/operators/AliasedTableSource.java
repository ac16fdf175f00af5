package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.TableSource;

/**
 * A table source that a query names by an alias, so that its columns can be referred to.
 */
public abstract class AliasedTableSource extends TableSource {
}
