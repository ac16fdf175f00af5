/*
 * Guice module that wires the db space builder layer: the builder factory, the db object factory
 * and the table and index naming services, each interface bound to one concrete class.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.IIndexNamesService;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.ITableNamesService;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.IndexNamesService;
import com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming.TableNamesService;
import com.google.inject.AbstractModule;

/**
 * Binds the db space builders' factory and services.
 */
public class DbSpaceBuildersModule extends AbstractModule {
    @Override
    protected void configure() {
        // No scope is given here, so Guice creates a new instance per injection unless the
        // implementation class declares its own scope.
        bind(IDbSpaceBuilderFactory.class).to(DbSpaceBuilderFactory.class);
        bind(IDbObjectFactory.class).to(DbObjectFactory.class);
        bind(ITableNamesService.class).to(TableNamesService.class);
        bind(IIndexNamesService.class).to(IndexNamesService.class);
    }
}
