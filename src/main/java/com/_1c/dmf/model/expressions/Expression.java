package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.collect.ImmutableList;

import java.util.EnumSet;

/**
 * An expression computing a value from the rows of a row source.
 */
public abstract class Expression {
    protected static final DataTypeList BOOLEAN_TYPE =
            new DataTypeList(EnumSet.of(DataTypeKind.BOOLEAN), 0, 0, 0, 0, ImmutableList.of());

    public abstract DataTypeList getTypes();
}
