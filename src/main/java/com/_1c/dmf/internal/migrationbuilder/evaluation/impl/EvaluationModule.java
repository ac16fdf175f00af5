/*
 * A Guice module that puts three value evaluators and three condition evaluators into multibound
 * sets and binds the factory interface to SqlEvaluationContextFactory. The factory receives these
 * sets through its injected constructor and indexes them by the class each one evaluates.
 * Expression classes outside these six have no evaluator, and evaluating them fails in the
 * context.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation.impl;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.migrationbuilder.evaluation.ISqlEvaluationContextFactory;
import com._1c.dmf.internal.migrationbuilder.evaluation.IValueExpressionEvaluator;
import com._1c.dmf.internal.migrationbuilder.evaluation.SqlEvaluationContextFactory;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common.CaseExpressionEvaluator;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common.ColumnExpressionEvaluator;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common.ConstantExpressionEvaluator;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common.EqualsExpressionEvaluator;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common.HasTypeKindExpressionEvaluator;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.evaluators.sql.common.IsRefToExpressionEvaluator;
import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds the SQL evaluators (common to every DBMS) and the SQL evaluation context factory
 */
public class EvaluationModule
	extends AbstractModule
{
	/**
	 * The database type is checked for null but not kept; the bindings below are the same for
	 * every database type.
	 */
	public EvaluationModule(DatabaseType databaseType)
	{
		Preconditions.checkNotNull(databaseType, "databaseType must not be null");
	}

	@Override
	protected void configure()
	{
		// This wildcard type must match the factory constructor's Set parameter exactly for Guice
		// to inject this set there.
		Multibinder<IValueExpressionEvaluator<?, ?, ?>> valueEvaluators =
			Multibinder.newSetBinder(binder(), new TypeLiteral<IValueExpressionEvaluator<?, ?, ?>>() {});
		// Each evaluator added must report a distinct evaluableType, or building the factory fails
		// in its uniqueIndex call.
		valueEvaluators.addBinding().to(ColumnExpressionEvaluator.class);
		valueEvaluators.addBinding().to(ConstantExpressionEvaluator.class);
		valueEvaluators.addBinding().to(CaseExpressionEvaluator.class);

		Multibinder<IBooleanExpressionEvaluator<?, ?, ?>> booleanEvaluators =
			Multibinder.newSetBinder(binder(), new TypeLiteral<IBooleanExpressionEvaluator<?, ?, ?>>() {});
		// This evaluator also handles the context's fallback, which turns a BOOLEAN value with no
		// condition evaluator into an equality with true.
		booleanEvaluators.addBinding().to(EqualsExpressionEvaluator.class);
		booleanEvaluators.addBinding().to(HasTypeKindExpressionEvaluator.class);
		booleanEvaluators.addBinding().to(IsRefToExpressionEvaluator.class);

		// No scope is given, so under Guice's default each injection point gets a new factory.
		bind(ISqlEvaluationContextFactory.class).to(SqlEvaluationContextFactory.class);
	}
}
