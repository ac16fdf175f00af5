/*
 * Checks IndexNamesService, taken from Guice with TableNamesService bound as ITableNamesService,
 * on the names of indexes for a tabular section and a root entity under two compatibility modes.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming;

import com._1c.dmf.model.entities.Entity;
import com.google.inject.Guice;
import org.junit.Test;
import static com._1c.dmf.model.entities.CompatibilityMode.*;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static org.junit.Assert.*;

/** Index names. */
public class NamingTest {
    IndexNamesService names = Guice.createInjector(b -> b.bind(ITableNamesService.class).to(TableNamesService.class))
            .getInstance(IndexNamesService.class);
    @Test
    public void digestKeepsTrailingDigitsIn8310() {
        // The section ProductsListing under Document12345 is expected as
        // _Documen12345_ProductsList_IntKeyInd: both names are shortened, but the parent's
        // trailing digits survive.
        assertEquals(name("_Documen12345_ProductsList_IntKeyInd"),
                names.internalKeyIndex(entity("ProductsListing", entity("Document12345", null)), VERSION_8_3_10));
    }
    @Test
    public void tableAndSuffixWithLocalityIn8311() {
        Entity goods = entity("Goods", null);
        assertEquals(name("_Goods_S_PKL"), names.hashRefIndex(goods, VERSION_8_3_11));
        assertEquals(name("_Goods_3L"), names.index(goods, 2));
    }
    static Entity entity(String name, Entity parent) {
        // Entities get number 0; the names and parent are what the tested naming uses.
        return new Entity(name, parent, false, "", "", 0);
    }
}
