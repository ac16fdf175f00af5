package com._1c.dmf.internal.migrationbuilder.evaluation;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.model.rowsources.RowSource;

/**
 * Creates the SQL evaluation context of a row source
 */
public interface ISqlEvaluationContextFactory
{
	SqlEvaluationContext create(RowSource rowSource, IChangesModelMapping mapping);
}
