/*
 * A DBMS's column definitions: given a column kind from DataTypeMapper, the attribute's type list
 * and the compatibility mode, an implementation returns that column's SQL definition.
 */
package com._1c.dmf.internal.migrationbuilder.dbmsfeature;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.sql.operators.ColumnDefinition;

/**
 * Column definitions of the DBMS
 */
public interface ISqlColumnService
{
	ColumnDefinition attribute(DataTypeColumnKind columnKind, DataTypeList types, CompatibilityMode compatibilityMode);
}
