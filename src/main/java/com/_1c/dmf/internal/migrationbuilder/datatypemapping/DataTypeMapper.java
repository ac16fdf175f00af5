/*
 * Turns an attribute's type list into the ordered list of column kinds that store it. A TYPE
 * column comes first for composite lists, followed by the value column or columns of each kind in
 * the set's iteration order.
 */
package com._1c.dmf.internal.migrationbuilder.datatypemapping;

import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * Maps a type list to a TYPE column (composite lists) and one value column per kind, in kind order.
 */
public class DataTypeMapper implements IDataTypeMapper {

    @Override
    public List<DataTypeColumnKind> getTypesMapping(DataTypeList types) {
        Set<DataTypeKind> kinds = types.getKinds();
        // UNDEFINED alone counts as composite, so {UNDEFINED} maps to [TYPE] only, while {STRING}
        // maps to [STRING] and {BOOLEAN, STRING} starts with TYPE.
        boolean composite = kinds.size() > 1 || kinds.contains(DataTypeKind.UNDEFINED);
        ImmutableList.Builder<DataTypeColumnKind> columns = ImmutableList.builder();
        if (composite) {
            columns.add(DataTypeColumnKind.TYPE);
        }
        for (DataTypeKind kind : kinds) {
            switch (kind) {
                case BINARY -> columns.add(DataTypeColumnKind.BINARY);
                case BOOLEAN -> columns.add(DataTypeColumnKind.BOOLEAN);
                case DATETIME -> columns.add(DataTypeColumnKind.DATETIME);
                case NUMERIC -> columns.add(DataTypeColumnKind.NUMERIC);
                case REF -> {
                    // A reference needs a table id when other kinds share the list or several
                    // entities are allowed: {REF} to one entity gives [REF_ID], to two gives
                    // [REF_TABLE_ID, REF_ID].
                    if (composite || types.getRefEntities().size() > 1) {
                        columns.add(DataTypeColumnKind.REF_TABLE_ID);
                    }
                    columns.add(DataTypeColumnKind.REF_ID);
                }
                case ROWVERSION -> columns.add(DataTypeColumnKind.ROWVERSION);
                case STRING -> columns.add(DataTypeColumnKind.STRING);
                case UNDEFINED -> {
                }
            }
        }
        return columns.build();
    }
}
