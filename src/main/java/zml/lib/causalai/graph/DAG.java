/*
 * Wraps a JGraphT DirectedAcyclicGraph and forwards most Graph operations to it, so only directed
 * edges can exist and an edge that would close a cycle is refused by the backing graph. Every
 * other edge kind (bidirected, partially oriented, unoriented, undirected) is rejected by throwing
 * the InputDataException built by unsupportedOperation. Ancestor and descendant queries run
 * breadth-first searches over three views of the same graph: the graph itself, an edge-reversed
 * view for ancestors and an undirected view for paths that ignore direction. Copies are built by
 * re-adding vertices and edges, and serialization goes through GraphIOData and KryoSerializer,
 * with loading allowed only into an empty graph.
 */
package zml.lib.causalai.graph;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jgrapht.GraphPath;
import org.jgrapht.Graphs;
import org.jgrapht.alg.shortestpath.AllDirectedPaths;
import org.jgrapht.alg.shortestpath.KShortestSimplePaths;
import org.jgrapht.graph.AsUndirectedGraph;
import org.jgrapht.graph.AsUnmodifiableGraph;
import org.jgrapht.graph.DirectedAcyclicGraph;
import org.jgrapht.graph.EdgeReversedGraph;
import org.jgrapht.traverse.BreadthFirstIterator;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.serialization.KryoSerializer;

/**
 * Graph implementation backed by JGraphT's {@link org.jgrapht.graph.DirectedAcyclicGraph}.
 *
 * <p>The graph only accepts directed edges and rejects cycles at insertion time.
 */
public class DAG extends Graph {

    /**
     * Constant returned by name().
     */
    public static final String NAME = "DAG";

    /**
     * Holds all the state of this graph. clear() replaces the instance, so sets and views obtained
     * earlier keep reading the old graph.
     */
    private DirectedAcyclicGraph<Vertex, Edge> directedAcyclicGraph;

    /**
     * Creates an empty DAG.
     */
    public DAG() {
        this.directedAcyclicGraph = new DirectedAcyclicGraph<>(Edge.class);
    }

    /**
     * Wraps an existing DAG graph.
     */
    private DAG(DirectedAcyclicGraph<Vertex, Edge> directedAcyclicGraph) {
        // Takes ownership of the given graph without copying it; clone() relies on this to hand
        // over a freshly built copy.
        this.directedAcyclicGraph = directedAcyclicGraph;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public boolean addVertex(Vertex vertex) {
        // Returns false when the vertex is already present, leaving the graph unchanged.
        return this.directedAcyclicGraph.addVertex(vertex);
    }

    @Override
    public boolean addVertices(Collection<Vertex> vertices) {
        // Adds every vertex in turn and returns true if at least one was new; duplicates are
        // skipped silently.
        boolean hasAddedVertices = false;
        for (Vertex vertex : vertices) {
            hasAddedVertices |= this.directedAcyclicGraph.addVertex(vertex);
        }
        return hasAddedVertices;
    }

    @Override
    public Edge addDirectedEdge(Vertex source, Vertex target) {
        Edge edge = Edge.directedEdge();
        // A fresh edge object is created each time, and null is returned when the backing graph
        // declines to add it; a cycle makes the backing graph throw instead.
        return this.directedAcyclicGraph.addEdge(source, target, edge) ? edge : null;
    }

    @Override
    public Edge addDirectedEdge(Vertex source, Vertex target, double value) {
        Edge edge = Edge.directedEdge();
        // The value is set only on an edge that was actually inserted, so a null return means
        // nothing was stored.
        if (this.directedAcyclicGraph.addEdge(source, target, edge)) {
            edge.setValue(value);
            return edge;
        }
        return null;
    }

    @Override
    public Edge addBidirectedEdge(Vertex vertex1, Vertex vertex2) throws ZMLException {
        // The symbol only labels the error message; all eight non-directed add methods throw
        // without touching the graph.
        throw unsupportedOperation("<->");
    }

    @Override
    public Edge addBidirectedEdge(Vertex vertex1, Vertex vertex2, double value) throws ZMLException {
        throw unsupportedOperation("<->");
    }

    @Override
    public Edge addPartiallyOrientedEdge(Vertex source, Vertex target) throws ZMLException {
        throw unsupportedOperation("o->");
    }

    @Override
    public Edge addPartiallyOrientedEdge(Vertex source, Vertex target, double value) throws ZMLException {
        throw unsupportedOperation("o->");
    }

    @Override
    public Edge addUnorientedEdge(Vertex vertex1, Vertex vertex2) throws ZMLException {
        throw unsupportedOperation("o-o");
    }

    @Override
    public Edge addUnorientedEdge(Vertex vertex1, Vertex vertex2, double value) throws ZMLException {
        throw unsupportedOperation("o-o");
    }

    @Override
    public Edge addUndirectedEdge(Vertex vertex1, Vertex vertex2) throws ZMLException {
        throw unsupportedOperation("---");
    }

    @Override
    public Edge addUndirectedEdge(Vertex vertex1, Vertex vertex2, double value) throws ZMLException {
        throw unsupportedOperation("---");
    }

    @Override
    public boolean addEdge(Vertex source, Vertex target, Edge edge) throws ZMLException {
        // The endpoint check runs before insertion, so an edge with non-directed endpoints never
        // reaches the backing graph.
        throwIfNotCompatible(edge);
        return this.directedAcyclicGraph.addEdge(source, target, edge);
    }

    @Override
    public boolean addEdge(Vertex source, Vertex target, Edge edge, double value) throws ZMLException {
        throwIfNotCompatible(edge);
        // Delegates to the three-argument overload, which checks compatibility again; the value is
        // then written even when status is false, so the caller's edge object carries it either
        // way.
        boolean status = addEdge(source, target, edge);
        edge.setValue(value);
        return status;
    }

    @Override
    public Edge getEdge(Vertex vertex1, Vertex vertex2) {
        // Direction matters: this returns null for B to A when the only edge runs from A to B.
        return this.directedAcyclicGraph.getEdge(vertex1, vertex2);
    }

    @Override
    public Set<Edge> getDirectedEdges() {
        // Since every edge here is directed, this is the whole live edge set of the backing graph.
        return this.directedAcyclicGraph.edgeSet();
    }

    @Override
    public Set<Edge> getBidirectedEdges() throws ZMLException {
        throw unsupportedOperation("<->");
    }

    @Override
    public Set<Edge> getParitiallyOrientedEdges() throws ZMLException {
        throw unsupportedOperation("o->");
    }

    @Override
    public Set<Edge> getUnorientedEdges() throws ZMLException {
        throw unsupportedOperation("o-o");
    }

    @Override
    public Set<Edge> getUndirectedEdges() throws ZMLException {
        throw unsupportedOperation("---");
    }

    @Override
    public boolean reverseEdge(Edge edge) {
        // An edge that is not in this graph yields false and leaves the graph untouched.
        if (containsEdge(edge)) {
            Vertex source = edge.getSourceVertex();
            Vertex target = edge.getTargetVertex();
            this.directedAcyclicGraph.removeEdge(edge);
            // The edge must be removed first: the backing graph refuses to add an edge object it
            // already contains. If the reversed direction would close a cycle, the backing graph
            // throws; the edge is then put back as it was before the exception is passed on.
            try {
                return this.directedAcyclicGraph.addEdge(target, source, edge);
            } catch (IllegalArgumentException exception) {
                this.directedAcyclicGraph.addEdge(source, target, edge);
                throw exception;
            }
        }
        return false;
    }

    @Override
    public boolean containsVertex(Vertex vertex) {
        return this.directedAcyclicGraph.containsVertex(vertex);
    }

    @Override
    public boolean containsEdge(Vertex source, Vertex target) {
        return this.directedAcyclicGraph.containsEdge(source, target);
    }

    @Override
    public boolean containsEdge(Edge edge) {
        return this.directedAcyclicGraph.containsEdge(edge);
    }

    @Override
    public boolean hasDirectedEdge(Vertex source, Vertex target) {
        // Identical to containsEdge(source, target), because every edge in this graph is directed.
        return this.directedAcyclicGraph.containsEdge(source, target);
    }

    @Override
    public boolean hasBidirectedEdge(Vertex vertex1, Vertex vertex2) throws ZMLException {
        throw unsupportedOperation("<->");
    }

    @Override
    public boolean hasPartiallyOrientedEdge(Vertex source, Vertex target) throws ZMLException {
        throw unsupportedOperation("o->");
    }

    @Override
    public boolean hasUnorientedEdge(Vertex vertex1, Vertex vertex2) throws ZMLException {
        throw unsupportedOperation("o-o");
    }

    @Override
    public boolean hasUndirectedEdge(Vertex vertex1, Vertex vertex2) throws ZMLException {
        throw unsupportedOperation("---");
    }

    @Override
    public Set<Vertex> vertexSet() {
        return this.directedAcyclicGraph.vertexSet();
    }

    @Override
    public Set<Edge> edgeSet() {
        return this.directedAcyclicGraph.edgeSet();
    }

    @Override
    public Set<Edge> edgesOf(Vertex vertex) {
        return this.directedAcyclicGraph.edgesOf(vertex);
    }

    @Override
    public Set<Edge> incomingEdgesOf(Vertex vertex) {
        return this.directedAcyclicGraph.incomingEdgesOf(vertex);
    }

    @Override
    public Set<Edge> outgoingEdgesOf(Vertex vertex) {
        return this.directedAcyclicGraph.outgoingEdgesOf(vertex);
    }

    @Override
    public Set<Vertex> incomingVerticesOf(Vertex vertex) {
        // Maps each incoming edge to its source; several edges from the same source collapse into
        // one entry of the new set.
        return this.directedAcyclicGraph.incomingEdgesOf(vertex)
                                        .stream()
                                        .map(edge -> edge.getSourceVertex())
                                        .collect(Collectors.toSet());
    }

    @Override
    public Set<Vertex> outgoingVerticesOf(Vertex vertex) {
        return this.directedAcyclicGraph.outgoingEdgesOf(vertex)
                                        .stream()
                                        .map(edge -> edge.getTargetVertex())
                                        .collect(Collectors.toSet());
    }

    @Override
    public int inDegreeOf(Vertex vertex) {
        return this.directedAcyclicGraph.inDegreeOf(vertex);
    }

    @Override
    public int outDegreeOf(Vertex vertex) {
        return this.directedAcyclicGraph.outDegreeOf(vertex);
    }

    @Override
    public boolean removeEdge(Edge edge) {
        return this.directedAcyclicGraph.removeEdge(edge);
    }

    @Override
    public Edge removeEdge(Vertex source, Vertex target) {
        return this.directedAcyclicGraph.removeEdge(source, target);
    }

    @Override
    public boolean removeAllEdges(Edge[] edges) {
        return this.directedAcyclicGraph.removeAllEdges(Arrays.asList(edges));
    }

    @Override
    public boolean removeAllEdges(Collection<Edge> edges) {
        return this.directedAcyclicGraph.removeAllEdges(edges);
    }

    @Override
    public boolean removeAllEdges(Predicate<Edge> edgePredicate) {
        boolean hasRemovedEdges = false;
        // Iterates a copy because removing edges from the live edge set while iterating it would
        // break the iteration.
        Set<Edge> edgeSet = new HashSet<>(this.directedAcyclicGraph.edgeSet());
        for (Edge edge : edgeSet) {
            if (edgePredicate.test(edge)) {
                // The OR keeps the loop going after the first removal, so every matching edge is
                // removed.
                hasRemovedEdges |= this.directedAcyclicGraph.removeEdge(edge);
            }
        }
        return hasRemovedEdges;
    }

    @Override
    public boolean removeAllEdges() {
        // The copy is needed because the backing graph removes from its edge set while walking the
        // argument.
        Set<Edge> edgeSet = new HashSet<>(this.directedAcyclicGraph.edgeSet());
        return this.directedAcyclicGraph.removeAllEdges(edgeSet);
    }

    @Override
    public boolean removeVertex(Vertex vertex) {
        // Removing a vertex also removes every edge touching it.
        return this.directedAcyclicGraph.removeVertex(vertex);
    }

    @Override
    public boolean removeAllVertices(Vertex[] vertices) {
        boolean hasRemovedVertices = false;
        for (Vertex vertex : vertices) {
            hasRemovedVertices |= this.directedAcyclicGraph.removeVertex(vertex);
        }
        return hasRemovedVertices;
    }

    @Override
    public boolean removeAllVertices(Collection<Vertex> vertices) {
        return this.directedAcyclicGraph.removeAllVertices(vertices);
    }

    @Override
    public boolean removeAllVertices(Predicate<Vertex> vertexPredicate) {
        boolean hasRemovedVertices = false;
        // Copies the live vertex set before removing from it, for the same reason as the edge
        // loops.
        Set<Vertex> vertexSet = new HashSet<>(vertexSet());
        for (Vertex vertex : vertexSet) {
            if (vertexPredicate.test(vertex)) {
                hasRemovedVertices |= this.directedAcyclicGraph.removeVertex(vertex);
            }
        }
        return hasRemovedVertices;
    }

    @Override
    public boolean retainAllEdges(Predicate<Edge> edgePredicate) {
        boolean hasRemovedEdges = false;
        Set<Edge> edgeSet = new HashSet<>(this.directedAcyclicGraph.edgeSet());
        for (Edge edge : edgeSet) {
            if (!edgePredicate.test(edge)) {
                hasRemovedEdges |= this.directedAcyclicGraph.removeEdge(edge);
            }
        }
        return hasRemovedEdges;
    }

    @Override
    public boolean retainAllVertices(Predicate<Vertex> vertexPredicate) {
        boolean hasRemovedVertices = false;
        Set<Vertex> vertexSet = new HashSet<>(this.directedAcyclicGraph.vertexSet());
        for (Vertex vertex : vertexSet) {
            if (!vertexPredicate.test(vertex)) {
                hasRemovedVertices |= this.directedAcyclicGraph.removeVertex(vertex);
            }
        }
        return hasRemovedVertices;
    }

    @Override
    public boolean clear() {
        // Replaces rather than empties the backing graph and always returns true.
        this.directedAcyclicGraph = new DirectedAcyclicGraph<>(Edge.class);
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Only vertices count: a graph with vertices and no edges is not empty.
        return this.directedAcyclicGraph.vertexSet().isEmpty();
    }

    @Override
    public boolean setEdgeHeadEndpoint(Edge edge, Endpoint head) throws ZMLException {
        // Never changes the edge: an endpoint pair that is not directed throws, anything else
        // returns false. An edge not in this graph is not checked at all.
        if (containsEdge(edge)) {
            throwIfNotCompatible(head, edge.getEdgeTailEndpoint());
        }
        return false;
    }

    @Override
    public boolean setEdgeTailEndpoint(Edge edge, Endpoint tail) throws ZMLException {
        if (containsEdge(edge)) {
            throwIfNotCompatible(edge.getEdgeHeadEndpoint(), tail);
        }
        return false;
    }

    @Override
    public boolean setEdgeEndpoints(Edge edge, Endpoint head, Endpoint tail) throws ZMLException {
        if (containsEdge(edge)) {
            throwIfNotCompatible(head, tail);
        }
        return false;
    }

    @Override
    public boolean areNeighbors(Vertex vertex1, Vertex vertex2) {
        // An edge in either direction makes the two vertices neighbors.
        return this.directedAcyclicGraph.containsEdge(vertex1, vertex2)
               || this.directedAcyclicGraph.containsEdge(vertex2, vertex1);
    }

    @Override
    public boolean hasDirectedPath(Vertex source, Vertex target) {
        // The single-vertex search includes its start, so a vertex has a directed path to itself.
        // Example with A to B to C: descendants of A are {A, B, C}, containing C; ancestors of C
        // are {C, B, A}, containing A; result true.
        return getDescendants(source).contains(target) && getAncestors(target).contains(source);
    }

    public boolean hasDirectedPath(Set<Vertex> sources, Set<Vertex> targets) {
        // The set searches exclude their start vertices, so a target that is also a source gives
        // false. Example with A to B to C, sources {A}, targets {C}: descendants {B, C} hold C and
        // ancestors {B, A} hold A, so true.
        return getDescendants(sources).containsAll(targets) && getAncestors(targets).containsAll(sources);
    }

    @Override
    public boolean hasPath(Vertex source, Vertex target) {
        // Direction is ignored, so this asks whether the two vertices lie in the same connected
        // component.
        AsUndirectedGraph<Vertex, Edge> undirectedView = new AsUndirectedGraph<>(this.directedAcyclicGraph);
        return getDescendants(undirectedView, source).contains(target) && getDescendants(undirectedView,
                                                                                         target).contains(source);
    }

    public boolean hasPath(Set<Vertex> sources, Set<Vertex> targets) {
        AsUndirectedGraph<Vertex, Edge> undirectedView = new AsUndirectedGraph<>(this.directedAcyclicGraph);
        // Uses the set searches, so, as with hasDirectedPath on sets, start vertices are never in
        // the reached sets.
        return getDescendants(undirectedView, sources).containsAll(targets) && getDescendants(undirectedView,
                                                                                              targets).containsAll(
                sources);
    }

    @Override
    public DAG orientToDAG() {
        // Returns this same object, so changes made through the result change this graph.
        return this;
    }

    @Override
    public DAG convertToDAG() {
        return this;
    }

    public Set<Vertex> getAncestors(Vertex vertex) {
        // Descendants in the edge-reversed view are exactly the ancestors in this graph; the
        // reversed view reads through to the live graph.
        EdgeReversedGraph<Vertex, Edge> reversedGraph = new EdgeReversedGraph<>(this.directedAcyclicGraph);
        return getDescendants(reversedGraph, vertex);
    }

    public Set<Vertex> getAncestors(Set<Vertex> vertices) {
        EdgeReversedGraph<Vertex, Edge> reversedGraph = new EdgeReversedGraph<>(this.directedAcyclicGraph);
        return getDescendants(reversedGraph, vertices);
    }

    public Set<Vertex> getDescendants(Vertex vertex) {
        return getDescendants(this.directedAcyclicGraph, vertex);
    }

    public Set<Vertex> getDescendants(Set<Vertex> vertices) {
        return getDescendants(this.directedAcyclicGraph, vertices);
    }

    private Set<Vertex> getDescendants(org.jgrapht.Graph<Vertex, Edge> graph, Vertex vertex) {
        Set<Vertex> descendants = new HashSet<>();
        // The iterator yields the start vertex first, so the result always contains it; a vertex
        // missing from the graph makes the iterator's constructor throw.
        BreadthFirstIterator<Vertex, Edge> breadthFirstIterator = new BreadthFirstIterator<>(graph, vertex);
        while (breadthFirstIterator.hasNext()) {
            descendants.add(breadthFirstIterator.next());
        }
        return descendants;
    }

    private Set<Vertex> getDescendants(org.jgrapht.Graph<Vertex, Edge> graph, Set<Vertex> vertices) {
        Set<Vertex> descendants = new HashSet<>();
        // Seeding visited with all starts keeps them out of the result even when one start reaches
        // another.
        ArrayDeque<Vertex> queue = new ArrayDeque<>(vertices);
        HashSet<Vertex> visited = new HashSet<>(vertices);
        while (!queue.isEmpty()) {
            Vertex current = queue.poll();
            for (Edge edge : graph.outgoingEdgesOf(current)) {
                // The other endpoint is picked from the edge's own fields because the views
                // differ: undirected views return edges where current may be the target, and the
                // reversed view returns original incoming edges whose stored source is the next
                // vertex. For this graph itself the source is always current.
                Vertex next = edge.getSourceVertex().equals(current) ? edge.getTargetVertex() : edge.getSourceVertex();
                if (visited.add(next)) {
                    descendants.add(next);
                    queue.add(next);
                }
            }
        }
        return descendants;
    }

    public boolean removeIncomingEdges(Vertex vertex) {
        // Copies the live incoming-edge set first, since removal changes it.
        return removeAllEdges(new HashSet<>(incomingEdgesOf(vertex)));
    }

    public boolean removeOutgoingEdges(Vertex vertex) {
        return removeAllEdges(new HashSet<>(outgoingEdgesOf(vertex)));
    }

    public List<GraphPath<Vertex, Edge>> allDirectedPaths(Vertex source, Vertex target) {
        AllDirectedPaths<Vertex, Edge> allDirectedPaths = new AllDirectedPaths<>(this.directedAcyclicGraph);
        // The null limit means no maximum path length; in a DAG every directed path is simple
        // anyway.
        return allDirectedPaths.getAllPaths(source, target, true, null);
    }

    public List<GraphPath<Vertex, Edge>> allPaths(Vertex source, Vertex target) {
        // Asks for up to Integer.MAX_VALUE simple paths over the undirected view, so every path
        // ignoring direction is returned, shortest first; the count can grow very fast on dense
        // graphs.
        KShortestSimplePaths<Vertex, Edge> kShortestSimplePaths = new KShortestSimplePaths<>(new AsUndirectedGraph<>(
                this.directedAcyclicGraph));
        return kShortestSimplePaths.getPaths(source, target, Integer.MAX_VALUE);
    }

    public AsUnmodifiableGraph<Vertex, Edge> undirectedView() {
        // Both wrappers read through to the current backing graph, and after clear() they keep
        // showing the old one.
        return new AsUnmodifiableGraph<>(new AsUndirectedGraph<>(this.directedAcyclicGraph));
    }

    public AsUnmodifiableGraph<Vertex, Edge> immutableView() {
        return new AsUnmodifiableGraph<>(this.directedAcyclicGraph);
    }

    private void throwIfNotCompatible(Edge edge) throws ZMLException {
        throwIfNotCompatible(edge.getEdgeHeadEndpoint(), edge.getEdgeTailEndpoint());
    }

    private void throwIfNotCompatible(Endpoint head, Endpoint tail) throws ZMLException {
        // Edge.isDirected decides; any other endpoint pair is reported with its own symbol.
        if (!Edge.isDirected(head, tail)) {
            throw unsupportedOperation(Edge.symbol(head, tail));
        }
    }

    private InputDataException unsupportedOperation(String edgeSymbol) {
        // Returns the exception instead of throwing it so callers can write throw
        // unsupportedOperation(...) and the compiler sees the method end.
        return new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
                                      String.format("Edge type: %s not allowed for DAG !", edgeSymbol));
    }

    @Override
    public DAG clone() {
        // Shallow copy: the clone shares its vertex and edge objects with this graph, but has its
        // own structure. It is rebuilt rather than cloned by the backing graph, whose clone shares
        // its topological order with this graph, so edge changes in the clone would let this graph
        // accept a cycle.
        DirectedAcyclicGraph<Vertex, Edge> copy = new DirectedAcyclicGraph<>(Edge.class);
        // Adds all vertices and then all edges, reusing the same objects, into the new structure.
        Graphs.addGraph(copy, this.directedAcyclicGraph);
        return new DAG(copy);
    }

    @Override
    public DAG deepClone() {
        DAG clone = new DAG();
        // Each original vertex (name and lag) maps to its own clone, so lagged vertices that share
        // a name stay apart.
        HashMap<Vertex, Vertex> clonedVertexMap = new HashMap<>();
        for (Vertex originalVertex : this.directedAcyclicGraph.vertexSet()) {
            Vertex clonedVertex = originalVertex.clone();
            clonedVertexMap.put(originalVertex, clonedVertex);
            clone.directedAcyclicGraph.addVertex(clonedVertex);
        }
        for (Edge originalEdge : this.directedAcyclicGraph.edgeSet()) {
            Edge clonedEdge = originalEdge.clone();
            // Endpoints are looked up by the original vertices, so each cloned edge joins the
            // clones of its original endpoints.
            clone.directedAcyclicGraph.addEdge(clonedVertexMap.get(originalEdge.getSourceVertex()),
                                               clonedVertexMap.get(originalEdge.getTargetVertex()),
                                               clonedEdge);
        }
        return clone;
    }

    @Override
    public String toString() {
        // Walking the outgoing edges of every vertex prints each edge exactly once; vertices
        // without edges do not appear, and an empty graph gives an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        for (Vertex vertex : this.directedAcyclicGraph.vertexSet()) {
            for (Edge edge : this.directedAcyclicGraph.outgoingEdgesOf(vertex)) {
                stringBuilder.append(edge.toString()).append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Loads this DAG from serialized graph bytes.
     *
     * @param bytes serialized graph bytes
     * @return this graph, for chaining
     * @throws ZMLException when deserialization fails or the graph is not empty
     */
    @Override
    public DAG fromBytes(byte[] bytes) throws ZMLException {
        // Refuses to load into a graph that already has content, so loaded data is never merged
        // with existing vertices and edges.
        requireEmptyForLoad();
        return fromIOData(KryoSerializer.deserialize(bytes, GraphIOData.class));
    }

    /**
     * Loads this DAG from serialized graph stream.
     *
     * @param inputStream stream containing serialized graph data
     * @return this graph, for chaining
     * @throws ZMLException when deserialization fails or the graph is not empty
     */
    @Override
    public DAG fromBytes(InputStream inputStream) throws ZMLException {
        requireEmptyForLoad();
        return fromIOData(KryoSerializer.deserialize(inputStream, GraphIOData.class));
    }

    /**
     * Builds transferable I/O data for this DAG.
     *
     * @return graph I/O data
     */
    @Override
    public GraphIOData asIOData() {
        // Passes the live vertex and edge sets and an empty fourth set, tagged with this class's
        // name.
        return new GraphIOData(DAG.class.getName(), vertexSet(), edgeSet(), new HashSet<>());
    }

    /**
     * Loads transferable I/O data into this DAG.
     *
     * @param ioData graph I/O data
     * @return this graph, for chaining
     */
    @Override
    protected DAG fromIOData(GraphIOData ioData) {
        // Vertices go in first because the backing graph needs both endpoints present before an
        // edge between them is added. This method does no emptiness check itself; only the
        // fromBytes methods do.
        for (Vertex vertex : ioData.getVertices()) {
            this.directedAcyclicGraph.addVertex(vertex);
        }
        for (Edge edge : ioData.getDirectedEdges()) {
            // Edges are reinserted with their stored endpoints, so an edge that would close a
            // cycle makes the backing graph throw.
            this.directedAcyclicGraph.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge);
        }
        return this;
    }
}
