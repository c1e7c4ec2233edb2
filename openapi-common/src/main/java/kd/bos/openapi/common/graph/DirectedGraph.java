/*
 * Builds an adjacency map through GraphBuilder and finds cycles in it by depth-first search. Edges
 * are kept in insertion-ordered maps and sets, so the search order, and the order of reported
 * cycles, follow the order in which edges were added. Duplicate edges collapse into one, because
 * targets are held in a set.
 */
package kd.bos.openapi.common.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 有向图，节点按 equals 区分
 */
public class DirectedGraph<T> {

    private final Map<T, Set<T>> edges;

    private DirectedGraph(Map<T, Set<T>> edges) {
        this.edges = edges;
    }

    /**
     * @param allowSelfLoops 是否允许节点指向自身的边
     */
    public static <T> GraphBuilder<T> builder(boolean allowSelfLoops) {
        return new GraphBuilder<>(allowSelfLoops);
    }

    /**
     * 图中的环（深度优先，每条回边一个）：键为环上的路径，值为回到的节点。
     * 例：a->b, b->c, c->a 得到 {[a, b, c]=a}；没有环时为空
     */
    public Map<List<T>, T> getCycles() {
        Map<List<T>, T> cycles = new LinkedHashMap<>();
        Set<T> done = new HashSet<>();
        // Only nodes with outgoing edges start a search; nodes that are only targets are reached
        // through their edges.
        for (T node : edges.keySet()) {
            visit(node, new ArrayList<>(), done, cycles);
        }
        return cycles;
    }

    private void visit(T node, List<T> path, Set<T> done, Map<List<T>, T> cycles) {
        // A node already on the current path closes a cycle running from its first position to the
        // end of the path. A finished node is skipped, so each node is expanded once. With edges
        // a->b, a->c, b->a and c->b, only [a, b]=a is found: when c reaches b, b is already done,
        // so a->c->b->a is not reported separately.
        int index = path.indexOf(node);
        if (index >= 0) {
            cycles.put(new ArrayList<>(path.subList(index, path.size())), node);
            return;
        }
        if (done.contains(node)) {
            return;
        }
        path.add(node);
        for (T next : edges.getOrDefault(node, Collections.emptySet())) {
            visit(next, path, done, cycles);
        }
        // The node is popped before it is marked done, so path always equals the current chain of
        // recursion.
        path.remove(path.size() - 1);
        done.add(node);
    }

    public static class GraphBuilder<T> {

        private final boolean allowSelfLoops;
        private final Map<T, Set<T>> edges = new LinkedHashMap<>();

        private GraphBuilder(boolean allowSelfLoops) {
            this.allowSelfLoops = allowSelfLoops;
        }

        public GraphBuilder<T> putEdge(T from, T to) {
            // from must be non-null here when self loops are disallowed, since equals is called on
            // it.
            if (!allowSelfLoops && from.equals(to)) {
                throw new IllegalArgumentException("Self loop is not allowed: " + from);
            }
            edges.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
            return this;
        }

        public DirectedGraph<T> build() {
            // Copies only the outer map; the target sets are still shared with the builder.
            return new DirectedGraph<>(new LinkedHashMap<>(edges));
        }
    }
}
