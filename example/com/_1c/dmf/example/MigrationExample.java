/*
 * Sets up three catalog tables, either in a PostgreSQL database or in an MS SQL data source
 * object. It then describes their source and target entity models with one migration per catalog,
 * runs the prepared migration builder and prints the resulting migration model. main picks the
 * database from its single argument, prepares the data source, then calls buildMigration, which
 * takes the changes model from changesModel. The CATALOGS array drives every step, so tables,
 * entities and entity position numbers all follow its order.
 */
package com._1c.dmf.example;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.common.locale.BoolFormat;
import com._1c.dmf.common.locale.LocaleOptions;
import com._1c.dmf.common.locale.NumericFormat;
import com._1c.dmf.internal.migrationbuilder.PreparedMigrationBuilderFactory;
import com._1c.dmf.migrationbuilder.MigrationConfiguration;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.ColumnExpression;
import com._1c.dmf.model.expressions.ConstantExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.model.rowsources.EntityRowSource;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.types.mssql.MsSqlTypes;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com._1c.dmf.sqlframework.postgresql.PostgresqlDataSource;
import com._1c.dmf.stubs.mssql.MsSqlServerStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the migration of a small database: catalog Goods whose description grows from 25 to 50 characters,
 * catalog Clients that gains a NOT NULL boolean attribute, and catalog Units left unchanged.
 * Run with {@code postgresql} or {@code mssql} as its argument.
 */
public final class MigrationExample {
    /**
     * Each name becomes a table with a leading underscore, e.g. Goods gives _Goods, and its index
     * plus one goes to the Entity constructor (Goods 1, Clients 2, Units 3).
     */
    private static final String[] CATALOGS = {"Goods", "Clients", "Units"};

    private MigrationExample() {
    }

    public static void main(String[] args) throws SQLException {
        // Only exactly one argument equal to postgresql or mssql is accepted; anything else prints
        // usage and System.exit(2) ends the JVM before any data source is made.
        boolean postgresql = args.length == 1 && args[0].equals("postgresql");
        if (!postgresql && !(args.length == 1 && args[0].equals("mssql"))) {
            System.err.println("Usage: MigrationExample postgresql|mssql");
            System.exit(2);
        }
        ISqlDataSource dataSource = postgresql ? preparePostgresql() : prepareMsSql();
        // The DatabaseType given to the builder must match the data source chosen above, so both
        // come from the same flag.
        MigrationModel model = buildMigration(dataSource,
                postgresql ? DatabaseType.POSTGRESQL : DatabaseType.MS_SQL_SERVER);

        // Printing walks the schema creation, data transfer, commit and clear parts in that order;
        // new tables list all their columns, changed tables only the columns they gain.
        model.getSchemaCreation().getNewTables().forEach(table -> System.out.println("new table " + table.getName()
                + " " + columns(table.getColumns())));
        model.getSchemaCreation().getChangedTables().forEach(table -> System.out.println("changed table "
                + table.getName() + " gains " + columns(table.getNewColumns())));
        model.getDataTransfer().getTransfers().forEach(transfer -> System.out.println(
                transfer.getClass().getSimpleName() + " into " + transfer.getTargetTable()));
        model.getCommit().getRenames().forEach(rename -> System.out.println("rename at commit "
                + rename.getDbObjectType() + " " + rename.getOldName() + " to " + rename.getNewName()));
        model.getClear().getDeletedObjects().forEach(deleted -> System.out.println("drop "
                + deleted.getDbObjectType() + " " + deleted.getName()));
    }

    /**
     * The locale options tell the builder that booleans are written true and false, numbers use
     * '.' and dates yyyy-MM-dd; the changes model is rebuilt on every call.
     */
    public static MigrationModel buildMigration(ISqlDataSource dataSource, DatabaseType databaseType) {
        MigrationConfiguration configuration = new MigrationConfiguration(databaseType,
                new LocaleOptions(new BoolFormat("true", "false"), new NumericFormat('.'), "yyyy-MM-dd"));
        return new PreparedMigrationBuilderFactory().create(changesModel(), dataSource, configuration)
                .buildMigration().getMigrationModel();
    }

    public static ChangesModel changesModel() {
        List<Entity> source = new ArrayList<>();
        List<Entity> target = new ArrayList<>();
        List<Migration> migrations = new ArrayList<>();
        for (String name : CATALOGS) {
            Entity sourceEntity = catalog(name, 25);
            // Every source entity uses length 25, matching the created columns; only the Goods
            // target gets 50, so Goods is the catalog whose description widens.
            Entity targetEntity = catalog(name, name.equals("Goods") ? 50 : 25);
            if (name.equals("Clients")) {
                // Active exists only in the Clients target, not in any source entity or created
                // table.
                targetEntity.addAttribute("Active", types(DataTypeKind.BOOLEAN, 0), false, false);
            }
            EntityRowSource rowSource = new EntityRowSource(sourceEntity);
            Map<Attribute, Expression> expressions = new HashMap<>();
            for (Attribute attribute : targetEntity.getAttributes()) {
                // Every target attribute needs an expression: existing ones copy the source column
                // of the same name, while Active, having no source column, is filled with the
                // constant false typed by its own type list.
                expressions.put(attribute, attribute.getName().equals("Active")
                        ? new ConstantExpression(false, attribute.getTypes())
                        : new ColumnExpression(rowSource, attribute.getName()));
            }
            source.add(sourceEntity);
            target.add(targetEntity);
            migrations.add(new Migration(targetEntity, rowSource, null, null, expressions));
        }
        // Both entity models use VERSION_8_3_10, and the entity and migration lists follow
        // CATALOGS order.
        return new ChangesModel(new EntitiesModel(CompatibilityMode.VERSION_8_3_10, source, List.of()),
                new EntitiesModel(CompatibilityMode.VERSION_8_3_10, target, List.of()), migrations, List.of());
    }

    /**
     * Each connection setting is read from its PG environment variable and falls back to a default
     * when that variable is unset.
     */
    public static ISqlDataSource preparePostgresql() throws SQLException {
        String url = "jdbc:postgresql://" + setting("PGHOST", "localhost") + ":" + setting("PGPORT", "5432") + "/"
                + setting("PGDATABASE", "dmf_test");
        String user = setting("PGUSER", "postgres");
        String password = setting("PGPASSWORD", "");
        // try-with-resources closes the statement and connection before returning; the data source
        // receives the same URL and credentials, not this connection.
        try (Connection connection = DriverManager.getConnection(url, user, password);
                Statement statement = connection.createStatement()) {
            for (String name : CATALOGS) {
                // Dropping first lets the example run repeatedly against the same database; the
                // quoted names keep their case, so the table is _Goods rather than _goods.
                statement.execute("DROP TABLE IF EXISTS \"_" + name + "\"");
                statement.execute("CREATE TABLE \"_" + name + "\" (\"_IDRRef\" bytea NOT NULL PRIMARY KEY, "
                        + "\"_Description\" varchar(25))");
                // Two rows with distinct ids give the migration data to transfer; varchar(25)
                // above matches the source description length.
                statement.execute("INSERT INTO \"_" + name + "\" VALUES ('\\x01', 'first'), ('\\x02', 'second')");
            }
        }
        return new PostgresqlDataSource(url, user, password);
    }

    /**
     * Describes the same three tables with binary(16) ids and nvarchar(25) descriptions, each
     * holding one row, and returns that object as the data source.
     */
    public static ISqlDataSource prepareMsSql() {
        MsSqlServerStandIn standIn = new MsSqlServerStandIn();
        for (String name : CATALOGS) {
            standIn.addTable(new CreateTableOperator(SqlIdentifier.name("_" + name), List.of(
                    new Column(SqlIdentifier.name("_IDRRef"),
                            new ColumnDefinition(MsSqlTypes.binary(16), false, null, null, true)),
                    new Column(SqlIdentifier.name("_Description"),
                            new ColumnDefinition(MsSqlTypes.nvarchar(25), true, null, null, false)))),
                    List.of(Map.of("_IDRRef", new byte[16], "_Description", "first")));
        }
        return standIn;
    }

    private static Entity catalog(String name, int descriptionLength) {
        // indexOf gives 0 for Goods, so the last argument is the catalog's 1-based position in
        // CATALOGS.
        Entity entity = new Entity(name, null, true, "", "", Arrays.asList(CATALOGS).indexOf(name) + 1);
        // A single REF kind that lists only the entity's own name; DataTypeMapper maps such a list
        // to one REF_ID column.
        entity.addAttribute("IDRRef", new DataTypeList(EnumSet.of(DataTypeKind.REF), 0, 0, 0, 0, List.of(name)),
                false, true);
        entity.addAttribute("Description", types(DataTypeKind.STRING, descriptionLength), true, false);
        return entity;
    }

    /**
     * Builds a one-kind type list with the given string length, zero for the other sizes and no
     * referenced entities; Active passes 0.
     */
    private static DataTypeList types(DataTypeKind kind, int stringLength) {
        return new DataTypeList(EnumSet.of(kind), stringLength, 0, 0, 0, List.of());
    }

    private static String columns(List<Column> columns) {
        return columns.stream().map(column -> column.getName() + " " + column.getDefinition())
                .collect(Collectors.joining(", "));
    }

    /**
     * Falls back to the default only when the variable is not set at all.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null ? defaultValue : value;
    }
}
