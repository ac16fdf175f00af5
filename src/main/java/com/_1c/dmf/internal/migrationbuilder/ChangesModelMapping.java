/*
 * Records in hash maps which db-space table each entity, named source and row source corresponds
 * to, and which (key, column kind) each column stores. Builders call the map methods while
 * building the db space and read the results back later with the get methods. Every getter except
 * getColumn throws IllegalArgumentException through checkMapped when nothing was recorded, and
 * mapping a key again replaces its earlier entry.
 */
package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.common.Pair;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Implementation of {@link IChangesModelMapping}
 */
public class ChangesModelMapping implements IChangesModelMapping
{
	private final Map<Entity, IDbTable> tablesByEntity = Maps.newHashMap();
	private final Map<IDbTable, Entity> entitiesByTable = Maps.newHashMap();
	private final Map<String, IDbTable> tablesByNamedSource = Maps.newHashMap();
	private final Map<IDbTable, RowSourceWithColumns> rowSourcesByTable = Maps.newHashMap();
	/**
	 * Holds one (key, kind) pair per column; keys are compared with equals, so attributes,
	 * entities and strings can all serve as keys.
	 */
	private final Map<IDbColumn, Pair<Object, DataTypeColumnKind>> columnKeys = Maps.newHashMap();

	@Override
	public void entityMapTo(Entity entity, IDbTable dbTable)
	{
		tablesByEntity.put(entity, dbTable);
		entitiesByTable.put(dbTable, entity);
	}

	@Override
	public IDbTable getTableByEntity(Entity entity)
	{
		return checkMapped(tablesByEntity.get(entity), entity);
	}

	@Override
	public Entity getEntityByTable(IDbTable dbTable)
	{
		return checkMapped(entitiesByTable.get(dbTable), dbTable);
	}

	@Override
	public void mapNamedSource(String name, IDbTable temporaryTable)
	{
		tablesByNamedSource.put(name, temporaryTable);
	}

	@Override
	public IDbTable getTableByNamedSource(String name)
	{
		return checkMapped(tablesByNamedSource.get(name), name);
	}

	@Override
	public void mapTableToRowSource(IDbTable temporaryTable, RowSourceWithColumns rowSource)
	{
		rowSourcesByTable.put(temporaryTable, rowSource);
	}

	@Override
	public RowSourceWithColumns getRowSourceByTable(IDbTable temporaryTable)
	{
		return checkMapped(rowSourcesByTable.get(temporaryTable), temporaryTable);
	}

	@Override
	public void mapColumnToRowSource(IDbColumn dbColumn, String columnName, DataTypeList columnTypes,
		DataTypeColumnKind columnKind)
	{
		// The column name becomes the key and the type list is not stored, so getColumn(table,
		// columnName, kind) later finds this column.
		mapColumn(dbColumn, columnName, columnKind);
	}

	@Override
	public void mapColumn(IDbColumn dbColumn, Object key, DataTypeColumnKind columnKind)
	{
		columnKeys.put(dbColumn, Pair.pair(key, columnKind));
	}

	@Nullable
	@Override
	public IDbColumn getColumn(IDbTable dbTable, Object key, DataTypeColumnKind columnKind)
	{
		Pair<Object, DataTypeColumnKind> columnKey = Pair.pair(key, columnKind);
		// Scans the table's own columns, so a column only matches if it belongs to dbTable; e.g.
		// after mapColumn(c, attr, STRING), getColumn(t, attr, STRING) returns c when t holds c,
		// while getColumn(t, attr, REF_ID) returns null.
		return dbTable.getColumns().stream()
			.filter(dbColumn -> columnKey.equals(columnKeys.get(dbColumn)))
			.findFirst()
			.orElse(null);
	}

	private static <T> T checkMapped(@Nullable T value, Object key)
	{
		// A missing entry fails with the key quoted, e.g. "Goods" is not mapped for
		// getTableByNamedSource("Goods").
		Preconditions.checkArgument(value != null, "\"%s\" is not mapped", key);
		return value;
	}
}
