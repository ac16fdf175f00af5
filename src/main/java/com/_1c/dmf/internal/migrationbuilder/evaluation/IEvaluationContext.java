package com._1c.dmf.internal.migrationbuilder.evaluation;

import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.model.expressions.Expression;

/**
 * Контекст вычисления выражений модели изменений для одного источника строк
 *
 * @param <T> результат вычисления значения
 * @param <B> результат вычисления условия
 * @param <S> результат вычисления источника строк
 */
public interface IEvaluationContext<T, B, S>
{
	/**
	 * Вычислить вид значения выражения
	 */
	T evaluate(DataTypeColumnKind columnKind, Expression expression);

	/**
	 * Вычислить условие
	 */
	B evaluateCondition(Expression condition);

	/**
	 * Код ссылки на сущность исходной модели
	 */
	int getRefCode(String entity);
}
