/*
 * Builds a migration model by running ordered build phases over one database space created per
 * call. Within a phase, the builders fill the space using a shared mapping, and then the
 * optimizers rewrite it, reporting the tables they used. The converter then turns the space and
 * those tables into a migration model. The used non-temporary tables are mapped back to entities
 * through the same mapping.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.IDbSpaceConverter;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.WithUsedDbTables;
import com._1c.dmf.migrationbuilder.IMigrationBuilder;
import com._1c.dmf.model.migration.MigrationModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Готовый технологический построитель миграций.
 * Содержит инициализированные компоненты, содержит в себе
 * все необходимые компоненты по построению миграции.
 * Инициализация компонентов выполняется при создании экземпляра,
 * а не в {@link #buildMigration()}
 *
 */
public class PreparedMigrationBuilder implements IPreparedMigrationBuilder
{
	private final IDbObjectFactory dbObjectFactory;
	/**
	 * Phases run in list order, so a later phase works on the space as the builders and optimizers
	 * of earlier phases left it.
	 */
	private final ImmutableList<BuildPhase> buildPhases;
	private final IDbSpaceConverter dbSpaceConverter;

	public PreparedMigrationBuilder(
		IDbObjectFactory dbObjectFactory,
		ImmutableList<BuildPhase> buildPhases,
		IDbSpaceConverter dbSpaceConverter)
	{
		// Guava throws NullPointerException with the given message, so a missing component fails
		// here rather than inside buildMigration.
		Preconditions.checkNotNull(dbObjectFactory, "dbObjectFactory must not be null");
		Preconditions.checkNotNull(buildPhases, "buildPhases must not be null");
		Preconditions.checkNotNull(dbSpaceConverter, "dbSpaceConverter must not be null");

		this.dbObjectFactory = dbObjectFactory;
		this.buildPhases = buildPhases;
		this.dbSpaceConverter = dbSpaceConverter;
	}

	@Override
	public IMigrationBuilder.ExtendedMigrationModel buildMigration()
	{
		// создание корневого БД пространства
		IDbSpace dbSpace = dbObjectFactory.createDbSpace();
		// One mapping per call. Every builder of every phase receives it, and it is queried at the
		// end to turn used tables into entities.
		IChangesModelMapping mapping = new ChangesModelMapping();

		// This set spans all phases, so a table reported by several optimizers reaches the
		// converter once.
		Set<IDbTable> usedDbTablesInOptimization = Sets.newHashSet();

		// выполнение фаз
		for (BuildPhase phase : buildPhases)
		{
			// построение БД пространства
			for (IDbSpaceBuilder builder : phase.getBuilders())
				builder.build(dbSpace, mapping);

			// оптимизация БД пространства
			for (IDbSpaceOptimizer optimizer : phase.getOptimizers())
			{
				// An optimizer must not return null, because addAll on null throws
				// NullPointerException.
				Set<IDbTable> tables = optimizer.optimize(dbSpace);
				usedDbTablesInOptimization.addAll(tables);
			}
		}

		// конвертация в миграционную модель
		WithUsedDbTables<MigrationModel> migrationModelAndUsedTables =
			dbSpaceConverter.convertToMigrationModel(dbSpace, usedDbTablesInOptimization);
		// Temporary tables are dropped before the entity lookup. ImmutableSet.copyOf collapses
		// tables mapping to the same entity and throws if a lookup yields null.
		return new IMigrationBuilder.ExtendedMigrationModel(
			migrationModelAndUsedTables.getResult(),
			ImmutableSet.copyOf(
				migrationModelAndUsedTables.getUsedTables()
					.stream()
					.filter(dbTable -> !dbTable.isTemporary())
					.map(mapping::getEntityByTable).iterator()));
	}

	/**
	 * Фаза построения: набор построителей и выполняемых после них оптимизаторов
	 */
	public static class BuildPhase
	{
		private final ImmutableList<IDbSpaceBuilder> builders;
		private final ImmutableList<IDbSpaceOptimizer> optimizers;

		/**
		 * Both lists are kept as given; buildMigration always runs a phase's builders before its
		 * optimizers.
		 */
		public BuildPhase(ImmutableList<IDbSpaceBuilder> builders, ImmutableList<IDbSpaceOptimizer> optimizers)
		{
			Preconditions.checkNotNull(builders, "builders must not be null");
			Preconditions.checkNotNull(optimizers, "optimizers must not be null");

			this.builders = builders;
			this.optimizers = optimizers;
		}

		public ImmutableList<IDbSpaceBuilder> getBuilders()
		{
			return builders;
		}

		public ImmutableList<IDbSpaceOptimizer> getOptimizers()
		{
			return optimizers;
		}
	}
}
