package com._1c.dmf.common;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Stream helpers.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Pairs the elements of two lists by position, as long as the longer list; {@code null} stands where the
     * shorter list has ended.
     */
    public static <A, B> Stream<Pair<A, B>> zip(List<A> first, List<B> second) {
        return IntStream.range(0, Math.max(first.size(), second.size()))
                .mapToObj(i -> Pair.pair(i < first.size() ? first.get(i) : null,
                        i < second.size() ? second.get(i) : null));
    }
}
