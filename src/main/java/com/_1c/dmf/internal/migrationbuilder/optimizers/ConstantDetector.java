package com._1c.dmf.internal.migrationbuilder.optimizers;

import com._1c.dmf.internal.migrationbuilder.specialsql.SpecialSqlAggregator;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;

import javax.annotation.Nullable;

/**
 * Проверяет является ли выражение константой. Константой считаем все, что не содержит ссылок на другие таблицы
 * и выражения, которые еще не заданы.
 */
public class ConstantDetector extends SpecialSqlAggregator<Boolean>
{

    public ConstantDetector()
    {
        // Results of parts are joined with AND, so one non-constant part makes the expression
        // non-constant. Only types and constant values answer true here.
        super(false, (x, y) -> (x && y));
    }

    public static boolean isConstant(SqlExpression sqlExpression)
    {
        return new ConstantDetector().visit(sqlExpression);
    }

    @Override
    public Boolean visit(@Nullable SqlType sqlType)
    {
        return true;
    }

    @Override
    protected Boolean visitConstantSqlExpression(@Nullable Boolean type,
            @Nullable Object value)
    {
        return true;
    }
}
