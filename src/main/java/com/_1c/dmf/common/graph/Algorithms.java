package com._1c.dmf.common.graph;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Graph algorithms.
 */
public final class Algorithms {
    private Algorithms() {
    }

    /**
     * Lists every value of the graph once (by {@code equals}), each after the values it depends on.
     */
    public static <T> List<T> topologicalSort(List<GraphNode<T>> graph) {
        List<T> result = Lists.newArrayList();
        Set<T> visited = Sets.newHashSet();
        for (GraphNode<T> node : graph) {
            visit(node, visited, result);
        }
        return result;
    }

    private static <T> void visit(GraphNode<T> node, Set<T> visited, List<T> result) {
        if (visited.add(node.getValue())) {
            for (GraphNode<T> dependency : node.getDependencies()) {
                visit(dependency, visited, result);
            }
            result.add(node.getValue());
        }
    }
}
