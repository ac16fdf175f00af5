/*
 * Builds small source and target entity models in the instance lists, registers matching tables
 * and rows on db, and runs everything through PreparedMigrationBuilderFactory in build(). The
 * helpers add state in a fixed order: source() creates a table and its source entity, entity()
 * creates a target entity, and migrate() or moves.add() records the migration. build() must
 * therefore come last. JUnit creates a fresh instance for each test, so every test starts with
 * empty lists. Each test then inspects the transfers, indexes, controls or clear stage of the
 * resulting MigrationModel, or expects a MigrationBuilderException with an exact message.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.common.locale.*;
import com._1c.dmf.internal.migrationbuilder.PreparedMigrationBuilderFactory;
import com._1c.dmf.migrationbuilder.*;
import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.changes.*;
import com._1c.dmf.model.entities.*;
import com._1c.dmf.model.expressions.*;
import com._1c.dmf.model.migration.*;
import com._1c.dmf.model.migration.Control.ControlItem;
import com._1c.dmf.model.migration.DataTransfer.*;
import com._1c.dmf.model.rowsources.*;
import com._1c.dmf.sql.*;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.operators.*;
import com._1c.dmf.stubs.mssql.MsSqlServerStandIn;
import com.google.common.collect.Iterables;
import org.junit.Test;

import java.util.*;

import static com._1c.dmf.common.DatabaseType.MS_SQL_SERVER;
import static com._1c.dmf.model.entities.CompatibilityMode.VERSION_8_3_10;
import static com._1c.dmf.model.entities.DataTypeKind.*;
import static com._1c.dmf.sql.SqlIdentifier.name;
import static com._1c.dmf.sql.expressions.SqlExpressions.*;
import static com._1c.dmf.sql.types.mssql.MsSqlTypes.*;
import static org.junit.Assert.*;

/** The db space builders as the factory joins them, on small models and the MS SQL Server stand-in. */
public class DbSpaceBuildersTest {
    /**
     * One id shared by the source and target separators, so both sides name the same separator, as
     * the message in separatorOfOtherTypes shows.
     */
    private static final UUID AREA = UUID.randomUUID();
    /**
     * Numeric of precision 5 and string of length 10 in one attribute;
     * equalityWithCompositeValueComparesTypeAndSharedKindsOnly creates matching _Val_N and _Val_S
     * columns.
     */
    private static final DataTypeList COMPOSITE = new DataTypeList(EnumSet.of(NUMERIC, STRING), 10, 5, 0, 0, List.of());
    /**
     * The database the builder reads; tests add tables and rows to it through addTable before
     * calling build().
     */
    private final MsSqlServerStandIn db = new MsSqlServerStandIn();
    /**
     * An entity's index in its list plus one becomes its number in entity().
     */
    private final List<Entity> src = new ArrayList<>(), tgt = new ArrayList<>();
    /**
     * source() adds a numeric column for each source separator already present, so separators must
     * be added before the tables that carry them.
     */
    private final List<Separator> sSeps = new ArrayList<>(), tSeps = new ArrayList<>();
    private final List<Migration> moves = new ArrayList<>();
    private final List<ControlDefinition> controls = new ArrayList<>();

    @Test
    public void existingTabularSectionIsMigratedWithItsParentReference() {
        var doc = source("Doc", List.of());
        migrate(entity(tgt, "Doc", null, 10), doc);
        var rows = new EntityRowSource(entity(src, "Items", doc, 10));
        // The tabular section's table is added by hand because source() would give it _IDRRef
        // rather than the parent reference and the key field.
        db.addTable(new CreateTableOperator(name("_Doc_Items"), List.of(column("_Doc_IDRRef", binary(16)),
                column("_KeyField", binary(4)), column("_Name", nvarchar(10)))), List.of());
        var items = entity(tgt, "Items", tgt.get(0), 10);
        var map = copy(items, rows);
        // Price is a new attribute filled from the source Name, so it lands in a new column
        // _Price_NO.
        map.put(items.addAttribute("Price", type(STRING, 10), true, false), new ColumnExpression(rows, "Name"));
        // The fourth argument supplies the parent reference from the source's Doc_IDRRef column.
        moves.add(new Migration(items, rows, null, new ColumnExpression(rows, "Doc_IDRRef"), map));
        var model = build();
        // getOnlyElement fails the test if there are zero transfers or several; the table is
        // updated in place rather than copied.
        var transfer = (IntraTableTransfer) Iterables.getOnlyElement(model.getDataTransfer().getTransfers());
        assertEquals(name("_Price_NO"), transfer.getColumns().get(0).getColumnName());
        var index = Iterables.getOnlyElement(model.getIndexCreation().getNewIndexes());
        // The new index covers the parent reference followed by the key field.
        assertEquals(List.of(name("_Doc_IDRRef"), name("_KeyField")), index.getColumns());
    }

    @Test
    public void namedRowSourceTableIsFilledFirstAndDropped() {
        var model = joinNamed(false);
        var transfers = model.getDataTransfer().getTransfers();
        assertEquals(2, transfers.size());
        // The first transfer fills a temporary table whose generated name starts with _tempTable.
        // The second transfer joins it as the right source, so the first must run before it.
        var temp = transfers.get(0).getTargetTable();
        assertTrue(temp.toString().startsWith("_tempTable"));
        var join = (JoinedTable) ((IntraTableTransfer) transfers.get(1)).getSource();
        assertEquals(temp, ((TableReference) join.getRightSource()).getTableName());
        // The temporary table is dropped afterwards as a whole table, with no parent table name.
        assertTrue(model.getClear().getDeletedObjects().stream()
                .anyMatch(d -> d.getName().equals(temp) && d.getTableName() == null));
    }

    @Test
    public void namedRowSourcesClashing() {
        // Two different definitions that share the name N must be rejected with this exact
        // message.
        fails(() -> joinNamed(true), "Different named row sources are named N");
    }

    @Test
    public void separatorFromSourceSeparator() {
        // Both separators have precision 7, so the types match.
        separated(7);
        var transfer = (InDatabaseTransfer) Iterables.getOnlyElement(build().getDataTransfer().getTransfers());
        assertEquals(name("_New_NO"), transfer.getTargetTable());
        // The target's _Area is filled directly from the _Area column of the source table _Old.
        var area = (ColumnSqlExpression) transfer.getSelect().getColumns().stream()
                .filter(a -> a.getName().equals(name("_Area"))).findAny().orElseThrow().getExpression();
        assertEquals(name("_Area"), area.getName());
        assertEquals(name("_Old"), ((TableReference) area.getTableSource()).getTableName());
    }

    @Test
    public void separatorOfOtherTypes() {
        // A target precision of 8 against a source precision of 7 makes the separator types
        // differ.
        separated(8);
        fails(this::build, "Separators " + AREA + " must have same type");
    }

    @Test
    public void criticalControlIsPrecondition() {
        var a = source("A", List.of());
        migrate(entity(tgt, "A", null, 10), a);
        var rows = new EntityRowSource(a);
        var name = new ColumnExpression(rows, "Name");
        // The first argument true marks the control as critical. A critical control must appear
        // among the preconditions and not among the controls.
        controls.add(new ControlDefinition(true, new ControlStaticInfo("C1", List.of("Name")), new RowSourceWithColumns(
                rows, List.of(new RowSourceWithColumns.Column("Name", name, true))),
                new EqualsExpression(name, new ConstantExpression("x", type(STRING, 10)))));
        var model = build();
        assertEquals(List.of("C1"), model.getPreconditions().getItems().stream().map(ControlItem::getCode).toList());
        assertTrue(model.getControls().getItems().isEmpty());
    }

    @Test
    public void sourceTableMissing() {
        // The source entity is added without source(), so db has no table _A for it.
        migrate(entity(tgt, "A", null, 20), entity(src, "A", null, 10));
        fails(this::build, "Table _A is not found in the database");
    }

    @Test
    public void sourceColumnMissing() {
        migrate(entity(tgt, "A", null, 20), entity(src, "A", null, 10));
        // The table exists but holds only _IDRRef, so reading the Name attribute fails.
        db.addTable(new CreateTableOperator(name("_A"), List.of(column("_IDRRef", binary(16)))), List.of());
        fails(this::build, "Table _A does not have column _Name");
    }

    @Test
    public void valueOfOneKindFillsTheColumnsOfSeveralKinds() {
        var a = source("A", List.of(), column("_Val", nvarchar(10)));
        a.addAttribute("Val", type(STRING, 10), true, false);
        var target = entity(tgt, "A", null, 10);
        // The target widens Val to string or reference, so one source string column must fill a
        // type column and a string column.
        target.addAttribute("Val", new DataTypeList(EnumSet.of(STRING, REF), 10, 0, 0, 0, List.of("A")), true, false);
        migrate(target, a);
        var transfer = (IntraTableTransfer) Iterables.getOnlyElement(build().getDataTransfer().getTransfers());
        var values = new HashMap<SqlIdentifier, SqlExpression>();
        transfer.getColumns().forEach(c -> values.put(c.getColumnName(), c.getTransfer()));
        // The type column is set to a one-byte constant, while the string column copies _Val.
        assertEquals(constant(binary(1), new byte[] {5}), values.get(name("_Val_TYPE_NO")));
        assertEquals(name("_Val"), ((ColumnSqlExpression) values.get(name("_Val_S_NO"))).getName());
    }

    @Test
    public void equalityWithCompositeValueComparesTypeAndSharedKindsOnly() {
        var a = source("A", List.of(Map.of("_Val_TYPE", new byte[] {3})), column("_Val_TYPE", binary(1)),
                column("_Val_N", numeric(5, 0)), column("_Val_S", nvarchar(10)));
        // Comparing with a string constant checks only the type column and _Val_S. _Val_N is left
        // out because the constant has no numeric kind.
        var rows = filtered(a, "Val", COMPOSITE, new ConstantExpression("abc", type(STRING, 10)));
        var from = (TableReference) rows.getFrom();
        assertEquals(and(eq(new ColumnSqlExpression(from, name("_Val_TYPE")), constant(binary(1), new byte[] {5})),
                eq(new ColumnSqlExpression(from, name("_Val_S")), constant(nvarchar(10), "abc"))), rows.getWhere());
    }

    @Test
    public void booleanValueIsTheConditionThatItIsTrue() {
        // With no value, filtered() uses the boolean attribute itself as the condition, which
        // becomes a comparison of _Active with true as binary(1).
        var rows = filtered(source("A", List.of(Map.of("_Active", false)), column("_Active", binary(1))), "Active",
                type(BOOLEAN, 0), null);
        var active = new ColumnSqlExpression((TableReference) rows.getFrom(), name("_Active"));
        assertEquals(eq(active, constant(binary(1), true)), rows.getWhere());
    }

    @Test
    public void indexOnCompositeAttributeIsNamedByAllItsKinds() {
        var target = entity(tgt, "A", null, 10);
        // The indexed attribute is composite, so the expected name _A_ByVal_NS_NO carries a part
        // for its kinds.
        target.addIndex("ByVal", List.of(target.addAttribute("Val", COMPOSITE, true, false)), false);
        migrate(target, source("A", List.of()));
        assertTrue(build().getIndexCreation().getNewIndexes().stream()
                .anyMatch(index -> index.getName().equals(name("_A_ByVal_NS_NO"))));
    }

    @Test
    public void caseHoldsTheTypesOfAllItsResults() {
        var string = new CaseExpression.When(new ConstantExpression(true, type(BOOLEAN, 0)),
                new ConstantExpression("abc", type(STRING, 3)));
        var fraction = new CaseExpression.When(string.getCondition(),
                new ConstantExpression(0.5, new DataTypeList(EnumSet.of(NUMERIC), 0, 3, 2, 0, List.of())));
        // Worked example: the numeric part needs 5 integer digits from the default and 2 fraction
        // digits from 0.5, giving precision 7 and scale 2. The string part keeps length 3.
        assertEquals(new DataTypeList(EnumSet.of(NUMERIC, STRING), 3, 7, 2, 0, List.of()), new CaseExpression(
                List.of(string, fraction), new ConstantExpression(5, type(NUMERIC, 5))).getTypes());
    }

    /** Migrates A, filtered by the new attribute, or by its equality with the value. */
    private SelectOperator filtered(Entity a, String attribute, DataTypeList types, Expression value) {
        // The attribute is added only to the source entity A. The target A gets just the standard
        // attributes, so copy() leaves the new attribute unmapped and it serves only as a filter.
        a.addAttribute(attribute, types, true, false);
        var rows = new EntityRowSource(a);
        var read = new ColumnExpression(rows, attribute);
        var target = entity(tgt, "A", null, 10);
        // A null value means the read of the attribute itself is the filter.
        moves.add(new Migration(target, rows, value == null ? read : new EqualsExpression(read, value), null,
                copy(target, rows)));
        // Returns the select of the single in-database transfer, whose where clause the callers
        // check.
        return ((InDatabaseTransfer) Iterables.getOnlyElement(build().getDataTransfer().getTransfers())).getSelect();
    }

    private MigrationModel joinNamed(boolean clash) {
        var a = new EntityRowSource(source("A", List.of()));
        var target = entity(tgt, "A", null, 10);
        var label = target.addAttribute("Label", type(STRING, 10), true, false);
        var named = named(new EntityRowSource(source("B", List.of())));
        var map = copy(target, a);
        map.put(label, new ColumnExpression(named, "Label"));
        // Rows of A are joined to N where A's IDRRef equals N's Ref, and the target's Label is
        // read from N.
        var on = new EqualsExpression(new ColumnExpression(a, "IDRRef"), new ColumnExpression(named, "Ref"));
        var rows = new LeftJoinRowSource(a, named, on);
        // With clash, the join is joined again with a second definition named N, built over A's
        // rows, so two different definitions share one name.
        moves.add(new Migration(target, clash ? new LeftJoinRowSource(rows, named(a), on) : rows, null, null, map));
        return build();
    }

    /**
     * Defines N with columns Ref from IDRRef and Label from Name. Each call makes a new
     * definition, even for the same row source.
     */
    private static NamedRowSourceDefinition named(RowSource from) {
        return new NamedRowSourceDefinition("N", new RowSourceWithColumns(from, List.of(
                new RowSourceWithColumns.Column("Ref", new ColumnExpression(from, "IDRRef"), false),
                new RowSourceWithColumns.Column("Label", new ColumnExpression(from, "Name"), true))));
    }

    /**
     * Adds one separator to both sides with the given target precision, then migrates Old into a
     * new target New. The separator is added first because source() reads sSeps when it creates
     * _Old.
     */
    private void separated(int precision) {
        sSeps.add(new Separator(AREA, "Area", type(NUMERIC, 7)));
        tSeps.add(new Separator(AREA, "Area", type(NUMERIC, precision)));
        migrate(entity(tgt, "New", null, 10), source("Old", List.of()));
    }

    /**
     * Gives each entity its list size plus one as its number. Only root entities get the IDRRef
     * reference attribute, which refers to the entity itself, and a positive length adds a string
     * Name.
     */
    private static Entity entity(List<Entity> model, String name, Entity parent, int length) {
        var entity = new Entity(name, parent, true, "", "", model.size() + 1);
        if (parent == null) {
            entity.addAttribute("IDRRef", type(REF, 0, name), false, true);
        }
        if (length > 0) {
            entity.addAttribute("Name", type(STRING, length), true, false);
        }
        model.add(entity);
        return entity;
    }

    /**
     * Uses length both as the string length and as the numeric precision, so type(NUMERIC, 7) has
     * precision 7; the remaining numbers are zero.
     */
    private static DataTypeList type(DataTypeKind kind, int length, String... refs) {
        return new DataTypeList(EnumSet.of(kind), length, length, 0, 0, List.of(refs));
    }

    /**
     * Creates table _name with _IDRRef, _Name, the extra columns and then one column per source
     * separator, and fills it with the given rows. It returns a root source entity whose Name has
     * length 10.
     */
    private Entity source(String name, List<Map<String, Object>> rows, Column... more) {
        var columns = new ArrayList<Column>(List.of(column("_IDRRef", binary(16)), column("_Name", nvarchar(10))));
        columns.addAll(List.of(more));
        // Separator columns take the separator's precision with scale 0.
        sSeps.forEach(s -> columns.add(column("_" + s.getName(), numeric(s.getTypes().getNumericPrecision(), 0))));
        db.addTable(new CreateTableOperator(name("_" + name), columns), rows);
        return entity(src, name, null, 10);
    }

    private static Column column(String n, SqlType type) {
        // Only _Name is nullable; only _IDRRef gets true for the last flag.
        return new Column(name(n), new ColumnDefinition(type, n.equals("_Name"), null, null, n.equals("_IDRRef")));
    }

    /**
     * Maps each target attribute whose name the row source has as a column to a read of that
     * column. Attributes that the source lacks, such as new ones, stay unmapped.
     */
    private static Map<Attribute, Expression> copy(Entity target, RowSource from) {
        Map<Attribute, Expression> map = new HashMap<>();
        target.getAttributes().stream().filter(a -> from.getColumnTypes(a.getName()) != null)
                .forEach(a -> map.put(a, new ColumnExpression(from, a.getName())));
        return map;
    }

    private void migrate(Entity target, Entity source) {
        var rows = new EntityRowSource(source);
        moves.add(new Migration(target, rows, null, null, copy(target, rows)));
    }

    /**
     * Builds from all the state gathered so far, with VERSION_8_3_10 on both sides, MS_SQL_SERVER
     * and fixed locale options.
     */
    private MigrationModel build() {
        var model = new ChangesModel(new EntitiesModel(VERSION_8_3_10, src, sSeps),
                new EntitiesModel(VERSION_8_3_10, tgt, tSeps), moves, controls);
        return new PreparedMigrationBuilderFactory().create(model, db, new MigrationConfiguration(MS_SQL_SERVER,
                new LocaleOptions(new BoolFormat("1", "0"), new NumericFormat('.'), "d")))
                .buildMigration().getMigrationModel();
    }

    private static void fails(Runnable run, String message) {
        // The exception must be a MigrationBuilderException whose message equals the given text
        // exactly.
        assertEquals(message, assertThrows(MigrationBuilderException.class, run::run).getMessage());
    }
}
