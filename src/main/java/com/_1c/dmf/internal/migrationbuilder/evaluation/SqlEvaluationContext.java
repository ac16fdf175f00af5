/*
 * Translates changes-model expressions into SQL over one row source. The constructor turns the row
 * source into a table source at once, creating one DbTableReference per entity or named row source
 * and evaluating left-join conditions through this same context. Later calls pick an evaluator by
 * the exact runtime class of the expression and pass it this context, so evaluators call back into
 * evaluate, evaluateCondition, constant and notStored. A value that no mapped column stores falls
 * back to a constant from notStored.
 */
package com._1c.dmf.internal.migrationbuilder.evaluation;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.datatypemapping.DataTypeColumnKind;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlColumnService;
import com._1c.dmf.internal.migrationbuilder.dbmsfeature.ISqlConstantGenerator;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.evaluation.impl.IBooleanExpressionEvaluator;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbColumnExpression;
import com._1c.dmf.internal.migrationbuilder.specialsql.DbTableReference;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.changes.ChangesModel;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Separator;
import com._1c.dmf.model.expressions.ConstantExpression;
import com._1c.dmf.model.expressions.EqualsExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.EntityRowSource;
import com._1c.dmf.model.rowsources.LeftJoinRowSource;
import com._1c.dmf.model.rowsources.NamedRowSourceDefinition;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.JoinedTable.JoinType;
import com._1c.dmf.sql.operators.SelectTableSource;
import com._1c.dmf.sql.operators.SqlOperators;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Evaluates expressions over one row source to SQL: the row source becomes, once, a table source with one
 * table reference per entity or named row source
 */
public class SqlEvaluationContext
	implements IEvaluationContext<SqlExpression, SqlExpression, SelectTableSource>
{
	private final IChangesModelMapping mapping;
	private final ChangesModel changesModel;
	private final ISqlColumnService columnService;
	private final ISqlConstantGenerator constantGenerator;
	/**
	 * Keyed by the exact expression class; a subclass of a bound class is not found.
	 */
	private final Map<Class<?>, IValueExpressionEvaluator<?, ?, ?>> valueEvaluators;
	private final Map<Class<?>, IBooleanExpressionEvaluator<?, ?, ?>> booleanEvaluators;
	/**
	 * Filled only while the constructor runs evaluateRowSource, and only for leaf row sources;
	 * joins get no entry.
	 */
	private final Map<RowSource, DbTableReference> tableReferences = new HashMap<>();
	/**
	 * Holds the first leaf reached, which is the leftmost leaf because joins evaluate their left
	 * side first; separators are always read from this table.
	 */
	private DbTableReference firstTableReference;
	private final TableSource tableSource;

	SqlEvaluationContext(RowSource rowSource, IChangesModelMapping mapping, ChangesModel changesModel,
		ISqlColumnService columnService, ISqlConstantGenerator constantGenerator,
		Map<Class<?>, IValueExpressionEvaluator<?, ?, ?>> valueEvaluators,
		Map<Class<?>, IBooleanExpressionEvaluator<?, ?, ?>> booleanEvaluators)
	{
		this.mapping = mapping;
		this.changesModel = changesModel;
		this.columnService = columnService;
		this.constantGenerator = constantGenerator;
		this.valueEvaluators = valueEvaluators;
		this.booleanEvaluators = booleanEvaluators;
		// Must come after every other field is set, because join conditions are evaluated here
		// through evaluateCondition, which needs the evaluator maps, the mapping and the column
		// service.
		this.tableSource = evaluateRowSource(rowSource);
	}

	public TableSource getTableSource()
	{
		return tableSource;
	}

	public IChangesModelMapping getMapping()
	{
		return mapping;
	}

	/**
	 * The table reference of an entity or named row source of this context's row source
	 */
	public DbTableReference getTableReference(RowSource rowSource)
	{
		DbTableReference reference = tableReferences.get(rowSource);
		if (reference == null)
		{
			// Thrown both for a row source outside this context's tree and for a
			// LeftJoinRowSource, since only leaves are registered.
			throw new IllegalArgumentException("Row source is not a table of this context: " + rowSource);
		}
		return reference;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SqlExpression evaluate(DataTypeColumnKind columnKind, Expression expression)
	{
		// The unchecked cast relies on the map being keyed by evaluableType, so the evaluator
		// found takes this very expression class.
		return ((IValueExpressionEvaluator<Expression, SqlExpression, SqlEvaluationContext>) evaluator(
			valueEvaluators, expression)).evaluate(columnKind, expression, this);
	}

	/**
	 * A condition; a BOOLEAN value that has no condition evaluator is the condition that it equals true
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SqlExpression evaluateCondition(Expression condition)
	{
		// A BOOLEAN-valued expression with no condition evaluator, such as a boolean column c,
		// becomes the condition c = true. This is evaluated again, so it reaches the
		// EqualsExpression evaluator, which compares it column by column.
		if (!booleanEvaluators.containsKey(condition.getClass())
			&& condition.getTypes().getKinds().contains(DataTypeKind.BOOLEAN))
		{
			// The true constant is typed with BOOLEAN as its only kind, so it shares a kind with
			// the wrapped expression.
			return evaluateCondition(new EqualsExpression(condition, new ConstantExpression(true,
				new DataTypeList(EnumSet.of(DataTypeKind.BOOLEAN), 0, 0, 0, 0, List.of()))));
		}
		return ((IBooleanExpressionEvaluator<Expression, SqlExpression, SqlEvaluationContext>) evaluator(
			booleanEvaluators, condition)).evaluate(condition, this);
	}

	/**
	 * The value of a separator of the filled table: the same separator (by id) of the row source's first table
	 */
	public SqlExpression evaluateSeparator(Separator separator, DataTypeColumnKind columnKind)
	{
		// The matching source separator is found by id alone; the first match wins.
		Separator sourceSeparator = changesModel.getSource()
			.getSeparators()
			.stream()
			.filter(s -> s.getId().equals(separator.getId()))
			.findFirst()
			.orElse(null);
		if (sourceSeparator == null)
		{
			// If the source has no separator with this id, no column holds it, and the value comes
			// from notStored.
			return notStored(columnKind, separator.getTypes());
		}
		if (!sourceSeparator.getTypes().equals(separator.getTypes()))
		{
			// The same id with different types cannot be copied column to column, so building
			// stops.
			throw new MigrationBuilderException(IMessagesList.Messages.separators_must_have_same_type(separator.getId()));
		}
		// A null column means the first table stores nothing for this column kind, and that case
		// also falls back to notStored.
		IDbColumn column = mapping.getColumn(firstTableReference.getDbTable(), sourceSeparator, columnKind);
		return column != null ? new DbColumnExpression(firstTableReference, column)
			: notStored(columnKind, separator.getTypes());
	}

	@Override
	public int getRefCode(String entity)
	{
		return changesModel.getSource().getEntity(entity).getRefCode();
	}

	/**
	 * A constant of the type of the column that stores the kind of a value of the given types
	 */
	public ConstantSqlExpression constant(DataTypeColumnKind columnKind, DataTypeList types, @Nullable Object value)
	{
		// The SQL type is the one the column service gives for this kind and these types under the
		// source's compatibility mode. The value may be null, which is how notStored's last case
		// uses it.
		return SqlExpressions.constant(
			columnService.attribute(columnKind, types, changesModel.getSource().getCompatibilityMode()).getSqlType(),
			value);
	}

	/**
	 * The kind of a value of the given types that no column stores: the type constant of a value of one kind, the
	 * ref code of a reference to one entity, else NULL
	 */
	public SqlExpression notStored(DataTypeColumnKind columnKind, DataTypeList types)
	{
		// This counts kinds, not individual types or referenced entities.
		boolean oneKind = types.getKinds().size() == 1;
		if (columnKind == DataTypeColumnKind.TYPE && oneKind)
		{
			// A value of exactly one kind has a fixed TYPE column, so it is the generator's
			// constant for that single type.
			return constantGenerator.type(types.getSingleType());
		}
		if (columnKind == DataTypeColumnKind.REF_TABLE_ID && oneKind && types.getRefEntities().size() == 1)
		{
			// Given one kind and exactly one referenced entity, the REF_TABLE_ID is that entity's
			// ref code. A reference to two entities skips this branch and gets a null constant.
			return constantGenerator.refCode(getRefCode(types.getRefEntities().get(0)));
		}
		return constant(columnKind, types, null);
	}

	private TableSource evaluateRowSource(RowSource rowSource)
	{
		// The left side is evaluated, then the right, then the condition. This order makes
		// firstTableReference the leftmost leaf and has both sides registered before the
		// condition's column expressions look them up.
		if (rowSource instanceof LeftJoinRowSource join)
		{
			TableSource left = evaluateRowSource(join.getLeft());
			TableSource right = evaluateRowSource(join.getRight());
			return SqlOperators.join(JoinType.LEFT, left, right, evaluateCondition(join.getCondition()));
		}
		IDbTable table;
		if (rowSource instanceof EntityRowSource entityRowSource)
		{
			table = mapping.getTableByEntity(entityRowSource.getEntity());
		}
		else if (rowSource instanceof NamedRowSourceDefinition named)
		{
			table = mapping.getTableByNamedSource(named.getName());
		}
		else
		{
			throw new IllegalArgumentException("Unsupported row source: " + rowSource);
		}
		DbTableReference reference = new DbTableReference(table);
		// A row source object met twice in the tree keeps only its last reference.
		tableReferences.put(rowSource, reference);
		if (firstTableReference == null)
		{
			firstTableReference = reference;
		}
		return reference;
	}

	private static <V> V evaluator(Map<Class<?>, V> evaluators, Expression expression)
	{
		// The lookup uses the exact class, so an expression whose class has no bound evaluator
		// fails here, not later.
		V evaluator = evaluators.get(expression.getClass());
		if (evaluator == null)
		{
			throw new IllegalArgumentException("No evaluator for " + expression.getClass().getName());
		}
		return evaluator;
	}
}
