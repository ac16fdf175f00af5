package com._1c.dmf.internal.migrationbuilder.datatypemapping;

import com._1c.dmf.model.entities.DataTypeList;

import java.util.List;

/**
 * Maps the types of the entity model to the columns that store them.
 */
public interface IDataTypeMapper {

    /**
     * The kinds of the columns that store a value of the given types, in column order
     */
    List<DataTypeColumnKind> getTypesMapping(DataTypeList types);
}
