package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A conversion result together with the db tables it was made from.
 */
public class WithUsedDbTables<T> {
    private final Set<IDbTable> usedTables;
    private final T result;

    public WithUsedDbTables(Collection<IDbTable> usedTables, T result) {
        checkNotNull(usedTables, "usedTables must not be null");
        checkNotNull(result, "result must not be null");
        this.usedTables = ImmutableSet.copyOf(usedTables);
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public Set<IDbTable> getUsedTables() {
        return usedTables;
    }

    /**
     * Maps each table to one element of the result; every streamed table is used.
     */
    public static <E, C extends Collection<E>> Collector<IDbTable, ?, WithUsedDbTables<C>> toWithUsedDbTables(
            Supplier<C> resultFactory, Function<IDbTable, E> mapper) {
        return toWithUsedDbTablesFlat(resultFactory, table -> Stream.of(mapper.apply(table)));
    }

    /**
     * Maps each table to any number of elements of the result; only tables that gave an element are used.
     */
    public static <E, C extends Collection<E>> Collector<IDbTable, ?, WithUsedDbTables<C>> toWithUsedDbTablesFlat(
            Supplier<C> resultFactory, Function<IDbTable, Stream<E>> mapper) {
        return Collectors.collectingAndThen(Collectors.toList(), tables -> {
            C result = resultFactory.get();
            ImmutableSet.Builder<IDbTable> used = ImmutableSet.builder();
            for (IDbTable table : tables) {
                List<E> elements = mapper.apply(table).collect(Collectors.toList());
                if (!elements.isEmpty()) {
                    used.add(table);
                    result.addAll(elements);
                }
            }
            return new WithUsedDbTables<>(used.build(), result);
        });
    }
}
