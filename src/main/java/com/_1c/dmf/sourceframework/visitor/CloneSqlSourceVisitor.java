/*
 * Copies a Source by running its query through the wrapped clone visitor and wrapping the copy in
 * a new Source; a null source gives null.
 */
package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.Source;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Copies a {@link Source}, cloning its query with an SQL clone visitor.
 */
public class CloneSqlSourceVisitor {
    private final CloneSqlVisitor sqlVisitor;

    public CloneSqlSourceVisitor(CloneSqlVisitor sqlVisitor) {
        Preconditions.checkNotNull(sqlVisitor, "sqlVisitor must not be null");
        this.sqlVisitor = sqlVisitor;
    }

    @Nullable
    public Source visit(@Nullable Source source) {
        // The cast assumes the clone visitor returns a SelectOperator when given one.
        return source == null ? null : new Source((SelectOperator) sqlVisitor.visit(source.getQuery()));
    }
}
