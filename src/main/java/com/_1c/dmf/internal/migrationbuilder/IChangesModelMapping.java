package com._1c.dmf.internal.migrationbuilder;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;

import javax.annotation.Nullable;

/**
 * What each object of the changes model became in the db space
 */
public interface IChangesModelMapping
{
	void entityMapTo(Entity entity, IDbTable dbTable);

	IDbTable getTableByEntity(Entity entity);

	Entity getEntityByTable(IDbTable dbTable);

	void mapNamedSource(String name, IDbTable temporaryTable);

	IDbTable getTableByNamedSource(String name);

	void mapTableToRowSource(IDbTable temporaryTable, RowSourceWithColumns rowSource);

	RowSourceWithColumns getRowSourceByTable(IDbTable temporaryTable);

	void mapColumnToRowSource(IDbColumn dbColumn, String columnName, DataTypeList columnTypes,
		DataTypeColumnKind columnKind);

	/**
	 * Remember the column of a value kind; the key is an attribute, a separator, a tabular section's parent (its parent
	 * reference), the tabular section (its internal key) or a named row source's column name
	 */
	void mapColumn(IDbColumn dbColumn, Object key, DataTypeColumnKind columnKind);

	/**
	 * The table's column of the key's value kind, or null
	 */
	@Nullable
	IDbColumn getColumn(IDbTable dbTable, Object key, DataTypeColumnKind columnKind);
}
