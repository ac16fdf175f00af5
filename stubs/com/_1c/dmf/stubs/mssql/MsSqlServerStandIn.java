// Stands in for MS SQL Server, which these machines lack: holds in memory the tables and rows
// its caller gives it; it has no indexes.
package com._1c.dmf.stubs.mssql;

import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.AndSqlExpression;
import com._1c.dmf.sql.expressions.CaseSqlExpression;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.EqSqlExpression;
import com._1c.dmf.sql.expressions.InSqlExpression;
import com._1c.dmf.sql.expressions.NotSqlExpression;
import com._1c.dmf.sql.expressions.OrSqlExpression;
import com._1c.dmf.sql.operators.CreateIndexOperator;
import com._1c.dmf.sql.operators.CreateTableOperator;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.TableReference;
import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com._1c.dmf.sqlframework.ISqlIntrospection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MsSqlServerStandIn implements ISqlDataSource {
    private final List<CreateTableOperator> tables = new ArrayList<>();
    private final Map<SqlIdentifier, List<Map<String, Object>>> data = new HashMap<>();

    public void addTable(CreateTableOperator table, List<Map<String, Object>> rows) {
        tables.add(table);
        data.put(table.getTableName(), rows);
    }

    @Override
    public ISqlIntrospection getIntrospection() {
        return new ISqlIntrospection() {
            @Override
            public List<CreateTableOperator> getTables() {
                return tables;
            }

            @Override
            public List<CreateIndexOperator> getIndexes() {
                // This stub always reports no indexes, unlike SQL Server, which reports the
                // indexes defined on its tables.
                return List.of();
            }
        };
    }

    @Override
    public ISqlConnection getSqlConnection() {
        return new ISqlConnection() {
            @Override
            public ISqlRowSet executeQuery(SelectOperator query, Map<String, Object> parameters) {
                // This stub ignores the parameters map, whereas a real SQL Server query binds its
                // parameters; it looks only at the FROM table, which must be a plain table
                // reference, and at the WHERE condition.
                return select(query);
            }

            @Override
            public void close() {
            }
        };
    }

    private ISqlRowSet select(SelectOperator query) {
        List<Map<String, Object>> tableRows = data.get(((TableReference) query.getFrom()).getTableName());
        int count = 0;
        for (int i = 0; i < tableRows.size(); i++) {
            if (Boolean.TRUE.equals(eval(query.getWhere(), tableRows.get(i)))) {
                count++;
            }
        }
        int selected = count;
        // The returned rows carry no values: next() only steps through the number of rows that met
        // WHERE, unlike a real server, which returns the selected columns.
        return new ISqlRowSet() {
            private int position;

            @Override
            public boolean next() {
                if (position == selected) {
                    return false;
                }
                position++;
                return true;
            }

            @Override
            public void close() {
            }
        };
    }

    private Object eval(SqlExpression e, Map<String, Object> row) {
        if (e instanceof ColumnSqlExpression) {
            return row.get(((ColumnSqlExpression) e).getName().toString());
        }
        if (e instanceof ConstantSqlExpression) {
            return ((ConstantSqlExpression) e).getValue();
        }
        if (e instanceof EqSqlExpression) {
            EqSqlExpression eq = (EqSqlExpression) e;
            return equal(eval(eq.getLeft(), row), eval(eq.getRight(), row));
        }
        if (e instanceof AndSqlExpression) {
            AndSqlExpression and = (AndSqlExpression) e;
            return not(or(not(bool(eval(and.getLeft(), row))), not(bool(eval(and.getRight(), row)))));
        }
        if (e instanceof OrSqlExpression) {
            OrSqlExpression or = (OrSqlExpression) e;
            return or(bool(eval(or.getLeft(), row)), bool(eval(or.getRight(), row)));
        }
        if (e instanceof NotSqlExpression) {
            return not(bool(eval(((NotSqlExpression) e).getExpression(), row)));
        }
        if (e instanceof InSqlExpression) {
            InSqlExpression in = (InSqlExpression) e;
            Object value = eval(in.getExpression(), row);
            Boolean result = false;
            for (SqlExpression candidate : in.getValues()) {
                result = or(result, equal(value, eval(candidate, row)));
            }
            return result;
        }
        if (e instanceof CaseSqlExpression) {
            CaseSqlExpression caseExpression = (CaseSqlExpression) e;
            for (CaseSqlExpression.When when : caseExpression.getWhens()) {
                if (Boolean.TRUE.equals(eval(when.getBooleanExpression(), row))) {
                    return eval(when.getResultExpression(), row);
                }
            }
            return eval(caseExpression.getElseResultExpression(), row);
        }
        throw new IllegalArgumentException("Unsupported expression: " + e.getClass().getName());
    }

    private static Boolean equal(Object left, Object right) {
        if (left == null || right == null) {
            return null;
        }
        return Objects.deepEquals(left, right);
    }

    private static Boolean or(Boolean left, Boolean right) {
        if (Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right)) {
            return true;
        }
        return left == null || right == null ? null : false;
    }

    private static Boolean not(Boolean value) {
        return value == null ? null : !value;
    }

    private static Boolean bool(Object value) {
        return (Boolean) value;
    }
}
