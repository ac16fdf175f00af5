/*
 * Creates a ready migration builder for one changes model and one SQL data source, after rejecting
 * null input and database types outside the supported pair. Each call builds its own Guice
 * injector, binding the changes model and locale formats next to the mapping, evaluation, DBMS
 * feature, builder and converter modules. The injector supplies the builders for two phases: the
 * first works from the source and target entity models, the second reads actual columns and
 * indexes through the data source. When source and target compatibility modes differ, both phases
 * add extra target-side steps.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.common.locale.LocaleOptions;
import com._1c.dmf.common.locale.NumericFormat;
import com._1c.dmf.internal.migrationbuilder.PreparedMigrationBuilder.BuildPhase;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeMappingModule;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.DbmsFeatureModule;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.DbSpaceBuildersModule;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.IDbSpaceBuilderFactory;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.DbSpaceConverterModule;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.IDbSpaceConverter;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.EvaluationModule;
import com._1c.dmf.internal.migrationbuilder.optimizers.ColumnOnDataOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.DeleteColumnsProjectionsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.EmptyDbTransfersOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.FilterOnDataOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.NewColumnsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.NotUsedTemporaryColumnsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.ReduceTemporaryColumnsForIntraTableTransfersOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.ReduceTemporaryColumnsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.RemoveIndexesOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.SimplifyJoinedExpressionsOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.ColumnTypesOptimizer;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.ITypeOptimization;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.IdenticalMergingConditions;
import com._1c.dmf.internal.migrationbuilder.optimizers.merging.MergeOptimizer;
import com._1c.dmf.migrationbuilder.MigrationConfiguration;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Set;

public class PreparedMigrationBuilderFactory implements IPreparedMigrationBuilderFactory
{
	/**
	 * Only these two types pass the check in create; any other database type causes an
	 * IllegalArgumentException there.
	 */
	private final Set<DatabaseType> supportedDatabases = ImmutableSet.of(
		DatabaseType.MS_SQL_SERVER,
		DatabaseType.POSTGRESQL);

	@Override
	public IPreparedMigrationBuilder create(
		final ChangesModel changesModel,
		final ISqlDataSource sqlDataSource,
		final MigrationConfiguration configuration)
	{
		// These checks run before the injector is built, so bad input never reaches the modules.
		Preconditions.checkNotNull(changesModel, "changesModel must not be null");
		Preconditions.checkNotNull(sqlDataSource, "sqlDataSource must not be null");
		Preconditions.checkNotNull(configuration, "configuration must not be null");

		// The %s placeholder is filled by Guava with the rejected database type.
		Preconditions
			.checkArgument(
				supportedDatabases.contains(configuration.getDatabaseType()),
				"Database type %s is unsupported",
				configuration.getDatabaseType());

		// A new injector per call keeps the bindings of this changes model and configuration local
		// to the returned builder.
		Injector injector = Guice.createInjector(
			new AbstractModule()
			{
				@Override
				protected void configure()
				{
					// Bound as an instance, so the phase methods can read the same model back with
					// getInstance.
					bind(ChangesModel.class).toInstance(changesModel);

					LocaleOptions localeOpts = configuration.getLocaleOptions();

					// The three String bindings differ only by annotation. Without TrueName,
					// FalseName and DateTimeFormat, Guice would reject them as duplicate bindings
					// of String.
					bind(String.class)
						.annotatedWith(TrueName.class)
						.toInstance(localeOpts.getBoolFormat().getTrueName());
					bind(String.class)
						.annotatedWith(FalseName.class)
						.toInstance(localeOpts.getBoolFormat().getFalseName());
					bind(NumericFormat.class).toInstance(localeOpts.getNumericFormat());

					bind(String.class)
						.annotatedWith(DateTimeFormat.class)
						.toInstance(localeOpts.getDateFormat());
				}
			},
			new DataTypeMappingModule(),
			new EvaluationModule(configuration.getDatabaseType()),
			new DbmsFeatureModule(configuration.getDatabaseType()),
			new DbSpaceBuildersModule(),
			new DbSpaceConverterModule());

		// This order is the execution order: entity-model phase first, then the real-changes
		// phase, which needs the data source.
		BuildPhase fromModelOptimizationPhase = fromModelOptimizationPhase(injector);
		BuildPhase realChangesOptimizationPhase = realChangesOptimizationPhase(injector, sqlDataSource);

		// Taken from the same injector as the phase components, so it shares their module
		// bindings.
		IDbSpaceConverter converter = injector.getInstance(IDbSpaceConverter.class);

		return new PreparedMigrationBuilder(
			injector.getInstance(IDbObjectFactory.class),
			ImmutableList.of(fromModelOptimizationPhase, realChangesOptimizationPhase),
			converter);
	}

	/**
	 * Builds tables, groups, columns and indexes for the source and then the target, both with the
	 * source compatibility mode. Next come temporary tables, separator columns, transfers,
	 * internal key transfers and controls.
	 */
	private BuildPhase fromModelOptimizationPhase(Injector container)
	{
		ChangesModel changesModel = container.getInstance(ChangesModel.class);
		IDbSpaceBuilderFactory builderFactory = container.getInstance(IDbSpaceBuilderFactory.class);
		CompatibilityMode sourceCompatibilityMode = changesModel.getSource().getCompatibilityMode();

		ImmutableList<IDbSpaceBuilder> builders = ImmutableList
			.<IDbSpaceBuilder> builder()
			.addAll(dbSpacePositionBuilders(DbPosition.SOURCE, sourceCompatibilityMode, builderFactory))
			.addAll(dbSpacePositionBuilders(DbPosition.TARGET, sourceCompatibilityMode, builderFactory))
			.add(builderFactory.createTemporaryTablesBuilder())
			.add(builderFactory.createSourceSeparatorColumnsBuilder())
			.add(builderFactory.createDbTransferBuilder())
			.add(builderFactory.createTemporaryTablesTransferBuilder())
			.add(builderFactory.createInternalKeyColumnTransferBuilder())
			.add(builderFactory.createDbControlsBuilder())
			.build();

		// Merging here uses IdenticalMergingConditions, unlike the second phase, which takes the
		// injected merging conditions.
		ImmutableList.Builder<IDbSpaceOptimizer> optimizers = ImmutableList
			.<IDbSpaceOptimizer> builder()
			.addAll(baseOptimizers())
			.add(new MergeOptimizer(new IdenticalMergingConditions()))
			.add(new RemoveIndexesOptimizer(DbPosition.SOURCE));

		// Under this same mode mismatch, the second phase rebuilds target columns and indexes with
		// the target mode. Here, target indexes and column projections built with the source mode
		// are removed.
		if (!sourceCompatibilityMode.equals(changesModel.getTarget().getCompatibilityMode()))
		{
			optimizers.add(new RemoveIndexesOptimizer(DbPosition.TARGET));
			optimizers.add(new DeleteColumnsProjectionsOptimizer(DbPosition.TARGET));
		}

		return new BuildPhase(builders, optimizers.build());
	}

	/**
	 * Four builders per position, in this order: tables, groups, columns, indexes. Only the
	 * columns and indexes builders take the compatibility mode.
	 */
	private ImmutableList<IDbSpaceBuilder> dbSpacePositionBuilders(
		DbPosition position,
		CompatibilityMode compatibilityMode,
		IDbSpaceBuilderFactory builderFactory)
	{
		return ImmutableList.of(
			builderFactory.createDbTablesBuilderFromEntitiesModel(position),
			builderFactory.createDbTableGroupsBuilder(position),
			builderFactory.createDbColumnsBuilderFromEntitiesModel(position, compatibilityMode),
			builderFactory.createDbIndexesBuilderFromEntities(position, compatibilityMode));
	}

	/**
	 * Columns and indexes are read from the live database through sqlDataSource. Later optimizers
	 * also query the data through it.
	 */
	private BuildPhase realChangesOptimizationPhase(Injector container, ISqlDataSource sqlDataSource)
	{
		ChangesModel changesModel = container.getInstance(ChangesModel.class);
		IDbSpaceBuilderFactory builderFactory = container.getInstance(IDbSpaceBuilderFactory.class);
		IMergingConditions mergingConditions = container.getInstance(IMergingConditions.class);
		ITypeOptimization typeOptimization = container.getInstance(ITypeOptimization.class);

		ImmutableList.Builder<IDbSpaceBuilder> builders = ImmutableList
			.<IDbSpaceBuilder> builder()
			.add(builderFactory.createDbColumnsBuilderFromDatabase(sqlDataSource))
			.add(builderFactory.createDbIndexesBuilderFromDatabase(sqlDataSource));

		CompatibilityMode targetCompatibilityMode = changesModel.getTarget().getCompatibilityMode();
		// This mirrors the condition in the first phase. Target columns and indexes are built
		// again from the entity model, now with the target compatibility mode.
		if (!targetCompatibilityMode.equals(changesModel.getSource().getCompatibilityMode()))
		{
			builders.add(builderFactory
				.createDbColumnsBuilderFromEntitiesModel(DbPosition.TARGET, targetCompatibilityMode));
			builders.add(builderFactory.createDbIndexesBuilderFromEntities(
				DbPosition.TARGET,
				targetCompatibilityMode));
		}

		// The order of optimizers is kept as listed. The filter and column optimizers consult data
		// through sqlDataSource, type optimization follows merging, and empty transfers are
		// dropped last.
		ImmutableList<IDbSpaceOptimizer> optimizers = ImmutableList
			.<IDbSpaceOptimizer> builder()
			.addAll(baseOptimizers())
			.add(new NewColumnsOptimizer())
			.add(new FilterOnDataOptimizer(sqlDataSource))
			.add(new ColumnOnDataOptimizer(sqlDataSource))
			.add(new MergeOptimizer(mergingConditions))
			.add(new ColumnTypesOptimizer(typeOptimization))
			.add(new NotUsedTemporaryColumnsOptimizer())
			.add(new ReduceTemporaryColumnsForIntraTableTransfersOptimizer())
			.add(new EmptyDbTransfersOptimizer())
			.build();

		return new BuildPhase(builders.build(), optimizers);
	}

	/**
	 * Базовый набор оптимизаторов
	 */
	private ImmutableList<IDbSpaceOptimizer> baseOptimizers()
	{
		// Each call creates new instances, so the two phases never share optimizer objects.
		return ImmutableList
			.<IDbSpaceOptimizer> builder()
			.add(new ReduceTemporaryColumnsOptimizer())
			.add(new SimplifyJoinedExpressionsOptimizer())
			.build();
	}
}
