/*
 * Represents a dependency graph as immutable nodes, each holding a non-null value and its
 * dependency nodes. Nodes are made either directly by graphNode or by GraphBuilder, which records
 * vertices and relations and then builds one shared node per vertex. The builder's relations must
 * be acyclic, because a node is stored only after all its dependencies have been built.
 */
package com._1c.dmf.common.graph;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A vertex of a dependency graph: a value and the nodes it depends on.
 */
public final class GraphNode<T> {
    private final T value;
    private final List<GraphNode<T>> dependencies;

    private GraphNode(T value, List<GraphNode<T>> dependencies) {
        this.value = value;
        this.dependencies = dependencies;
    }

    public static <T> GraphNode<T> graphNode(T value, Stream<GraphNode<T>> dependencies) {
        Preconditions.checkNotNull(value, "value must not be null");
        return new GraphNode<>(value, dependencies.collect(ImmutableList.toImmutableList()));
    }

    public static <T> GraphBuilder<T> builder() {
        return new GraphBuilder<>();
    }

    public T getValue() {
        return value;
    }

    public List<GraphNode<T>> getDependencies() {
        return dependencies;
    }

    /**
     * Collects vertices and relations of an acyclic graph, then makes one node per vertex.
     */
    public static final class GraphBuilder<T> {
        /**
         * Insertion order of vertices fixes the order in which build returns nodes; the multimap
         * ignores a repeated relation.
         */
        private final Set<T> vertices = Sets.newLinkedHashSet();
        private final SetMultimap<T, T> dependencies = LinkedHashMultimap.create();

        private GraphBuilder() {
        }

        public void addVertex(T vertex) {
            Preconditions.checkNotNull(vertex, "vertex must not be null");
            vertices.add(vertex);
        }

        /**
         * Makes {@code dependent} depend on {@code dependency}: the dependency comes first.
         */
        public void addRelation(T dependent, T dependency) {
            addVertex(dependent);
            addVertex(dependency);
            dependencies.put(dependent, dependency);
        }

        public List<GraphNode<T>> build() {
            Map<T, GraphNode<T>> nodes = Maps.newHashMap();
            return vertices.stream().map(vertex -> node(vertex, nodes)).collect(ImmutableList.toImmutableList());
        }

        /**
         * Memoizes by vertex so each vertex gets exactly one node shared by all its dependents:
         * after addRelation(A, B) and addRelation(C, B), build returns nodes for A, B and C, and A
         * and C hold the same B node. The map is local to build, so each build call makes fresh
         * nodes.
         */
        private GraphNode<T> node(T vertex, Map<T, GraphNode<T>> nodes) {
            GraphNode<T> node = nodes.get(vertex);
            if (node == null) {
                node = graphNode(vertex, dependencies.get(vertex).stream().map(dependency -> node(dependency, nodes)));
                nodes.put(vertex, node);
            }
            return node;
        }
    }
}
