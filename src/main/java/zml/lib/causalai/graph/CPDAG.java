/*
 * Stores a completed partially directed acyclic graph as two JGraphT simple graphs that share one
 * vertex set: a directed weighted graph for directed edges and an undirected weighted graph for
 * undirected ones. Edge operations dispatch on whether an edge is directed or undirected, and
 * queries merge the results from both graphs. Bidirected, partially oriented and unoriented edges
 * are rejected with an InputDataException. orientToDAG orients the remaining undirected edges with
 * Meek rules 1 to 3 and a tie-breaking choice, then copies the result into a new DAG.
 * Serialization goes through GraphIOData, which keeps the vertices and the two edge sets apart so
 * that fromIOData can refill each graph.
 */
package zml.lib.causalai.graph;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jgrapht.alg.shortestpath.BFSShortestPath;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;
import org.jgrapht.graph.SimpleWeightedGraph;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.serialization.KryoSerializer;

/**
 * Graph with includes only directed and undirected edges.
 */
public class CPDAG extends Graph {

  /**
   * Unique name specifcally for this graph. */
  public static final String NAME = "CPDAG";

  /**
   * Holds only the directed edges. Every vertex is also added here, so addVertex, removeVertex and
   * fromIOData touch both graphs to keep the vertex sets equal. As a JGraphT simple graph it
   * accepts no loops and at most one edge per ordered pair.
   */
  private SimpleDirectedWeightedGraph<Vertex, Edge> directedSimpleGraph;
  /**
   * Holds only the undirected edges. JGraphT finds an edge here in either vertex order, so (a, b)
   * and (b, a) name the same edge.
   */
  private SimpleWeightedGraph<Vertex, Edge> undirectedSimpleGraph;

  /**
   * Both graphs start empty and use Edge as their edge class.
   */
  public CPDAG() {
    directedSimpleGraph = new SimpleDirectedWeightedGraph<>(Edge.class);
    undirectedSimpleGraph = new SimpleWeightedGraph<>(Edge.class);
  }

  /**
   * Used by clone. The new instance takes the given graphs as its own state and does not copy
   * them.
   */
  private CPDAG(SimpleDirectedWeightedGraph<Vertex, Edge> directedSimpleGraph,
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
    // Returns true only when the directed add succeeds and the undirected add then also succeeds.
    // The undirected add is skipped when the directed graph already holds the vertex.
    return directedSimpleGraph.addVertex(vertex) && undirectedSimpleGraph.addVertex(vertex);
  }

  @Override
  public boolean addVertices(Collection<Vertex> vertices) {
    // The non-short-circuit |= runs both adds for every vertex. The result is true if either graph
    // changed for any vertex.
    boolean modified = false;
    for (Vertex vertex : vertices) {
      modified |= directedSimpleGraph.addVertex(vertex);
      modified |= undirectedSimpleGraph.addVertex(vertex);
    }
    return modified;
  }

  @Override
  public Edge addDirectedEdge(Vertex source, Vertex target) {
    // An undirected edge between the pair blocks a directed one, and the undirected lookup ignores
    // order, so both orientations are covered. Returns null when blocked, or when the directed
    // graph refuses the edge, for example because source->target already exists.
    if (undirectedSimpleGraph.getEdge(source, target) == null) {
      Edge edge = Edge.directedEdge();
      return directedSimpleGraph.addEdge(source, target, edge) ? edge : null;
    }
    return null;
  }

  @Override
  public Edge addDirectedEdge(Vertex source, Vertex target, double weight) {
    // Same blocking rule as the unweighted overload. Here the weight goes only to edge.setValue
    // and is not set as the directed graph's edge weight.
    if (undirectedSimpleGraph.getEdge(source, target) == null) {
      Edge edge = Edge.directedEdge();
      if (directedSimpleGraph.addEdge(source, target, edge)) {
        edge.setValue(weight);
      } else {
        return null;
      }
      return edge;
    }
    return null;
  }

  @Override
  public Edge addBidirectedEdge(Vertex source, Vertex target) throws ZMLException {
    throw unsupportedOperation("<->");
  }

  @Override
  public Edge addBidirectedEdge(Vertex source, Vertex target, double weight) throws ZMLException {
    throw unsupportedOperation("<->");
  }

  @Override
  public Edge addPartiallyOrientedEdge(Vertex source, Vertex target) throws ZMLException {
    throw unsupportedOperation("o->");
  }

  @Override
  public Edge addPartiallyOrientedEdge(Vertex source, Vertex target, double weight)
      throws ZMLException {
    throw unsupportedOperation("o->");
  }

  @Override
  public Edge addUnorientedEdge(Vertex source, Vertex target) throws ZMLException {
    throw unsupportedOperation("o-o");
  }

  @Override
  public Edge addUnorientedEdge(Vertex source, Vertex target, double weight) throws ZMLException {
    throw unsupportedOperation("o-o");
  }

  @Override
  public Edge addUndirectedEdge(Vertex source, Vertex target) {
    // A directed edge in either direction between the pair blocks the undirected one, so this
    // method never puts both kinds of edge on the same pair.
    if ((directedSimpleGraph.getEdge(source, target) == null)
        && directedSimpleGraph.getEdge(target, source) == null) {
      Edge edge = Edge.undirectedEdge();
      if (undirectedSimpleGraph.addEdge(source, target, edge)) {
        return edge;

      }
    }
    return null;

  }

  @Override
  public Edge addUndirectedEdge(Vertex source, Vertex target, double weight) {
    if ((directedSimpleGraph.getEdge(source, target) == null)
        && directedSimpleGraph.getEdge(target, source) == null) {
      Edge edge = Edge.undirectedEdge();
      if (undirectedSimpleGraph.addEdge(source, target, edge)) {
        // The weight is recorded both as the JGraphT edge weight and as the edge's own value.
        undirectedSimpleGraph.setEdgeWeight(edge, weight);
        edge.setValue(weight);
        return edge;
      }
    }
    return null;
  }

  @Override
  public boolean addEdge(Vertex source, Vertex target, Edge edge) throws ZMLException {
    // Unlike addDirectedEdge and addUndirectedEdge, this method does not look in the other graph
    // before adding; it only routes the edge by its kind.
    if (edge.isDirected()) {
      return directedSimpleGraph.addEdge(source, target, edge);
    } else if (edge.isUndirected()) {
      return undirectedSimpleGraph.addEdge(source, target, edge);
    } else {
      throw unsupportedOperation(edge.symbol());
    }
  }

  @Override
  public boolean addEdge(Vertex source, Vertex target, Edge edge, double weight)
      throws ZMLException {
    // status reports only whether the add succeeded. The weight is then set on both the graph and
    // the edge.
    boolean status = false;
    if (edge.isDirected()) {
      status = directedSimpleGraph.addEdge(source, target, edge);
      directedSimpleGraph.setEdgeWeight(edge, weight);
      edge.setValue(weight);
    } else if (edge.isUndirected()) {
      status = undirectedSimpleGraph.addEdge(source, target, edge);
      undirectedSimpleGraph.setEdgeWeight(edge, weight);
      edge.setValue(weight);
    } else {
      throw unsupportedOperation(edge.symbol());
    }
    return status;
  }

  @Override
  public Edge getEdge(Vertex vertex1, Vertex vertex2) {
    // The directed lookup depends on order and the undirected one does not. Example: with only
    // a->b stored, getEdge(b, a) misses in the directed graph and returns the undirected lookup,
    // which is null.
    Edge edge = directedSimpleGraph.getEdge(vertex1, vertex2);
    if (edge == null) {
      edge = undirectedSimpleGraph.getEdge(vertex1, vertex2);
    }
    return edge;
  }

  @Override
  public Set<Edge> getDirectedEdges() {
    // Returns JGraphT's edge set view, which follows later changes to the graph.
    // getUndirectedEdges behaves the same way, and orientToDAG relies on that.
    return directedSimpleGraph.edgeSet();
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
  public Set<Edge> getUndirectedEdges() {
    return undirectedSimpleGraph.edgeSet();
  }

  @Override
  public boolean reverseEdge(Edge edge) {
    // Removes the edge and re-adds the same Edge object with source and target swapped, in the
    // graph that matches its kind. Returns false when that graph does not hold the edge.
    if (edge.isDirected() && directedSimpleGraph.containsEdge(edge)) {
      directedSimpleGraph.removeEdge(edge);
      return directedSimpleGraph.addEdge(edge.getTargetVertex(), edge.getSourceVertex(), edge);
    } else if (edge.isUndirected() && undirectedSimpleGraph.containsEdge(edge)) {
      undirectedSimpleGraph.removeEdge(edge);
      return undirectedSimpleGraph.addEdge(edge.getTargetVertex(), edge.getSourceVertex(), edge);
    }
    return false;
  }

  @Override
  public boolean containsVertex(Vertex vertex) {
    return directedSimpleGraph.containsVertex(vertex) && undirectedSimpleGraph.containsVertex(vertex);
  }

  @Override
  public boolean containsEdge(Vertex vertex1, Vertex vertex2) {
    // The directed check respects order: with only a->b stored, containsEdge(b, a) is true only if
    // an undirected edge joins the pair.
    return directedSimpleGraph.containsEdge(vertex1, vertex2)
        || undirectedSimpleGraph.containsEdge(vertex1, vertex2);
  }

  @Override
  public boolean containsEdge(Edge edge) {
    return directedSimpleGraph.containsEdge(edge) || undirectedSimpleGraph.containsEdge(edge);

  }

  @Override
  public boolean hasDirectedEdge(Vertex source, Vertex target) {
    return directedSimpleGraph.containsEdge(source, target);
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
  public boolean hasUndirectedEdge(Vertex vertex1, Vertex vertex2) {
    return undirectedSimpleGraph.containsEdge(vertex1, vertex2);
  }

  @Override
  public Set<Vertex> vertexSet() {
    // Builds a fresh union set, so callers can change the graph while they iterate the result.
    return Stream.concat(directedSimpleGraph.vertexSet().stream(),
        undirectedSimpleGraph.vertexSet().stream()).collect(Collectors.toSet());
  }

  @Override
  public Set<Edge> edgeSet() {
    return Stream.concat(directedSimpleGraph.edgeSet().stream(),
        undirectedSimpleGraph.edgeSet().stream()).collect(Collectors.toSet());
  }

  @Override
  public Set<Edge> edgesOf(Vertex vertex) {
    return Stream.concat(directedSimpleGraph.edgesOf(vertex).stream(),
        undirectedSimpleGraph.edgesOf(vertex).stream()).collect(Collectors.toSet());
  }

  @Override
  public Set<Edge> incomingEdgesOf(Vertex vertex) {
    // On an undirected graph, JGraphT's incomingEdgesOf returns every edge touching the vertex.
    // Each undirected edge therefore counts as incoming here and also as outgoing in
    // outgoingEdgesOf.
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
    Set<Vertex> incomingVertices = directedSimpleGraph.incomingEdgesOf(vertex).stream()
        .map(edge -> edge.getSourceVertex()).collect(Collectors.toSet());

    // undirected neighbours count as incoming vertices
    for (Edge edge : undirectedSimpleGraph.edgesOf(vertex)) {
      // Takes whichever endpoint is not the vertex itself, since the stored source and target of
      // an undirected edge are arbitrary.
      incomingVertices.add(edge.getSourceVertex().equals(vertex) ? edge.getTargetVertex()
          : edge.getSourceVertex());
    }
    return incomingVertices;
  }

  @Override
  public Set<Vertex> outgoingVerticesOf(Vertex vertex) {
    Set<Vertex> outgoingVertices = directedSimpleGraph.outgoingEdgesOf(vertex).stream()
        .map(edge -> edge.getTargetVertex()).collect(Collectors.toSet());

    // undirected neighbours count as outgoing vertices
    for (Edge edge : undirectedSimpleGraph.edgesOf(vertex)) {
      outgoingVertices.add(edge.getSourceVertex().equals(vertex) ? edge.getTargetVertex()
          : edge.getSourceVertex());
    }
    return outgoingVertices;
  }

  @Override
  public int inDegreeOf(Vertex vertex) {
    // Undirected edges add to both degrees. Example: with a->v and v-w, inDegreeOf(v) is 1+1=2 and
    // outDegreeOf(v) is 0+1=1.
    return directedSimpleGraph.inDegreeOf(vertex) + undirectedSimpleGraph.inDegreeOf(vertex);
  }

  @Override
  public int outDegreeOf(Vertex vertex) {

    return directedSimpleGraph.outDegreeOf(vertex) + undirectedSimpleGraph.outDegreeOf(vertex);

  }

  @Override
  public boolean removeEdge(Edge edge) throws ZMLException {
    // Routes the edge to its graph; any other edge kind throws instead of returning false.
    if (edge.isDirected()) {
      return directedSimpleGraph.removeEdge(edge);
    } else if (edge.isUndirected()) {
      return undirectedSimpleGraph.removeEdge(edge);
    }
    throw unsupportedOperation(edge.symbol());
  }

  @Override
  public Edge removeEdge(Vertex source, Vertex target) {
    // Tries the directed edge source->target first. Only if none exists does it remove the
    // undirected edge between the pair, in either order.
    Edge edge = directedSimpleGraph.removeEdge(source, target);
    if (edge == null) {
      edge = undirectedSimpleGraph.removeEdge(source, target);
    }
    return edge;
  }

  @Override
  public boolean removeAllEdges(Edge[] edges) throws ZMLException {
    boolean modified = false;
    // Edges before an unsupported one in the array are already removed when the exception is
    // thrown.
    for (Edge edge : edges) {
      if (edge.isDirected()) {
        modified |= directedSimpleGraph.removeEdge(edge);
      } else if (edge.isUndirected()) {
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
      if (edge.isDirected()) {
        modified |= directedSimpleGraph.removeEdge(edge);
      } else if (edge.isUndirected()) {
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
    // Iterates a copy because removing from the live edge set during iteration would disturb the
    // loop.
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
    // A copy is passed because the argument would otherwise be the very set being emptied.
    boolean modifiedInDirectedGraph =
        directedSimpleGraph.removeAllEdges(new HashSet<>(directedSimpleGraph.edgeSet()));
    boolean modifiedInUndirectedGraph =
        undirectedSimpleGraph.removeAllEdges(new HashSet<>(undirectedSimpleGraph.edgeSet()));
    return modifiedInDirectedGraph || modifiedInUndirectedGraph;
  }

  @Override
  public boolean removeVertex(Vertex vertex) {

    // The undirected removal runs only when the directed removal returned true.
    return directedSimpleGraph.removeVertex(vertex)
        && undirectedSimpleGraph.removeVertex(vertex);
  }

  @Override
  public boolean removeAllVertices(Vertex[] vertices) {
    boolean modified = false;
    for (Vertex vertex : vertices) {
      modified |= directedSimpleGraph.removeVertex(vertex)
          && undirectedSimpleGraph.removeVertex(vertex);
    }
    return modified;
  }

  @Override
  public boolean removeAllVertices(Collection<Vertex> vertices) {
    return directedSimpleGraph.removeAllVertices(vertices)
        && undirectedSimpleGraph.removeAllVertices(vertices);
  }

  @Override
  public boolean removeAllVertices(Predicate<Vertex> vertexPredicate) {
    boolean modified = false;
    // vertexSet builds a new set, so removing vertices inside the loop does not affect the
    // iteration.
    for (Vertex vertex : vertexSet()) {
      if (vertexPredicate.test(vertex)) {
        modified |= directedSimpleGraph.removeVertex(vertex)
            && undirectedSimpleGraph.removeVertex(vertex);
      }
    }
    return modified;
  }

  @Override
  public boolean retainAllEdges(Predicate<Edge> edgePredicate) {
    boolean modified = false;
    // Same copying as removeAllEdges(Predicate), but it removes the edges that fail the predicate.
    for (Edge edge : new HashSet<>(directedSimpleGraph.edgeSet())) {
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
    for (Vertex vertex : vertexSet()) {
      if (!vertexPredicate.test(vertex)) {
        modified |= directedSimpleGraph.removeVertex(vertex)
            && undirectedSimpleGraph.removeVertex(vertex);
      }
    }
    return modified;
  }

  @Override
  public boolean clear() {

    // Replaces both graphs with fresh empty ones and always returns true, even if the graph was
    // already empty.
    directedSimpleGraph = new SimpleDirectedWeightedGraph<>(Edge.class);
    undirectedSimpleGraph = new SimpleWeightedGraph<>(Edge.class);
    return true;

  }

  @Override
  public boolean isEmpty() {
    // Checks vertices only, so a graph with vertices and no edges is not empty.
    return directedSimpleGraph.vertexSet().isEmpty()
        && undirectedSimpleGraph.vertexSet().isEmpty();
  }

  @Override
  public boolean setEdgeHeadEndpoint(Edge edge, Endpoint head) throws ZMLException {
    // Keeps the edge's current tail and changes only the head.
    return setEdgeEndpoints(edge, head, edge.getEdgeTailEndpoint());
  }

  @Override
  public boolean setEdgeTailEndpoint(Edge edge, Endpoint tail) throws ZMLException {
    return setEdgeEndpoints(edge, edge.getEdgeHeadEndpoint(), tail);
  }

  @Override
  public boolean setEdgeEndpoints(Edge edge, Endpoint head, Endpoint tail) throws ZMLException {
    // Only directed or undirected endpoint pairs are accepted. Anything else throws before the
    // graph changes.
    if (!isSupportedEdge(head, tail)) {
      throw unsupportedOperation(Edge.symbol(head, tail));
    }

    // If the requested endpoints equal the current ones, the method returns false and changes
    // nothing.
    if (Edge.hasSameEndpoints(edge.getEdgeHeadEndpoint(), edge.getEdgeTailEndpoint(), head, tail)) {
      return false;
    }

    // Removes the edge from whichever graph holds it, trying the directed one first, then re-adds
    // it to the graph matching the new kind between its stored source and target. Returns true
    // once the removal succeeded; an edge in neither graph gives false.
    if (directedSimpleGraph.removeEdge(edge) || undirectedSimpleGraph.removeEdge(edge)) {

      if (Edge.isDirected(head, tail)) {
        edge.setEdgeEndpoints(Endpoint.TAIL, Endpoint.ARROW);
        directedSimpleGraph.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge);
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
    // The directed graph is checked in both orders; the undirected graph once, because its lookup
    // ignores order.
    return directedSimpleGraph.containsEdge(vertex1, vertex2)
        || directedSimpleGraph.containsEdge(vertex2, vertex1)
        || undirectedSimpleGraph.containsEdge(vertex1, vertex2);
  }

  @Override
  public boolean hasDirectedPath(Vertex source, Vertex target) {
    // BFS runs on the directed graph only, so undirected edges never serve as steps of a path.
    BFSShortestPath<Vertex, Edge> bfsShortestPath = new BFSShortestPath<>(directedSimpleGraph);
    return bfsShortestPath.getPath(source, target) != null;
  }

  @Override
  public boolean hasPath(Vertex source, Vertex target) {
    throw notYetImplementedException();
  }

  @Override
  public DAG orientToDAG() throws ZMLException {
    // Orients this graph in place: the Meek rules run once first, so edges they force are not
    // picked freely. Then each pass takes the first remaining undirected edge, orients it, then
    // runs the Meek rules. Every pass moves at least that edge out of the undirected
    // graph, so the loop ends once none are left. The iterator is fetched again each time because
    // getUndirectedEdges returns the live edge set, which orienting changes.
    orientByMeekRules();
    for (Iterator<Edge> iterator = getUndirectedEdges().iterator(); iterator.hasNext(); iterator =
        getUndirectedEdges().iterator()) {
      Edge edge = iterator.next();

      Vertex source = edge.getSourceVertex();
      Vertex target = edge.getTargetVertex();

      // Orients from the vertex that ranks later to the one that ranks earlier. Vertices with more
      // directed out-edges rank earlier; ties fall back to variable name, then lag. Example:
      // source out-degree 1, target 3; reversed ordering puts target first, compare returns >0, so
      // source->target, subject to directEdge's cycle check. With equal out-degree and equal names
      // and lags, compare returns 0 and the edge becomes target->source.
      if (Comparator.comparingInt((Vertex vertex) -> directedSimpleGraph.outDegreeOf(vertex))
          .reversed()
          .thenComparing(Vertex::getVariableName)
          .thenComparingInt(Vertex::getLag)
          .compare(source, target) > 0) {
        directEdge(source, target);
      } else {
        directEdge(target, source);
      }

      orientByMeekRules();
    }

    // Vertices are cloned into the DAG. Edges are cloned too, but they are added between the
    // original source and target Vertex objects.
    DAG dag = new DAG();
    for (Vertex vertex : vertexSet()) {
      dag.addVertex(vertex.clone());
    }

    for (Edge directedEdge : directedSimpleGraph.edgeSet()) {
      dag.addEdge(directedEdge.getSourceVertex(), directedEdge.getTargetVertex(),
          directedEdge.clone());
    }
    return dag;
  }

  @Override
  public DAG convertToDAG() throws ZMLException {
    DAG dag = new DAG();

    for (Vertex vertex : vertexSet()) {
      dag.addVertex(vertex.clone());
    }
    // edgeSet includes the undirected edges as well. Each is passed in its stored source-to-target
    // order, and no orientation step runs first.
    for (Edge edge : edgeSet()) {
      dag.addEdge(edge.getSourceVertex(), edge.getTargetVertex(), edge.clone());
    }

    return dag;
  }

  // Applies Meek rules 1-3 repeatedly, restarting after every newly oriented edge, until a full
  // pass over the undirected edges orients none.
  private void orientByMeekRules() {
    // Starts from the live undirected set. After each orientation the iterator is fetched again
    // because that set has changed, and the scan restarts because a new directed edge can enable a
    // rule on an edge already passed.
    Iterator<Edge> iterator = getUndirectedEdges().iterator();
    boolean orient;
    while (iterator.hasNext()) {
      orient = false;
      Edge edge = iterator.next();
      Vertex source = edge.getSourceVertex();
      Vertex target = edge.getTargetVertex();

      // Each rule is tried with both argument orders, since the stored source and target of an
      // undirected edge carry no meaning. Rules run in order 1, 2, 3, and the first that orients
      // the edge ends the checks.
      if (meekRule1(source, target) || meekRule1(target, source)) {
        orient = true;
      } else if (meekRule2(source, target) || meekRule2(target, source)) {
        orient = true;
      } else if (meekRule3(source, target) || meekRule3(target, source)) {
        orient = true;
      }

      if (orient) {
        iterator = getUndirectedEdges().iterator();
      }
    }
  }

  /**
   * Meek rule 1: a directed edge a->b with a not adjacent to c orients b-c as b->c. Only the first
   * parent not adjacent to c is used, and its directEdge result is returned. directEdge yields
   * false when b-c is not undirected.
   */
  private boolean meekRule1(Vertex vertexB, Vertex vertexC) {
    for (Edge inEdge : directedSimpleGraph.incomingEdgesOf(vertexB)) {
      Vertex vertexA = inEdge.getSourceVertex();
      if (areNeighbors(vertexC, vertexA)) {
        continue;
      }
      return directEdge(vertexB, vertexC);
    }
    return false;
  }

  /**
   * Meek rule 2: a directed chain a->b->c through a common neighbour b orients a-c along the
   * chain. Both directions of the chain are checked.
   */
  private boolean meekRule2(Vertex vertexA, Vertex vertexC) {
    Set<Vertex> commonNeighbors = commonNeighbors(vertexA, vertexC);
    for (Vertex vertexB : commonNeighbors) {
      if ((hasDirectedEdge(vertexA, vertexB) && hasDirectedEdge(vertexB, vertexC))
          && directEdge(vertexA, vertexC)) {
        return true;
      } else if ((hasDirectedEdge(vertexC, vertexB) && hasDirectedEdge(vertexB, vertexA))
          && directEdge(vertexC, vertexA)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Meek rule 3: d-a, d-b and d-c undirected, with b->a and c->a and b, c not adjacent, orients
   * d-a as d->a.
   */
  private boolean meekRule3(Vertex vertexD, Vertex vertexA) {
    ArrayList<Vertex> commonNeighbors = new ArrayList<>(commonNeighbors(vertexD, vertexA));
    int nCommonNeighbors = commonNeighbors.size();
    // At least two common neighbours are needed to form the pair b, c.
    if (nCommonNeighbors < 2) {
      return false;
    }

    for (int i = 0; i < nCommonNeighbors; i++) {
      // Starting j at i + 1 checks each unordered pair of common neighbours once.
      for (int j = i + 1; j < nCommonNeighbors; j++) {

        Vertex vertexB = commonNeighbors.get(i);
        Vertex vertexC = commonNeighbors.get(j);

        if (!areNeighbors(vertexB, vertexC) && (hasUndirectedEdge(vertexD, vertexA)
            && hasUndirectedEdge(vertexD, vertexB) && hasUndirectedEdge(vertexD, vertexC))
            && (hasDirectedEdge(vertexB, vertexA) && hasDirectedEdge(vertexC, vertexA))) {
          if (directEdge(vertexD, vertexA)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  // Turns the undirected edge into vertexA -> vertexC, unless a directed path from vertexC to
  // vertexA exists, which that orientation would close into a cycle; then it points to vertexA.
  private boolean directEdge(Vertex vertexA, Vertex vertexC) {
    Edge edge = undirectedSimpleGraph.removeEdge(vertexA, vertexC);

    if (edge != null) {
      edge.setEdgeEndpoints(Endpoint.TAIL, Endpoint.ARROW);
      return hasDirectedPath(vertexC, vertexA)
          ? directedSimpleGraph.addEdge(vertexC, vertexA, edge)
          : directedSimpleGraph.addEdge(vertexA, vertexC, edge);
    }
    return false;
  }

  /**
   * True only for the endpoint pairs of a directed or an undirected edge.
   */
  private boolean isSupportedEdge(Endpoint head, Endpoint tail) {
    return Edge.isDirected(head, tail) || Edge.isUndirected(head, tail);
  }

  /**
   * Builds the exception without throwing it; callers throw it. The message names the rejected
   * edge symbol.
   */
  private InputDataException unsupportedOperation(String edgeSymbol) {
    return new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
        String.format("Edge type: %s not allowed for CPDAG !", edgeSymbol));
  }

  @Override
  public CPDAG clone() {
    // JGraphT's clone is shallow, so the copy shares its Vertex and Edge objects with this graph.
    return new CPDAG((SimpleDirectedWeightedGraph<Vertex, Edge>) directedSimpleGraph.clone(),
        (SimpleWeightedGraph<Vertex, Edge>) undirectedSimpleGraph.clone());
  }

  @Override
  public CPDAG deepClone() {
    CPDAG clone = new CPDAG();

    // Edges are re-attached by looking up their endpoint vertices (name and lag) here, so lagged
    // vertices that share a name keep their own clones.
    HashMap<Vertex, Vertex> clonedVertexMap = new HashMap<>();

    for (Vertex originalVertex : vertexSet()) {
      Vertex clonedVertex = originalVertex.clone();
      clonedVertexMap.put(originalVertex, clonedVertex);

      clone.directedSimpleGraph.addVertex(clonedVertex);
      clone.undirectedSimpleGraph.addVertex(clonedVertex);
    }

    for (Edge originalEdge : directedSimpleGraph.edgeSet()) {
      // Cloned edges are attached through the map keyed by the original vertices, so the lookups
      // depend on Vertex equality and hashing.
      Edge clonedEdge = originalEdge.clone();
      clone.directedSimpleGraph.addEdge(clonedVertexMap.get(originalEdge.getSourceVertex()),
          clonedVertexMap.get(originalEdge.getTargetVertex()), clonedEdge);
    }

    for (Edge originalEdge : undirectedSimpleGraph.edgeSet()) {
      Edge clonedEdge = originalEdge.clone();
      clone.undirectedSimpleGraph.addEdge(clonedVertexMap.get(originalEdge.getSourceVertex()),
          clonedVertexMap.get(originalEdge.getTargetVertex()), clonedEdge);
    }
    return clone;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    // Lists directed edges first, then undirected ones, one per line. A graph with no edges gives
    // an empty string.
    for (Edge edge : directedSimpleGraph.edgeSet()) {
      stringBuilder.append(edge.toString()).append("\n");
    }
    for (Edge edge : undirectedSimpleGraph.edgeSet()) {
      stringBuilder.append(edge.toString()).append("\n");
    }
    return stringBuilder.toString();
  }

  @Override
  public CPDAG fromBytes(byte[] bytes) throws ZMLException {
    // requireEmptyForLoad runs before deserializing, and fromIOData then fills this instance and
    // returns it.
    requireEmptyForLoad();
    return fromIOData(KryoSerializer.deserialize(bytes, GraphIOData.class));
  }

  @Override
  public CPDAG fromBytes(InputStream inputStream) throws ZMLException {
    requireEmptyForLoad();
    return fromIOData(KryoSerializer.deserialize(inputStream, GraphIOData.class));
  }

  @Override
  public GraphIOData asIOData() {
    // Passes the live edge sets from both graphs, keeping the two edge kinds separate in the
    // output.
    return new GraphIOData(CPDAG.class.getName(), vertexSet(), directedSimpleGraph.edgeSet(),
        undirectedSimpleGraph.edgeSet());
  }

  @Override
  protected CPDAG fromIOData(GraphIOData ioData) {
    // Vertices go into both graphs first, so every edge's endpoints exist before the edges are
    // added. The deserialized Vertex and Edge objects are used directly.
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
