/*
 * Names the indexes of entity tables: the internal-key, hash and hash-reference indexes per entity
 * and compatibility mode, a model index by its column type kinds, and an entity index by number.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming;

import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Index;
import com._1c.dmf.sql.SqlIdentifier;

import java.util.List;

public interface IIndexNamesService
{
    SqlIdentifier internalKeyIndex(Entity entity, CompatibilityMode compatibilityMode);

    SqlIdentifier hashIndex(Entity entity, CompatibilityMode compatibilityMode);

    SqlIdentifier hashRefIndex(Entity entity, CompatibilityMode compatibilityMode);

    SqlIdentifier index(Index index, List<DataTypeKind> types);

    SqlIdentifier index(Entity entity, int indexNumber);
}
