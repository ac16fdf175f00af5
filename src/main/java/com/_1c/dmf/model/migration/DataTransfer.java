/*
 * Models the data-transfer stage as an ordered list of per-table transfers, each naming the table
 * it fills. The factories here build three kinds of transfer. In the first, the database runs a
 * SELECT into listed columns. In the second, a table is updated from a table source, with one SQL
 * expression per column. In the third, rows are read from a Source, optionally filtered, and
 * turned by per-column functions into constant SQL expressions. Column fillers are generic
 * ColumnTransfer values, so one pairing of column name and filler serves both the SQL and the
 * row-function forms. Every list is copied into an immutable list on creation.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.Source;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.TableReference;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * The data to transfer, table by table, in the order the transfers run.
 */
public final class DataTransfer {
    /**
     * Immutable copy in run order; it may be empty but may not hold null.
     */
    private final List<TableTransfer> transfers;

    private DataTransfer(List<TableTransfer> transfers) {
        this.transfers = transfers;
    }

    public static DataTransfer dataTransfer(List<TableTransfer> transfers) {
        return new DataTransfer(ImmutableList.copyOf(transfers));
    }

    public List<TableTransfer> getTransfers() {
        return transfers;
    }

    /**
     * The transfer value is stored as given, not copied; in the factories below T is either an SQL
     * expression or a function of a row.
     */
    public static <T> ColumnTransfer<T> columnTransfer(SqlIdentifier columnName, T transfer) {
        return new ColumnTransfer<>(columnName, transfer);
    }

    public static InDatabaseTransfer inDatabaseTransfer(SqlIdentifier targetTable, SelectOperator select,
            List<SqlIdentifier> columns) {
        // Column names are copied in order; the select and target table are stored unchecked.
        return new InDatabaseTransfer(targetTable, select, ImmutableList.copyOf(columns));
    }

    public static IntraTableTransfer intraTableTransfer(TableReference updateTable, TableSource source,
            List<ColumnTransfer<SqlExpression>> columns) {
        // Column fillers are copied in their given order, each pairing a column name with an SQL
        // expression for it.
        return new IntraTableTransfer(updateTable, source, ImmutableList.copyOf(columns));
    }

    public static TransferWithServerProcessing transferWithServerProcessing(SqlIdentifier targetTable,
            Source source, @Nullable Predicate<IRow> filter,
            List<ColumnTransfer<Function<IRow, ConstantSqlExpression>>> columns) {
        // filter may be null and is handed back as is by getFilter; the column list is copied, but
        // each function in it is kept as given.
        return new TransferWithServerProcessing(targetTable, source, filter, ImmutableList.copyOf(columns));
    }

    /**
     * How one table is filled.
     */
    public abstract static class TableTransfer {
        private final SqlIdentifier targetTable;

        /**
         * Each subclass shown calls this first, with the table it fills.
         */
        protected TableTransfer(SqlIdentifier targetTable) {
            this.targetTable = targetTable;
        }

        public SqlIdentifier getTargetTable() {
            return targetTable;
        }
    }

    /**
     * A transfer done by the database.
     */
    public static final class InDatabaseTransfer extends TableTransfer {
        private final SelectOperator select;
        private final List<SqlIdentifier> columns;

        private InDatabaseTransfer(SqlIdentifier targetTable, SelectOperator select, List<SqlIdentifier> columns) {
            super(targetTable);
            this.select = select;
            this.columns = columns;
        }

        public SelectOperator getSelect() {
            return select;
        }
    }

    /**
     * An update of a table's own rows.
     */
    public static final class IntraTableTransfer extends TableTransfer {
        private final TableReference updateTable;
        private final TableSource source;
        private final List<ColumnTransfer<SqlExpression>> columns;

        private IntraTableTransfer(TableReference updateTable, TableSource source,
                List<ColumnTransfer<SqlExpression>> columns) {
            // The target table is taken from the update table, so getTargetTable and
            // getUpdateTable().getTableName() agree.
            super(updateTable.getTableName());
            this.updateTable = updateTable;
            this.source = source;
            this.columns = columns;
        }

        public TableReference getUpdateTable() {
            return updateTable;
        }

        public TableSource getSource() {
            return source;
        }

        public List<ColumnTransfer<SqlExpression>> getColumns() {
            return columns;
        }
    }

    /**
     * A transfer whose rows are processed in the program.
     */
    public static final class TransferWithServerProcessing extends TableTransfer {
        private final Source source;
        /**
         * Null when no filter was supplied to the factory.
         */
        private final Predicate<IRow> filter;
        /**
         * Each function maps one source row to the constant SQL expression for its column.
         */
        private final List<ColumnTransfer<Function<IRow, ConstantSqlExpression>>> columns;

        private TransferWithServerProcessing(SqlIdentifier targetTable, Source source,
                @Nullable Predicate<IRow> filter, List<ColumnTransfer<Function<IRow, ConstantSqlExpression>>> columns) {
            super(targetTable);
            this.source = source;
            this.filter = filter;
            this.columns = columns;
        }

        public Source getSource() {
            return source;
        }

        @Nullable
        public Predicate<IRow> getFilter() {
            return filter;
        }

        public List<ColumnTransfer<Function<IRow, ConstantSqlExpression>>> getColumns() {
            return columns;
        }
    }

    /**
     * What fills one column: an SQL expression or a function of a source row.
     */
    public static final class ColumnTransfer<T> {
        private final SqlIdentifier columnName;
        /**
         * Typed so that one class serves both the SqlExpression fillers and the row functions.
         */
        private final T transfer;

        private ColumnTransfer(SqlIdentifier columnName, T transfer) {
            this.columnName = columnName;
            this.transfer = transfer;
        }

        public SqlIdentifier getColumnName() {
            return columnName;
        }

        public T getTransfer() {
            return transfer;
        }
    }
}
