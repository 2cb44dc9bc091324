/*
 * Keeps a partial ancestral graph as two JGraphT simple weighted graphs that share one vertex set.
 * Edges with an orientation (directed and partially oriented) live in the directed graph, and the
 * symmetric kinds (bidirected, unoriented, undirected) live in the undirected graph. Each mutator
 * sends an edge to the graph for its kind, and each query merges what the two graphs answer.
 * setEdgeEndpoints moves an edge from one graph to the other when its kind changes, and
 * orientDirected and the circle and path helpers build on it. Serialization goes through
 * GraphIOData with Kryo, and a load fills this instance rather than a new one.
 */
package zml.lib.causalai.graph;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jgrapht.graph.SimpleDirectedWeightedGraph;
import org.jgrapht.graph.SimpleWeightedGraph;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.serialization.KryoSerializer;

/**
 * The Class for Partial Ancestral Graph in causal discovery. An assumption
 * inside is there are no self-loops.
 *
 *
 */
public class PAG extends Graph {

  public static final String NAME = "PAG";

  /**
   * Every vertex is added to both backing graphs. directedSimpleGraph holds directed and partially
   * oriented edges, which have an orientation. undirectedSimpleGraph holds bidirected, unoriented
   * and undirected edges, which are the same whichever end is named first.
   *
   * A pair of vertices should be joined in at most one of the two graphs. The typed adders below
   * enforce this; addEdge and fromIOData do not check it.
   */
  private SimpleDirectedWeightedGraph<Vertex, Edge> directedSimpleGraph;
  private SimpleWeightedGraph<Vertex, Edge> undirectedSimpleGraph;

  /**
   * Every add in this class passes its own edge object, so the Edge.class given here only fixes
   * the edge type.
   */
  public PAG() {
    this.directedSimpleGraph = new SimpleDirectedWeightedGraph<>(Edge.class);
    this.undirectedSimpleGraph = new SimpleWeightedGraph<>(Edge.class);
  }

  /**
   * Used by clone to take over graphs that are already built, without copying them again.
   */
  private PAG(SimpleDirectedWeightedGraph<Vertex, Edge> directedSimpleGraph,
      SimpleWeightedGraph<Vertex, Edge> undirectedSimpleGraph) {
    this.directedSimpleGraph = directedSimpleGraph;
    this.undirectedSimpleGraph = undirectedSimpleGraph;
  }

  @Override
  public String name() {
    return NAME;
  }

  @Override
  public boolean addVertex(Vertex vertex) {
    // This returns true only when the vertex was new to the directed graph. If the directed graph
    // already holds it, the && skips the undirected call, so the two graphs are not compared.
    return directedSimpleGraph.addVertex(vertex) && undirectedSimpleGraph.addVertex(vertex);
  }

  @Override
  public boolean addVertices(Collection<Vertex> vertices) {
    // Unlike addVertex, both graphs are called for every vertex, and the result is true if either
    // graph changed.
    boolean modified = false;
    for (Vertex vertex : vertices) {
      modified |= directedSimpleGraph.addVertex(vertex);
      modified |= undirectedSimpleGraph.addVertex(vertex);
    }
    return modified;
  }

  @Override
  public Edge addDirectedEdge(Vertex from, Vertex to) {
    // The undirected graph's getEdge ignores order, so this one check covers both orders of the
    // pair. Both vertices must already be added, because JGraphT rejects unknown vertices and
    // self-loops with IllegalArgumentException.
    if (undirectedSimpleGraph.getEdge(from, to) == null) {
      Edge edge = Edge.directedEdge();
      // A simple graph refuses a second edge in the same direction, and then null is returned and
      // the new edge is dropped.
      return directedSimpleGraph.addEdge(from, to, edge) ? edge : null;
    }
    return null;
  }

  @Override
  public Edge addDirectedEdge(Vertex from, Vertex to, double value) {
    if (undirectedSimpleGraph.getEdge(from, to) == null) {
      Edge edge = Edge.directedEdge();
      if (directedSimpleGraph.addEdge(from, to, edge)) {
        // The value is set only after the add succeeds, so a refused edge is never returned with a
        // value.
        edge.setValue(value);
        return edge;
      }
      return null;
    }
    return null;
  }

  @Override
  public Edge addBidirectedEdge(Vertex vertex1, Vertex vertex2) {
    // Directed getEdge depends on order, so both orders are checked before a symmetric edge may
    // join the pair.
    if (directedSimpleGraph.getEdge(vertex1, vertex2) == null
        && directedSimpleGraph.getEdge(vertex2, vertex1) == null) {
      Edge edge = Edge.bidirectedEdge();
      if (undirectedSimpleGraph.addEdge(vertex1, vertex2, edge)) {
        return edge;
      }
      return null;
    }
    return null;
  }

  @Override
  public Edge addBidirectedEdge(Vertex vertex1, Vertex vertex2, double value) {
    if (directedSimpleGraph.getEdge(vertex1, vertex2) == null
        && directedSimpleGraph.getEdge(vertex2, vertex1) == null) {
      Edge edge = Edge.bidirectedEdge();
      if (undirectedSimpleGraph.addEdge(vertex1, vertex2, edge)) {
        edge.setValue(value);
        return edge;
      }
      return null;
    }
    return null;
  }

  @Override
  public Edge addPartiallyOrientedEdge(Vertex from, Vertex to) {
    // The same guard as addDirectedEdge: one symmetric check covers both orders.
    if (undirectedSimpleGraph.getEdge(from, to) == null) {
      Edge edge = Edge.partiallyOrientedEdge();
      return directedSimpleGraph.addEdge(from, to, edge) ? edge : null;
    }
    return null;
  }

  @Override
  public Edge addPartiallyOrientedEdge(Vertex from, Vertex to, double value) {
    if (undirectedSimpleGraph.getEdge(from, to) == null) {
      Edge edge = Edge.partiallyOrientedEdge();
      if (directedSimpleGraph.addEdge(from, to, edge)) {
        edge.setValue(value);
        return edge;
      }
      return null;
    }
    return null;
  }

  @Override
  public Edge addUnorientedEdge(Vertex vertex1, Vertex vertex2) {
    if (directedSimpleGraph.getEdge(vertex1, vertex2) == null
        && directedSimpleGraph.getEdge(vertex2, vertex1) == null) {
      Edge edge = Edge.unorientedEdge();
      if (undirectedSimpleGraph.addEdge(vertex1, vertex2, edge)) {
        return edge;
      }
      return null;
    }
    return null;
  }

  @Override
  public Edge addUnorientedEdge(Vertex vertex1, Vertex vertex2, double value) {
    if (directedSimpleGraph.getEdge(vertex1, vertex2) == null
        && directedSimpleGraph.getEdge(vertex2, vertex1) == null) {
      Edge edge = Edge.unorientedEdge();
      if (undirectedSimpleGraph.addEdge(vertex1, vertex2, edge)) {
        edge.setValue(value);
        return edge;
      }
      return null;
    }
    return null;
  }

  @Override
  public Edge addUndirectedEdge(Vertex vertex1, Vertex vertex2) {
    if (directedSimpleGraph.getEdge(vertex1, vertex2) == null
        && directedSimpleGraph.getEdge(vertex2, vertex1) == null) {
      Edge edge = Edge.undirectedEdge();
      if (undirectedSimpleGraph.addEdge(vertex1, vertex2, edge)) {
        return edge;
      }
      return null;
    }
    return null;
  }

  @Override
  public Edge addUndirectedEdge(Vertex vertex1, Vertex vertex2, double value) {
    if (directedSimpleGraph.getEdge(vertex1, vertex2) == null
        && directedSimpleGraph.getEdge(vertex2, vertex1) == null) {
      Edge edge = Edge.undirectedEdge();
      if (undirectedSimpleGraph.addEdge(vertex1, vertex2, edge)) {
        edge.setValue(value);
        return edge;
      }
      return null;
    }
    return null;
  }

  @Override
  public boolean addEdge(Vertex vertex1, Vertex vertex2, Edge edge) throws ZMLException {
    // Routing depends only on the edge's kind. Any other kind throws InputDataException before
    // either graph is touched.
    if (edge.isDirected() || edge.isPartiallyOriented()) {
      return directedSimpleGraph.addEdge(vertex1, vertex2, edge);
    } else if (edge.isBidirected() || edge.isUnoriented() || edge.isUndirected()) {
      return undirectedSimpleGraph.addEdge(vertex1, vertex2, edge);
    } else {
      throw unsupportedOperation(edge.symbol());
    }
  }

  @Override
  public boolean addEdge(Vertex vertex1, Vertex vertex2, Edge edge, double value) throws ZMLException {
    boolean status = false;
    if (edge.isDirected() || edge.isPartiallyOriented()) {
      status = directedSimpleGraph.addEdge(vertex1, vertex2, edge);
      // setValue runs whether or not the add succeeded, and status reports only the add.
      edge.setValue(value);
    } else if (edge.isBidirected() || edge.isUnoriented() || edge.isUndirected()) {
      status = undirectedSimpleGraph.addEdge(vertex1, vertex2, edge);
      edge.setValue(value);
    } else {
      throw unsupportedOperation(edge.symbol());
    }
    return status;
  }

  @Override
  public Set<Edge> getDirectedEdges() {
    // The directed graph also holds partially oriented edges, so the kind filter is needed. Each
    // getter returns an unmodifiable snapshot, so later changes to the graph do not show in it.
    return directedSimpleGraph.edgeSet().stream().filter(e -> e.isDirected())
        .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
  }

  @Override
  public Set<Edge> getBidirectedEdges() {
    // The undirected graph holds three kinds, so only bidirected edges pass this filter.
    return undirectedSimpleGraph.edgeSet().stream().filter(e -> e.isBidirected())
        .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
  }

  @Override
  public Set<Edge> getParitiallyOrientedEdges() {
    return directedSimpleGraph.edgeSet().stream().filter(e -> e.isPartiallyOriented())
        .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
  }

  @Override
  public Set<Edge> getUnorientedEdges() {
    return undirectedSimpleGraph.edgeSet().stream().filter(e -> e.isUnoriented())
        .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
  }

  @Override
  public Set<Edge> getUndirectedEdges() {
    return undirectedSimpleGraph.edgeSet().stream().filter(e -> e.isUndirected())
        .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
  }

  @Override
  public boolean reverseEdge(Edge edge) {
    // The edge is removed and then added back with source and target swapped, in the graph for its
    // kind. This returns false when that graph does not hold the edge.
    if (edge.isDirected() || edge.isPartiallyOriented()) {
      if (directedSimpleGraph.containsEdge(edge)) {
        directedSimpleGraph.removeEdge(edge);
        return directedSimpleGraph.addEdge(edge.getTargetVertex(), edge.getSourceVertex(), edge);
      }
      return false;
    } else if (edge.isBidirected() || edge.isUnoriented() || edge.isUndirected()) {
      if (undirectedSimpleGraph.containsEdge(edge)) {
        undirectedSimpleGraph.removeEdge(edge);
        // In the undirected graph, reversing changes only which end is stored as source, and
        // helpers that compare getSourceVertex read that order.
        return undirectedSimpleGraph.addEdge(edge.getTargetVertex(), edge.getSourceVertex(), edge);
      }
      return false;
    } else {
      return false;
    }
  }

  @Override
  public Edge getEdge(Vertex vertex1, Vertex vertex2) {
    // The directed lookup depends on order and runs first. The undirected lookup ignores order, so
    // for a directed a -> b, getEdge(b, a) returns null.
    Edge edge = directedSimpleGraph.getEdge(vertex1, vertex2);
    if (edge == null) {
      edge = undirectedSimpleGraph.getEdge(vertex1, vertex2);
    }
    return edge;
  }

  @Override
  public boolean containsVertex(Vertex vertex) {
    // A vertex counts as present only when both graphs hold it.
    return directedSimpleGraph.containsVertex(vertex) && undirectedSimpleGraph.containsVertex(vertex);
  }

  @Override
  public boolean containsEdge(Vertex vertex1, Vertex vertex2) {
    // The directed half depends on order, so a directed a -> b makes containsEdge(b, a) false.
    // areNeighbors checks both orders.
    return directedSimpleGraph.containsEdge(vertex1, vertex2) || undirectedSimpleGraph.containsEdge(vertex1, vertex2);
  }

  @Override
  public boolean containsEdge(Edge edge) {
    return directedSimpleGraph.containsEdge(edge) || undirectedSimpleGraph.containsEdge(edge);
  }

  @Override
  public boolean hasDirectedEdge(Vertex source, Vertex target) {
    // An edge found in the directed graph may be partially oriented, so the kind check decides the
    // answer.
    Edge edge = directedSimpleGraph.getEdge(source, target);
    if (edge != null) {
      return edge.isDirected();
    }
    return false;
  }

  @Override
  public boolean hasBidirectedEdge(Vertex vertex1, Vertex vertex2) {
    // A symmetric edge between the pair may be unoriented or undirected, and those give false
    // here.
    Edge edge = undirectedSimpleGraph.getEdge(vertex1, vertex2);
    if (edge != null) {
      return edge.isBidirected();
    }
    return false;
  }

  @Override
  public boolean hasPartiallyOrientedEdge(Vertex source, Vertex target) {
    Edge edge = directedSimpleGraph.getEdge(source, target);
    if (edge != null) {
      return edge.isPartiallyOriented();
    }
    return false;
  }

  @Override
  public boolean hasUnorientedEdge(Vertex vertex1, Vertex vertex2) {
    Edge edge = undirectedSimpleGraph.getEdge(vertex1, vertex2);
    if (edge != null) {
      return edge.isUnoriented();
    }
    return false;
  }

  @Override
  public boolean hasUndirectedEdge(Vertex vertex1, Vertex vertex2) {
    Edge edge = undirectedSimpleGraph.getEdge(vertex1, vertex2);
    if (edge != null) {
      return edge.isUndirected();
    }
    return false;
  }

  @Override
  public Set<Vertex> vertexSet() {
    // The union is a new mutable set on each call, so callers can remove vertices while they
    // iterate over it.
    return Stream.concat(directedSimpleGraph.vertexSet().stream(), undirectedSimpleGraph.vertexSet().stream())
        .collect(Collectors.toSet());
  }

  @Override
  public Set<Edge> edgeSet() {
    return Stream.concat(directedSimpleGraph.edgeSet().stream(), undirectedSimpleGraph.edgeSet().stream())
        .collect(Collectors.toSet());
  }

  @Override
  public Set<Edge> edgesOf(Vertex vertex) {
    // JGraphT throws IllegalArgumentException when the vertex is not in a graph.
    return Stream.concat(directedSimpleGraph.edgesOf(vertex).stream(), undirectedSimpleGraph.edgesOf(vertex).stream())
        .collect(Collectors.toSet());
  }

  @Override
  public Set<Edge> incomingEdgesOf(Vertex vertex) {
    // For an undirected JGraphT graph, incomingEdgesOf returns every touching edge. So each
    // symmetric edge is both incoming and outgoing here.
    return Stream.concat(directedSimpleGraph.incomingEdgesOf(vertex).stream(),
        undirectedSimpleGraph.incomingEdgesOf(vertex).stream()).collect(Collectors.toSet());
  }

  @Override
  public Set<Edge> outgoingEdgesOf(Vertex vertex) {
    return Stream.concat(directedSimpleGraph.outgoingEdgesOf(vertex).stream(),
        undirectedSimpleGraph.outgoingEdgesOf(vertex).stream()).collect(Collectors.toSet());
  }

  @Override
  public Set<Vertex> incomingVerticesOf(Vertex vertex) {
    // Every neighbor through a symmetric edge is counted as incoming. The other end is found by
    // comparing with the stored source: for an edge stored (a, b), vertex b gets a.
    Set<Vertex> incomingVertices = directedSimpleGraph.incomingEdgesOf(vertex).stream().map(e -> e.getSourceVertex())
        .collect(Collectors.toSet());
    for (Edge edge : undirectedSimpleGraph.edgesOf(vertex)) {
      incomingVertices.add(edge.getSourceVertex().equals(vertex) ? edge.getTargetVertex() : edge.getSourceVertex());
    }
    return incomingVertices;
  }

  @Override
  public Set<Vertex> outgoingVerticesOf(Vertex vertex) {
    Set<Vertex> outgoingVertices = directedSimpleGraph.outgoingEdgesOf(vertex).stream().map(e -> e.getTargetVertex())
        .collect(Collectors.toSet());
    for (Edge edge : undirectedSimpleGraph.edgesOf(vertex)) {
      outgoingVertices.add(edge.getSourceVertex().equals(vertex) ? edge.getTargetVertex() : edge.getSourceVertex());
    }
    return outgoingVertices;
  }

  @Override
  public int inDegreeOf(Vertex vertex) {
    // Example: with a -> v, v o-> c and v <-> d, the in-degree is 1 from the directed graph plus 1
    // for d, giving 2. The out-degree is 1 for c plus 1 for d, also 2.
    return directedSimpleGraph.inDegreeOf(vertex) + undirectedSimpleGraph.inDegreeOf(vertex);
  }

  @Override
  public int outDegreeOf(Vertex vertex) {
    return directedSimpleGraph.outDegreeOf(vertex) + undirectedSimpleGraph.outDegreeOf(vertex);
  }

  @Override
  public boolean removeEdge(Edge edge) throws ZMLException {
    if (edge.isDirected() || edge.isPartiallyOriented()) {
      return directedSimpleGraph.removeEdge(edge);
    } else if (edge.isBidirected() || edge.isUnoriented() || edge.isUndirected()) {
      return undirectedSimpleGraph.removeEdge(edge);
    } else {
      throw unsupportedOperation(edge.symbol());
    }
  }

  @Override
  public Edge removeEdge(Vertex source, Vertex target) {
    // The directed graph is tried first, in the given order only. The undirected graph is tried
    // next, in either order.
    Edge edge = directedSimpleGraph.removeEdge(source, target);
    if (edge == null) {
      edge = undirectedSimpleGraph.removeEdge(source, target);
    }
    return edge;
  }

  @Override
  public boolean removeAllEdges(Edge[] edges) throws ZMLException {
    boolean modified = false;
    for (Edge edge : edges) {
      // An edge of an unsupported kind throws partway through, and the edges removed before it
      // stay removed.
      if (edge.isDirected() || edge.isPartiallyOriented()) {
        modified |= directedSimpleGraph.removeEdge(edge);
      } else if (edge.isBidirected() || edge.isUnoriented() || edge.isUndirected()) {
        modified |= undirectedSimpleGraph.removeEdge(edge);
      } else {
        throw unsupportedOperation(edge.symbol());
      }
    }
    return modified;
  }

  @Override
  public boolean removeAllEdges(Collection<Edge> edges) throws ZMLException {
    boolean modified = false;
    for (Edge edge : edges) {
      if (edge.isDirected() || edge.isPartiallyOriented()) {
        modified |= directedSimpleGraph.removeEdge(edge);
      } else if (edge.isBidirected() || edge.isUnoriented() || edge.isUndirected()) {
        modified |= undirectedSimpleGraph.removeEdge(edge);
      } else {
        throw unsupportedOperation(edge.symbol());
      }
    }
    return modified;
  }

  @Override
  public boolean removeAllEdges(Predicate<Edge> edgePredicate) {
    boolean modified = false;
    // The live edge set is copied, because removing edges while iterating over it would throw
    // ConcurrentModificationException.
    for (Edge edge : new HashSet<>(directedSimpleGraph.edgeSet())) {
      if (edgePredicate.test(edge)) {
        modified |= directedSimpleGraph.removeEdge(edge);
      }
    }
    for (Edge edge : new HashSet<>(undirectedSimpleGraph.edgeSet())) {
      if (edgePredicate.test(edge)) {
        modified |= undirectedSimpleGraph.removeEdge(edge);
      }
    }
    return modified;
  }

  @Override
  public boolean removeAllEdges() {
    // Both removals always run, with copies of the live sets for the same reason as above, so
    // neither graph is skipped when the other reports a change.
    boolean modifiedInDirectedGraph = directedSimpleGraph.removeAllEdges(new HashSet<>(directedSimpleGraph.edgeSet()));
    boolean modifiedInUndirectedGraph = undirectedSimpleGraph
        .removeAllEdges(new HashSet<>(undirectedSimpleGraph.edgeSet()));
    return modifiedInDirectedGraph || modifiedInUndirectedGraph;

  }

  @Override
  public boolean removeVertex(Vertex vertex) {
    // JGraphT also drops the vertex's edges. The && means the undirected graph is only called when
    // the directed graph held the vertex.
    return directedSimpleGraph.removeVertex(vertex) && undirectedSimpleGraph.removeVertex(vertex);
  }

  @Override
  public boolean removeAllVertices(Vertex[] vertices) {
    boolean modified = false;
    for (Vertex vertex : vertices) {
      modified |= directedSimpleGraph.removeVertex(vertex) && undirectedSimpleGraph.removeVertex(vertex);
    }
    return modified;
  }

  @Override
  public boolean removeAllVertices(Collection<Vertex> vertices) {
    // If the directed graph reports no change, the undirected graph is not asked to remove
    // anything.
    return directedSimpleGraph.removeAllVertices(vertices) && undirectedSimpleGraph.removeAllVertices(vertices);
  }

  @Override
  public boolean removeAllVertices(Predicate<Vertex> vertexPredicate) {
    boolean modified = false;
    // vertexSet returns a fresh set, so removing vertices in the loop does not disturb the
    // iteration.
    for (Vertex vertex : this.vertexSet()) {
      if (vertexPredicate.test(vertex)) {
        modified |= directedSimpleGraph.removeVertex(vertex) && undirectedSimpleGraph.removeVertex(vertex);
      }
    }
    return modified;
  }

  @Override
  public boolean retainAllEdges(Predicate<Edge> edgePredicate) {
    boolean modified = false;
    for (Edge edge : new HashSet<>(directedSimpleGraph.edgeSet())) {
      // The predicate keeps edges, so here the edges that fail it are removed, which is the
      // opposite of removeAllEdges(Predicate).
      if (!edgePredicate.test(edge)) {
        modified |= directedSimpleGraph.removeEdge(edge);
      }
    }
    for (Edge edge : new HashSet<>(undirectedSimpleGraph.edgeSet())) {
      if (!edgePredicate.test(edge)) {
        modified |= undirectedSimpleGraph.removeEdge(edge);
      }
    }
    return modified;

  }

  @Override
  public boolean retainAllVertices(Predicate<Vertex> vertexPredicate) {
    boolean modified = false;
    for (Vertex vertex : this.vertexSet()) {
      if (!vertexPredicate.test(vertex)) {
        modified |= directedSimpleGraph.removeVertex(vertex) && undirectedSimpleGraph.removeVertex(vertex);
      }
    }
    return modified;
  }

  @Override
  public boolean clear() {
    // Both graphs are replaced, not emptied, so this always returns true, even on a graph that was
    // already empty.
    directedSimpleGraph = new SimpleDirectedWeightedGraph<>(Edge.class);
    undirectedSimpleGraph = new SimpleWeightedGraph<>(Edge.class);
    return true;
  }

  @Override
  public boolean isEmpty() {
    return directedSimpleGraph.vertexSet().isEmpty() && undirectedSimpleGraph.vertexSet().isEmpty();
  }

  @Override
  public boolean setEdgeHeadEndpoint(Edge edge, Endpoint head) throws ZMLException {
    // Only the head changes. The current tail is read back and passed on with it.
    return this.setEdgeEndpoints(edge, head, edge.getEdgeTailEndpoint());
  }

  @Override
  public boolean setEdgeTailEndpoint(Edge edge, Endpoint tail) throws ZMLException {
    return this.setEdgeEndpoints(edge, edge.getEdgeHeadEndpoint(), tail);
  }

  @Override
  public boolean setEdgeEndpoints(Edge edge, Endpoint head, Endpoint tail) throws ZMLException {
    // The new pair of endpoints must be one of the five kinds, or this throws before the graph
    // changes.
    if (!isSupportedEdge(head, tail)) {
      throw unsupportedOperation(Edge.symbol(head, tail));
    }
    // Asking for the endpoints the edge already has is not a change, so this returns false.
    if (Edge.hasSameEndpoints(edge.getEdgeHeadEndpoint(), edge.getEdgeTailEndpoint(), head, tail)) {
      return false;
    }
    // The || tries the directed graph first and only falls to the undirected graph when needed. An
    // edge that neither graph holds gives false.
    if (directedSimpleGraph.removeEdge(edge) || undirectedSimpleGraph.removeEdge(edge)) {
      // The edge goes back between its stored source and target, into the graph for its new kind,
      // with a fixed pair of endpoints for each kind. The add's own result is ignored, so a
      // successful removal alone gives true.
      if (Edge.isDirected(head, tail)) {
        edge.setEdgeEndpoints(Endpoint.TAIL, Endpoint.ARROW);
        directedSimpleGraph.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge);
      } else if (Edge.isBidirected(head, tail)) {
        edge.setEdgeEndpoints(Endpoint.ARROW, Endpoint.ARROW);
        undirectedSimpleGraph.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge);
      } else if (Edge.isPartiallyOriented(head, tail)) {
        edge.setEdgeEndpoints(Endpoint.CIRCLE, Endpoint.ARROW);
        directedSimpleGraph.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge);
      } else if (Edge.isUnoriented(head, tail)) {
        edge.setEdgeEndpoints(Endpoint.CIRCLE, Endpoint.CIRCLE);
        undirectedSimpleGraph.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge);
      } else if (Edge.isUndirected(head, tail)) {
        edge.setEdgeEndpoints(Endpoint.TAIL, Endpoint.TAIL);
        undirectedSimpleGraph.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge);
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean areNeighbors(Vertex vertex1, Vertex vertex2) {
    // The directed graph is checked in both orders. The undirected check already ignores order.
    return directedSimpleGraph.containsEdge(vertex1, vertex2) || directedSimpleGraph.containsEdge(vertex2, vertex1)
        || undirectedSimpleGraph.containsEdge(vertex1, vertex2);
  }

  @Override
  public boolean hasDirectedPath(Vertex source, Vertex target) {
    throw notYetImplementedException();
  }

  @Override
  public boolean hasPath(Vertex source, Vertex target) {
    throw notYetImplementedException();
  }

  @Override
  public DAG orientToDAG() {
    throw notYetImplementedException();
  }

  @Override
  public DAG convertToDAG() throws ZMLException {
    // Vertices are cloned into the DAG. Each edge is cloned and passed to DAG.addEdge with its
    // current source, target and kind, and DAG decides which kinds it accepts.
    DAG dag = new DAG();
    for (Vertex vertex : this.vertexSet()) {
      dag.addVertex(vertex.clone());
    }
    for (Edge edge : this.edgeSet()) {
      dag.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge.clone());
    }
    return dag;
  }

  public boolean orientDirected(Vertex from, Vertex to) throws ZMLException {
    // Example: an unoriented edge stored as (b, a), called as orientDirected(a, b), is found
    // through the undirected graph. It is reversed to (a, b) and then moved into the directed
    // graph as a -> b.
    Edge edge = this.getEdge(from, to);
    if (edge != null) {
      // The undirected graph finds the edge whichever way it is stored.
      if (!edge.getSourceVertex().equals(from)) this.reverseEdge(edge);
      return setEdgeEndpoints(edge, Endpoint.TAIL, Endpoint.ARROW);
    } else {
      // This is reached only when the edge lies in the directed graph as to -> from, because
      // getEdge(from, to) also checks the undirected graph in either order.
      edge = this.getEdge(to, from);
      if (edge != null) {
        // The reversal alone is a change when the edge was already directed.
        boolean reversed = this.reverseEdge(edge);
        return setEdgeEndpoints(edge, Endpoint.TAIL, Endpoint.ARROW) || reversed;
      }
      return false;
    }
  }

  /**
   * The directed graph also holds partially oriented edges, so their sources count as parents
   * here.
   */
  public Set<Vertex> getDirectedParents(Vertex vertex) {
    return this.directedSimpleGraph.incomingEdgesOf(vertex).stream().map(Edge::getSourceVertex)
        .collect(Collectors.toSet());
  }

  /**
   * This collects the other end of each unoriented edge, and of each partially oriented edge whose
   * source is the vertex. Partially oriented edges that point into the vertex are left out.
   */
  public Set<Vertex> getCircleAdjacent(Vertex vertex) {
    HashSet<Vertex> result = new HashSet<>();
    for (Edge edge : this.edgesOf(vertex)) {
      // The other end is found by comparing with the stored source, so it works for edges held in
      // either graph.
      Vertex other = edge.getSourceVertex().equals(vertex) ? edge.getTargetVertex() : edge.getSourceVertex();
      if (edge.isUnoriented()) {
        result.add(other);
      } else if (edge.isPartiallyOriented() && edge.getSourceVertex().equals(vertex)) {
        result.add(other);
      }
    }
    return result;
  }

  /**
   * Uses the same test as getCircleAdjacent but stops at the first match, so it is true exactly
   * when that set would be non-empty.
   */
  public boolean hasCircleIncoming(Vertex vertex) {
    for (Edge edge : this.edgesOf(vertex)) {
      if (edge.isUnoriented()) {
        return true;
      } else if (edge.isPartiallyOriented() && edge.getSourceVertex().equals(vertex)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasDirectedIncoming(Vertex vertex) {
    // Any incoming edge in the directed graph counts, including partially oriented ones.
    return this.directedSimpleGraph.incomingEdgesOf(vertex).stream().findAny().isPresent();
  }

  public boolean hasUndirectedAdjacent(Vertex vertex) {
    // Bidirected and unoriented edges in the same graph do not count.
    return this.undirectedSimpleGraph.edgesOf(vertex).stream().anyMatch(Edge::isUndirected);
  }

  /**
   * vertexLen counts vertices, not edges. For example, 3 asks for start, one middle vertex, then
   * end. Fewer than 2 vertices cannot join two ends, so the result is empty.
   */
  public List<List<Vertex>> findAllUncoveredPaths(Vertex start, Vertex end, int vertexLen) {
    List<List<Vertex>> results = new ArrayList<>();
    if (vertexLen < 2) return results;
    List<Vertex> path = new ArrayList<>();
    path.add(start);
    dfsUncoveredPaths(start, end, vertexLen, path, results);
    return results;
  }

  private void dfsUncoveredPaths(Vertex current, Vertex end, int vertexLen,
      List<Vertex> path, List<List<Vertex>> results) {
    // Paths stop growing at exactly vertexLen vertices, and only those that end at end and pass
    // isUncovered are kept. The search visits every simple path of that length from start, so its
    // cost grows with the number of such paths.
    if (path.size() == vertexLen) {
      if (current.equals(end) && this.isUncovered(path)) {
        results.add(new ArrayList<>(path));
      }
      return;
    }
    for (Vertex neighbor : this.neighborsOf(current)) {
      // No vertex repeats. A path that meets end early can never be kept, because end cannot be
      // added a second time.
      if (path.contains(neighbor)) continue;
      path.add(neighbor);
      dfsUncoveredPaths(neighbor, end, vertexLen, path, results);
      // The same path list is shared through the recursion, so the last vertex is removed on the
      // way back. The results hold copies.
      path.remove(path.size() - 1);
    }
  }

  private boolean isUncovered(List<Vertex> path) {
    // Each inner vertex is tested against its two path neighbors. For [a, b, c, d] the pairs
    // checked are (a, c) and (b, d). A path of two vertices has no inner vertex and is always
    // uncovered.
    int searchLength = path.size() - 1;
    for (int vertexIndex = 1; vertexIndex < searchLength; vertexIndex++) {
      if (areAdjacent(path.get(vertexIndex - 1), path.get(vertexIndex + 1)))
        return false;
    }
    return true;
  }

  private boolean areAdjacent(Vertex vertex1, Vertex vertex2) {
    return this.areNeighbors(vertex1, vertex2);
  }

  /**
   * Every consecutive pair must be joined by an unoriented edge. A path with zero or one vertex
   * runs no test and returns true.
   */
  public boolean hasOnlyCircleEdges(List<Vertex> path) {
    int searchLength = path.size() - 1;
    for (int vertexIndex = 0; vertexIndex < searchLength; vertexIndex++) {
      Vertex current = path.get(vertexIndex);
      Vertex next = path.get(vertexIndex + 1);
      Edge edge = this.getEdge(current, next);
      if (edge == null) {
        edge = this.getEdge(next, current);
      }
      if (edge == null || !edge.isUnoriented()) {
        return false;
      }
    }
    return true;
  }

  private boolean isSupportedEdge(Endpoint head, Endpoint tail) {
    // These five kinds are the only ones the two graphs take, and they match the kind checks used
    // for routing elsewhere.
    return Edge.isDirected(head, tail) ||
        Edge.isBidirected(head, tail) ||
        Edge.isPartiallyOriented(head, tail) ||
        Edge.isUnoriented(head, tail) ||
        Edge.isUndirected(head, tail);
  }

  private InputDataException unsupportedOperation(String edgeSymbol) {
    return new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
        String.format("Edge type: %s not allowed for PAG !", edgeSymbol));
  }

  @Override
  @SuppressWarnings("unchecked")
  public PAG clone() {
    // JGraphT's clone is shallow: the new graphs share vertex and edge objects with this one. So
    // changing endpoints or values on an edge shows in both PAGs.
    return new PAG(
        (SimpleDirectedWeightedGraph<Vertex, Edge>) directedSimpleGraph.clone(),
        (SimpleWeightedGraph<Vertex, Edge>) undirectedSimpleGraph.clone());
  }

  @Override
  public PAG deepClone() {
    // Unlike clone, this builds new vertex and edge objects through their clone methods, so
    // changes to the copy leave this graph as it is.
    PAG clone = new PAG();
    // Vertices are matched by the original vertex (name and lag), so lagged vertices that share a
    // name keep their own clones.
    HashMap<Vertex, Vertex> clonedVertexMap = new HashMap<>();

    for (Vertex originalVertex : this.vertexSet()) {
      Vertex clonedVertex = originalVertex.clone();
      clonedVertexMap.put(originalVertex, clonedVertex);
      clone.directedSimpleGraph.addVertex(clonedVertex);
      clone.undirectedSimpleGraph.addVertex(clonedVertex);
    }

    // Each edge stays in the graph of the same kind, between the clones of its original
    // vertices.
    for (Edge originalEdge : directedSimpleGraph.edgeSet()) {
      Edge clonedEdge = originalEdge.clone();
      clone.directedSimpleGraph.addEdge(
          clonedVertexMap.get(originalEdge.getSourceVertex()),
          clonedVertexMap.get(originalEdge.getTargetVertex()),
          clonedEdge);
    }

    for (Edge originalEdge : undirectedSimpleGraph.edgeSet()) {
      Edge clonedEdge = originalEdge.clone();
      clone.undirectedSimpleGraph.addEdge(
          clonedVertexMap.get(originalEdge.getSourceVertex()),
          clonedVertexMap.get(originalEdge.getTargetVertex()),
          clonedEdge);
    }

    return clone;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    // One line per edge, directed graph first. A vertex with no edges does not appear.
    for (Edge edge : directedSimpleGraph.edgeSet()) {
      stringBuilder.append(edge.toString()).append("\n");
    }
    for (Edge edge : undirectedSimpleGraph.edgeSet()) {
      stringBuilder.append(edge.toString()).append("\n");
    }
    return stringBuilder.toString();
  }

  @Override
  public PAG fromBytes(byte[] bytes) throws ZMLException {
    // Loading is checked with requireEmptyForLoad before any bytes are read. The result is this
    // same instance, filled in, not a new PAG.
    requireEmptyForLoad();
    return fromIOData(KryoSerializer.deserialize(bytes, GraphIOData.class));
  }

  @Override
  public PAG fromBytes(InputStream inputStream) throws ZMLException {
    requireEmptyForLoad();
    return fromIOData(KryoSerializer.deserialize(inputStream, GraphIOData.class));
  }

  @Override
  public GraphIOData asIOData() {
    // The two edge sets are kept apart, so fromIOData can put each edge back in its own graph. The
    // directed list also carries partially oriented edges, and the undirected list carries
    // bidirected and unoriented edges.
    return new GraphIOData(PAG.class.getName(), vertexSet(), directedSimpleGraph.edgeSet(),
        undirectedSimpleGraph.edgeSet());
  }

  @Override
  protected PAG fromIOData(GraphIOData ioData) {
    // The results of the adds are ignored, so duplicates, or edges that a simple graph refuses,
    // are dropped without notice. Each edge is placed using its own stored source and target.
    for (Vertex vertex : ioData.getVertices()) {
      directedSimpleGraph.addVertex(vertex);
      undirectedSimpleGraph.addVertex(vertex);
    }
    for (Edge edge : ioData.getDirectedEdges()) {
      directedSimpleGraph.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge);
    }
    for (Edge edge : ioData.getUndirectedEdges()) {
      undirectedSimpleGraph.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge);
    }
    return this;
  }

}
