/*
 * Guice module binding the db space converter, its names map factory and its validator to their
 * default implementations.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com.google.inject.AbstractModule;

/**
 * Binds the db space converter and its services.
 */
public class DbSpaceConverterModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IDbSpaceConverter.class).to(DbSpaceConverter.class);
        bind(INamesMapFactory.class).to(NamesMapFactory.class);
        bind(IDbSpaceValidator.class).to(DbSpaceValidator.class);
    }
}
