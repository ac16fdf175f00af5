/*
 * Builds SqlEvaluationContext instances from shared injected services. The evaluator sets from
 * injection are indexed once by evaluableType, and every context created gets the same two
 * immutable maps together with its own row source and mapping.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlColumnService;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlConstantGenerator;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.IBooleanExpressionEvaluator;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.rowsources.RowSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Set;

import javax.inject.Inject;

/**
 * Creates SQL evaluation contexts with the bound evaluators, indexed by the expression class they evaluate
 */
public class SqlEvaluationContextFactory
	implements ISqlEvaluationContextFactory
{
	private final ChangesModel changesModel;
	private final ISqlColumnService columnService;
	private final ISqlConstantGenerator constantGenerator;
	private final ImmutableMap<Class<?>, IValueExpressionEvaluator<?, ?, ?>> valueEvaluators;
	private final ImmutableMap<Class<?>, IBooleanExpressionEvaluator<?, ?, ?>> booleanEvaluators;

	@Inject
	public SqlEvaluationContextFactory(ChangesModel changesModel, ISqlColumnService columnService,
		ISqlConstantGenerator constantGenerator, Set<IValueExpressionEvaluator<?, ?, ?>> valueEvaluators,
		Set<IBooleanExpressionEvaluator<?, ?, ?>> booleanEvaluators)
	{
		this.changesModel = changesModel;
		this.columnService = columnService;
		this.constantGenerator = constantGenerator;
		// Maps.uniqueIndex throws IllegalArgumentException if two evaluators report the same
		// class, so each expression class can have at most one value evaluator and one condition
		// evaluator.
		this.valueEvaluators = Maps.uniqueIndex(valueEvaluators, IValueExpressionEvaluator::evaluableType);
		this.booleanEvaluators = Maps.uniqueIndex(booleanEvaluators, IBooleanExpressionEvaluator::evaluableType);
	}

	@Override
	public SqlEvaluationContext create(RowSource rowSource, IChangesModelMapping mapping)
	{
		Preconditions.checkNotNull(rowSource, "rowSource must not be null");
		Preconditions.checkNotNull(mapping, "mapping must not be null");

		// The context evaluates its row source in its constructor, so errors such as an
		// unsupported row source or a missing evaluator for a join condition surface from this
		// call.
		return new SqlEvaluationContext(rowSource, mapping, changesModel, columnService, constantGenerator,
			valueEvaluators, booleanEvaluators);
	}
}
