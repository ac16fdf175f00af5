/*
 * Guice module binding IDataTypeMapper to DataTypeMapper, so injecting the interface yields a new
 * DataTypeMapper.
 */
package com._1c.dmf.internal.migrationbuilder.datatypemapping;

import com.google.inject.AbstractModule;

/**
 * Binds the data type mapper.
 */
public class DataTypeMappingModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IDataTypeMapper.class).to(DataTypeMapper.class);
    }
}
