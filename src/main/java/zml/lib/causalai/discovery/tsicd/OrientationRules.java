package zml.lib.causalai.discovery.tsicd;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zml.lib.causalai.graph.Edge;
import zml.lib.causalai.graph.Endpoint;
import zml.lib.causalai.graph.PAG;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ZMLException;

/**
 * 图的方向规则实现类。
 * 实现规则R1-R10对应的图方向调整操作。
 */
public class OrientationRules {

    /** 当前处理的因果图 */
    private final PAG pag;

    /**
     * 方向规则构造方法。
     *
     * @param pag 当前处理的因果图
     */
    protected OrientationRules(final PAG pag) {
        // The rules edit this graph in place, so each applyRule call sees the orientations made by
        // earlier calls.
        this.pag = pag;
    }

    /**
     * 规则R1：若<code>nodeB</code>的某父节点（<code>nodeA</code>）不连接<code>nodeB</code>的 o-o 邻居（<code>nodeC</code>），则将<code>nodeB</code>与<code>nodeC</code>之间的边方向修改为 B *→ C。
     * 即 A *-> B o-o C 替换为 A *-> B *→ C。
     *
     * @param nodeB 中间节点 B
     * @return 是否有修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule1(final Vertex nodeB) throws ZMLException {
        // The flag is set whenever orientDirected is called. It reports that the rule matched, not
        // that an endpoint actually changed.
        boolean modified = false;

        final Set<Vertex> aNodes = this.pag.getDirectedParents(nodeB);
        final Set<Vertex> cNodes = this.pag.getCircleAdjacent(nodeB);

        for (final Vertex nodeA : aNodes) {
            for (final Vertex nodeC : cNodes) {
                // Adjacency is tested both ways. Every non-adjacent parent orients the same
                // nodeB-nodeC edge again.
                if (!this.pag.areNeighbors(nodeA, nodeC)) {
                    this.pag.orientDirected(nodeB, nodeC);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * 规则R2：
     * if（nodeA *→ nodeB → nodeC）且 nodeC连接nodeA，且 nodeC 有圆圈入边
     * 那么 nodeA → nodeC
     *
     * @param nodeB 中间节点 B
     * @return 是否发生方向性修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule2(final Vertex nodeB) throws ZMLException {
        boolean modified = false;

        final Set<Vertex> aNodes = this.pag.getDirectedParents(nodeB);
        // This is collected into a new set, so orienting edges inside the loop does not change
        // which children are visited.
        final Set<Vertex> cNodes = this.pag.outgoingEdgesOf(nodeB).stream().filter(Edge::isDirected).map(Edge::getTargetVertex).collect(Collectors.toSet());

        for (final Vertex nodeA : aNodes) {
            for (final Vertex nodeC : cNodes) {
                // Unlike R1, this rule requires nodeA and nodeC to be adjacent.
                if (this.pag.areNeighbors(nodeA, nodeC) && this.pag.hasCircleIncoming(nodeC)) {
                    this.pag.orientDirected(nodeA, nodeC);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * 规则R3：
     * 若 nodeD 与 nodeB 之间为圆圈边，nodeD 有圆圈入边，
     * 且 nodeB 有两个互不相邻的有向父节点 nodeA、nodeC，
     * then nodeD → nodeB
     *
     * @param nodeB 中间节点 B
     * @return 是否发生方向性修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule3(final Vertex nodeB) throws ZMLException {
        boolean modified = false;

        final Set<Vertex> dNodes = this.pag.getCircleAdjacent(nodeB);
        for (final Vertex nodeD : dNodes) {
            Set<Vertex> acNodes = this.pag.getDirectedParents(nodeB).stream().collect(Collectors.toSet());
            // Only parents whose edge with nodeD has a circle at nodeD are kept.
            acNodes = acNodes.stream().filter(v -> this.pag.getCircleAdjacent(nodeD).contains(v)).collect(Collectors.toSet());
            final List<Vertex> acList = new ArrayList<>(acNodes);
            // Each unordered pair is tested once, with i < j. With fewer than two parents nothing
            // is oriented.
            for (int i = 0; i < acList.size(); i++) {
                for (int j = i + 1; j < acList.size(); j++) {
                    final Vertex nodeA = acList.get(i);
                    final Vertex nodeC = acList.get(j);
                    if (!this.pag.areNeighbors(nodeA, nodeC)) {
                        this.pag.orientDirected(nodeD, nodeB);
                        modified = true;
                    }
                }
            }
        }
        return modified;
    }

    /**
     * 规则R4：
     * if （nodeB → nodeA → nodeC） 且 nodeB 与 nodeC 之间为圆圈边
     * then nodeB → nodeC。
     *
     * @param nodeC 中间节点 C
     * @return 是否发生方向性修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule4(final Vertex nodeC) throws ZMLException {
        boolean modified = false;

        final Set<Vertex> aNodes = this.pag.incomingEdgesOf(nodeC).stream()
                .filter(Edge::isDirected)
                .map(Edge::getSourceVertex).collect(Collectors.toSet());
        final Set<Vertex> bNodes = this.pag.getCircleAdjacent(nodeC);

        for (final Vertex nodeA : aNodes) {
            for (final Vertex nodeB : bNodes) {
                // nodeB must itself be a directed parent of nodeA, which forms the chain nodeB ->
                // nodeA -> nodeC.
                if (this.pag.hasDirectedIncoming(nodeA) && this.pag.getDirectedParents(nodeA).contains(nodeB)) {
                    this.pag.orientDirected(nodeB, nodeC);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * 规则R5：
     * 若nodeA与nodeB均有圆圈入边，则两者之间含4到5个节点、只含圆圈边的非覆盖路径上的所有边都定为尾巴到尾巴。
     *
     * @param nodeA 节点 A
     * @param nodeB 节点 B
     * @return 是否发生方向性修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule5(final Vertex nodeA, final Vertex nodeB) throws ZMLException {
        if (this.pag.hasCircleIncoming(nodeA) && this.pag.hasCircleIncoming(nodeB)) {
            final List<List<Vertex>> paths = new ArrayList<>();
            // Lengths count vertices, 4 to 5 inclusive: a path through one other vertex is covered
            // by the nodeA-nodeB edge. All paths are gathered before any edge is changed, so edits
            // below do not affect which paths were found.
            for (int length = 4; length <= 5; length++) {
                paths.addAll(this.pag.findAllUncoveredPaths(nodeA, nodeB, length));
            }
            boolean modified = false;
            for (final List<Vertex> path : paths) {
                if (this.pag.hasOnlyCircleEdges(path)) {
                    for (int i = 0; i < path.size() - 1; i++) {
                        final Vertex v1 = path.get(i);
                        final Vertex v2 = path.get(i + 1);
                        final Edge edge = this.pag.getEdge(v1, v2);
                        // Consecutive path vertices with no edge are skipped rather than failing.
                        if (edge != null) {
                            this.pag.setEdgeEndpoints(edge, Endpoint.TAIL, Endpoint.TAIL);
                            modified = true;
                        }
                    }
                }
            }
            // This returns false when no path qualifies, and also when either endpoint lacks a
            // circle incoming edge.
            return modified;
        }
        return false;
    }

    /**
     * 规则R6：
     * 若nodeB存在无向邻边，则nodeB的所有圆圈邻边都定为 nodeB → nodeC。
     *
     * @param nodeB 中间节点 B
     * @return 是否发生方向性修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule6(final Vertex nodeB) throws ZMLException {
        boolean modified = false;

        final Set<Vertex> cNodes = this.pag.getCircleAdjacent(nodeB);
        // The condition is checked once for nodeB, then every circle neighbour is oriented,
        // without pairing it to a specific neighbour.
        if (this.pag.hasUndirectedAdjacent(nodeB)) {
            for (final Vertex nodeC : cNodes) {
                this.pag.orientDirected(nodeB, nodeC);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * 规则R7：
     * if nodeA 到 nodeB 为部分定向边，nodeB 与 nodeC 之间为圆圈边，and （A不连C）
     * then nodeB → nodeC
     *
     * @param nodeB 中间节点 B
     * @return 是否发生方向性修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule7(final Vertex nodeB) throws ZMLException {
        boolean modified = false;

        // The A candidates are the sources of the partially oriented edges that enter nodeB.
        final Set<Vertex> aNodes = this.pag.incomingEdgesOf(nodeB).stream()
                .filter(Edge::isPartiallyOriented)
                .map(Edge::getSourceVertex).collect(Collectors.toSet());
        final Set<Vertex> cNodes = this.pag.getCircleAdjacent(nodeB);

        for (final Vertex nodeA : aNodes) {
            for (final Vertex nodeC : cNodes) {
                if (!this.pag.areNeighbors(nodeA, nodeC)) {
                    this.pag.orientDirected(nodeB, nodeC);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * 规则R8：
     * if （nodeA → nodeB → nodeC），nodeC 有圆圈入边，且 nodeA 是 nodeC 的有向父节点
     * then nodeA → nodeC
     *
     * @param nodeB 中间节点 B
     * @return 是否发生方向性修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule8(final Vertex nodeB) throws ZMLException {
        boolean modified = false;

        final Set<Vertex> aNodes = this.pag.getDirectedParents(nodeB);
        final Set<Vertex> cNodes = this.pag.outgoingEdgesOf(nodeB).stream().filter(Edge::isDirected).map(Edge::getTargetVertex).collect(Collectors.toSet());

        for (final Vertex nodeA : aNodes) {
            for (final Vertex nodeC : cNodes) {
                // nodeA must already be a directed parent of nodeC, besides reaching it through
                // nodeB.
                if (this.pag.hasCircleIncoming(nodeC) && this.pag.getDirectedParents(nodeC).contains(nodeA)) {
                    this.pag.orientDirected(nodeA, nodeC);
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * 规则R9：
     * 对nodeA的每条出边，若目标节点nodeC有圆圈入边，且nodeA到nodeC存在长度为4的非覆盖路径，
     * 则将该边定为 nodeA → nodeC。
     *
     * @param nodeA 节点 A
     * @return 是否发生方向性修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule9(final Vertex nodeA) throws ZMLException {
        boolean modified = false;
        // Every outgoing edge is considered, whatever its current endpoints. A single uncovered
        // path of length 4 is enough to orient it.
        final Set<Edge> outEdges = this.pag.outgoingEdgesOf(nodeA);

        for (final Edge edge : outEdges) {
            final Vertex nodeC = edge.getTargetVertex();
            if (!this.pag.hasCircleIncoming(nodeC)) {
                continue;
            }

            final List<List<Vertex>> paths = this.pag.findAllUncoveredPaths(nodeA, nodeC, 4);
            if (!paths.isEmpty()) {
                this.pag.setEdgeEndpoints(edge, Endpoint.TAIL, Endpoint.ARROW);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * 规则R10：
     * 对nodeA的每条出边，若目标节点nodeC有圆圈入边，且nodeA到nodeC至少有两条长度为3的非覆盖路径，
     * 前两条路径的第二个节点不同，则将该边定为 nodeA → nodeC。
     *
     * @param nodeA 节点 A
     * @return 是否发生方向性修改
     * @throws ZMLException 异常
     */
    protected boolean applyRule10(final Vertex nodeA) throws ZMLException {
        boolean modified = false;
        final Set<Edge> outEdges = this.pag.outgoingEdgesOf(nodeA);
        for (final Edge edge : outEdges) {
            final Vertex nodeC = edge.getTargetVertex();
            if (!this.pag.hasCircleIncoming(nodeC)) {
                continue;
            }

            final List<List<Vertex>> paths = this.pag.findAllUncoveredPaths(nodeA, nodeC, 3);
            if (paths.size() >= 2) {
                // Index 1 is the vertex that follows nodeA on each path. Only the first two paths
                // are compared, so the result depends on the order findAllUncoveredPaths returns.
                final Vertex e = paths.get(0).get(1);
                final Vertex f = paths.get(1).get(1);

                if (!e.equals(f)) {
                    this.pag.setEdgeEndpoints(edge, Endpoint.TAIL, Endpoint.ARROW);
                    modified = true;
                }
            }
        }
        return modified;
    }
}
