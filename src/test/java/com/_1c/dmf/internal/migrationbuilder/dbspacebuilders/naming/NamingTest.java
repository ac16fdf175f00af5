package com._1c.dmf.internal.migrationbuilder.dbspacebuilders.naming;

import com._1c.dmf.internal.migrationbuilder.dbspace.*;
import com._1c.dmf.internal.migrationbuilder.dbspace.impl.DbObjectFactory;
import com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.*;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.google.inject.Guice;
import org.junit.Test;
import java.util.List;
import static com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition.*;
import static com._1c.dmf.model.entities.CompatibilityMode.*;
import static com._1c.dmf.model.entities.DataTypeKind.*;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.SqlType.type;
import static org.junit.Assert.*;

/** Index names and names around the commit. */
public class NamingTest {
    IndexNamesService names = Guice.createInjector(b -> b.bind(ITableNamesService.class).to(TableNamesService.class))
            .getInstance(IndexNamesService.class);
    @Test
    public void digestKeepsTrailingDigitsIn8310() {
        assertEquals(name("_Documen12345_ProductsList_IntKeyInd"),
                names.internalKeyIndex(entity("ProductsListing", entity("Document12345", null)), VERSION_8_3_10));
        assertEquals(name("_Catal1234567_ByCode_SR"),
                names.index(entity("Catalog1234567", null).addIndex("ByCode", List.of(), false), List.of(STRING, REF)));
    }
    @Test
    public void tableAndSuffixWithLocalityIn8311() {
        Entity goods = entity("Goods", null);
        assertEquals(name("_Goods_S_PKL"), names.hashRefIndex(goods, VERSION_8_3_11));
        assertEquals(name("_Goods_3L"), names.index(goods, 2));
    }
    @Test
    public void oneSidedTablesRenamedAtCommit() {
        var f = new DbObjectFactory();
        var s = f.createDbSpace();
        var d = new ColumnDefinition(type("int"), true, null, null, false);
        var t = s.addTable(SOURCE, f.createDbTable(name("t"), false), null, null);
        var u = s.addTable(TARGET, f.createDbTable(name("u"), false), null, null);
        var b = s.addTable(SOURCE, f.createDbTable(name("b"), false), null, null);
        b.addProjection(TARGET, f.createDbTable(name("b"), false));
        var k = b.addColumn(SOURCE, f.createDbColumn(name("k"), d));
        k.addProjection(TARGET, f.createDbColumn(name("k"), d));
        var v = u.addColumn(TARGET, f.createDbColumn(name("v"), d));
        var m = new NamesMapFactory().createNamesMap(s);
        assertNames(m, t, "t", "t_OO");
        assertNames(m, u, "u_NO", "u");
        assertNames(m, k, "k", "k");
        assertNames(m, v, "v", "v");
    }
    static Entity entity(String name, Entity parent) {
        return new Entity(name, parent, false, "", "", 0);
    }
    static void assertNames(NamesMap m, IDbObject<?> o, String before, String after) {
        assertEquals(List.of(name(before), name(after), !before.equals(after)),
                List.of(m.beforeCommit(o), m.afterCommit(o), m.renameNeeded(o)));
    }
}
