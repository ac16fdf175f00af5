/*
 * Rebuilds table and index definitions from the PostgreSQL catalogs by running two fixed queries.
 * Each query runs on a fresh connection from the supplier, which is closed once the rows are read.
 * Column rows are grouped by table into create-table operators, and index rows map one to one to
 * create-index operators. Only tables of the public schema are read, and a table with no columns
 * yields no rows and so no operator.
 */
package com._1c.dmf.sqlframework.postgresql;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com._1c.dmf.sqlframework.ISqlIntrospection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Reads the tables and indexes of the {@code public} schema.
 */
class PostgresqlIntrospection implements ISqlIntrospection {
    /**
     * Result columns 1 to 9 are: table, column, type name, nullable flag, character length,
     * numeric precision and scale, datetime precision, and whether the column's ordinal position
     * is among the key columns of the table's primary-key index. Sorting by table and then ordinal
     * position keeps each table's columns in declared order.
     */
    private static final String COLUMNS_QUERY = "SELECT c.table_name, c.column_name, c.udt_name,"
            + " c.is_nullable = 'YES', c.character_maximum_length, c.numeric_precision, c.numeric_scale,"
            + " c.datetime_precision, EXISTS (SELECT 1 FROM pg_index i WHERE i.indisprimary"
            + " AND i.indrelid = ('public.' || quote_ident(c.table_name))::regclass"
            + " AND c.ordinal_position = ANY (i.indkey))"
            + " FROM information_schema.columns c JOIN information_schema.tables t"
            + " ON t.table_schema = c.table_schema AND t.table_name = c.table_name"
            + " WHERE c.table_schema = 'public' AND t.table_type = 'BASE TABLE'"
            + " ORDER BY c.table_name, c.ordinal_position";
    /**
     * Column 5 lists the index's key columns in key order, and limiting ord to indnkeyatts leaves
     * out INCLUDE columns. Relation kinds r and p are ordinary and partitioned tables.
     */
    private static final String INDEXES_QUERY = "SELECT i.relname, t.relname, x.indisunique, x.indisclustered,"
            + " ARRAY(SELECT a.attname::text FROM unnest(x.indkey::int2[]) WITH ORDINALITY k(num, ord)"
            + " JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = k.num"
            + " WHERE k.ord <= x.indnkeyatts ORDER BY k.ord)"
            + " FROM pg_index x JOIN pg_class i ON i.oid = x.indexrelid JOIN pg_class t ON t.oid = x.indrelid"
            + " JOIN pg_namespace n ON n.oid = t.relnamespace"
            + " WHERE n.nspname = 'public' AND t.relkind IN ('r', 'p') ORDER BY t.relname, i.relname";

    private final Supplier<Connection> connector;

    PostgresqlIntrospection(Supplier<Connection> connector) {
        this.connector = connector;
    }

    @Override
    public List<CreateTableOperator> getTables() {
        // The map keeps insertion order, which is the query's order, so tables come out sorted by
        // name.
        Map<String, List<Column>> tables = new LinkedHashMap<>();
        // Default and computed expressions are left null, since the query reads neither.
        query(COLUMNS_QUERY, rs -> tables.computeIfAbsent(rs.getString(1), name -> new ArrayList<>())
                .add(new Column(SqlIdentifier.name(rs.getString(2)),
                        new ColumnDefinition(sqlType(rs), rs.getBoolean(4), null, null, rs.getBoolean(9)))));
        return tables.entrySet().stream()
                .map(table -> new CreateTableOperator(SqlIdentifier.name(table.getKey()), table.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public List<CreateIndexOperator> getIndexes() {
        List<CreateIndexOperator> indexes = new ArrayList<>();
        // Makes one operator per row, in table and then index name order; the cast expects the
        // driver to return the text[] column as a String array.
        query(INDEXES_QUERY, rs -> indexes.add(new CreateIndexOperator(SqlIdentifier.name(rs.getString(1)),
                SqlIdentifier.name(rs.getString(2)), rs.getBoolean(3), rs.getBoolean(4),
                Arrays.stream((String[]) rs.getArray(5).getArray()).map(SqlIdentifier::name)
                        .collect(Collectors.toList()))));
        return indexes;
    }

    /**
     * Only three type names get parameters. For example, varchar with length 40 becomes
     * varchar(40), and numeric with precision 10 and scale 2 becomes numeric(10, 2). A varchar or
     * numeric with no declared size, and any other name, falls through to a plain type of that
     * name.
     */
    private static SqlType sqlType(ResultSet rs) throws SQLException {
        String udtName = rs.getString(3);
        if (udtName.equals("varchar") && rs.getObject(5) != null) {
            return PostgresqlTypes.varchar(rs.getInt(5));
        }
        if (udtName.equals("numeric") && rs.getObject(6) != null) {
            return PostgresqlTypes.numeric(rs.getInt(6), rs.getInt(7));
        }
        if (udtName.equals("timestamp")) {
            return PostgresqlTypes.timestamp(rs.getInt(8));
        }
        return SqlType.type(udtName);
    }

    /**
     * Resources close in reverse order of opening, also when the handler throws, and SQL errors
     * come out unchecked with their message.
     */
    private void query(String sql, RowHandler handler) {
        try (Connection connection = connector.get();
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Needed because the standard functional interfaces cannot throw the checked SQLException that
     * the ResultSet getters declare.
     */
    private interface RowHandler {
        void handle(ResultSet rs) throws SQLException;
    }
}
