/*
 * Defines the operations shared by the causal graph types, whose edges join Vertex objects and
 * carry one of the five Edge kinds, and supplies the parts that need only those operations.
 * Subclasses implement building, checks, removal, reorientation, traversal, conversion and
 * cloning, while neighborsOf and commonNeighbors are derived here from edgesOf. Persistence goes
 * through GraphIOData: asBytes serializes asIOData() with KryoSerializer, and of() rebuilds a DAG,
 * CPDAG or PAG from such data according to its recorded class name. Loading is meant for a fresh,
 * empty instance, which requireEmptyForLoad checks.
 */
package zml.lib.causalai.graph;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.collections4.SetUtils;

import zml.lib.exception.ZMLException;
import zml.lib.serialization.KryoSerializer;

public abstract class Graph {

    /* ==== Graph building methods ==== */

    public abstract String name();

    public abstract boolean addVertex(Vertex vertex);

    public abstract boolean addVertices(Collection<Vertex> verticesList);

    public abstract Edge addDirectedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    public abstract Edge addDirectedEdge(Vertex sourceVertex, Vertex targetVertex, double edgeValue) throws ZMLException;

    public abstract Edge addBidirectedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    public abstract Edge addBidirectedEdge(Vertex sourceVertex, Vertex targetVertex, double edgeValue) throws ZMLException;

    public abstract Edge addPartiallyOrientedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    public abstract Edge addPartiallyOrientedEdge(Vertex sourceVertex, Vertex targetVertex, double edgeValue) throws ZMLException;

    public abstract Edge addUnorientedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    public abstract Edge addUnorientedEdge(Vertex sourceVertex, Vertex targetVertex, double edgeValue) throws ZMLException;

    public abstract Edge addUndirectedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    public abstract Edge addUndirectedEdge(Vertex sourceVertex, Vertex targetVertex, double edgeValue) throws ZMLException;

    public abstract boolean addEdge(Vertex sourceVertex, Vertex targetVertex, Edge edge) throws ZMLException;

    public abstract boolean addEdge(Vertex sourceVertex, Vertex targetVertex, Edge edge, double edgeValue) throws ZMLException;

    public abstract Edge getEdge(Vertex sourceVertex, Vertex targetVertex);

    public abstract Set<Edge> getDirectedEdges() throws ZMLException;

    public abstract Set<Edge> getBidirectedEdges() throws ZMLException;

    public abstract Set<Edge> getParitiallyOrientedEdges() throws ZMLException;

    public abstract Set<Edge> getUnorientedEdges() throws ZMLException;

    public abstract Set<Edge> getUndirectedEdges() throws ZMLException;

    public abstract boolean reverseEdge(Edge reversedEdge);

    /* ==== Graph checking methods ==== */

    public abstract boolean containsVertex(Vertex vertex);

    public abstract boolean containsEdge(Vertex sourceVertex, Vertex targetVertex);

    public abstract boolean containsEdge(Edge edge);

    public abstract boolean hasDirectedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    public abstract boolean hasBidirectedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    public abstract boolean hasPartiallyOrientedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    public abstract boolean hasUnorientedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    public abstract boolean hasUndirectedEdge(Vertex sourceVertex, Vertex targetVertex) throws ZMLException;

    /* ==== Graph accessing methods ==== */

    public abstract Set<Vertex> vertexSet();

    public abstract Set<Edge> edgeSet();

    public abstract Set<Edge> edgesOf(Vertex vertex);

    public abstract Set<Edge> incomingEdgesOf(Vertex vertex);

    public abstract Set<Edge> outgoingEdgesOf(Vertex vertex);

    public abstract Set<Vertex> incomingVerticesOf(Vertex vertex); // Parents

    public abstract Set<Vertex> outgoingVerticesOf(Vertex vertex); // Children

    public abstract int inDegreeOf(Vertex vertex);

    public abstract int outDegreeOf(Vertex vertex);

    /**
     * Collects the opposite end of every edge touching the vertex, whatever its kind or direction.
     * A vertex joined to this one by edges in both directions is listed once because the result is
     * a set.
     */
    public Set<Vertex> neighborsOf(Vertex vertex) {
        HashSet<Vertex> neighbors = new HashSet<>();

        for (Edge edgeOfVertex : edgesOf(vertex)) {
            // The neighbor is the opposite end of the edge
            neighbors.add(
                    edgeOfVertex.getSourceVertex().equals(vertex) ?
                            edgeOfVertex.getTargetVertex() : edgeOfVertex.getSourceVertex());
        }

        return neighbors;
    }

    /**
     * Intersects the two neighbor sets and copies the result into an independent set. For example,
     * if A has neighbors {B, C} and D has neighbors {C, E}, the result is {C}.
     */
    public Set<Vertex> commonNeighbors(Vertex vertex1, Vertex vertex2) {
        return SetUtils.intersection(neighborsOf(vertex1), neighborsOf(vertex2)).toSet();
    }

    /* ==== Graph cleaning methods ==== */

    public abstract boolean removeEdge(Edge edge) throws ZMLException;

    public abstract Edge removeEdge(Vertex sourceVertex, Vertex targetVertex);

    public abstract boolean removeAllEdges(Edge[] edgesArray) throws ZMLException;

    public abstract boolean removeAllEdges(Collection<Edge> edgesList) throws ZMLException;

    public abstract boolean removeAllEdges(Predicate<Edge> edgeFilter);

    public abstract boolean removeAllEdges();

    public abstract boolean removeVertex(Vertex vertex);

    public abstract boolean removeAllVertices(Vertex[] verticesArray);

    public abstract boolean removeAllVertices(Collection<Vertex> verticesList);

    public abstract boolean removeAllVertices(Predicate<Vertex> vertexFilter);

    public abstract boolean retainAllEdges(Predicate<Edge> edgeFilter);

    public abstract boolean retainAllVertices(Predicate<Vertex> vertexFilter);

    public abstract boolean clear();

    /* ==== Graph properties methods ==== */

    public abstract boolean isEmpty();

    /* ==== Edge orientation methods ==== */

    public abstract boolean setEdgeHeadEndpoint(Edge edge, Endpoint endpoint) throws ZMLException;

    public abstract boolean setEdgeTailEndpoint(Edge edge, Endpoint endpoint) throws ZMLException;

    public abstract boolean setEdgeEndpoints(Edge edge, Endpoint head, Endpoint tail)
            throws ZMLException;

    /* ==== Graph traversal methods ==== */

    public abstract boolean areNeighbors(Vertex vertex1, Vertex vertex2);

    public abstract boolean hasDirectedPath(Vertex sourceVertex, Vertex targetVertex);

    public abstract boolean hasPath(Vertex sourceVertex, Vertex targetVertex);

    /* ==== Conversion methods ==== */

    public abstract DAG orientToDAG() throws ZMLException;

    public abstract DAG convertToDAG() throws ZMLException;

    /* ==== Clone methods ==== */

    @Override
    public abstract Graph clone();

    public abstract Graph deepClone();

    /* ==== String representation methods ==== */

    @Override
    public abstract String toString();

    /* ==== I/O methods ==== */

    public byte[] asBytes() {
        return KryoSerializer.serialize(asIOData());
    }

    /**
     * Same as asBytes() but writes the serialized GraphIOData to the given stream.
     */
    public void asBytes(OutputStream outputFileStream) {
        KryoSerializer.serialize(asIOData(), outputFileStream);
    }

    public abstract Graph fromBytes(byte[] bytes) throws ZMLException;

    public abstract Graph fromBytes(InputStream inputFileStream) throws ZMLException;

    public abstract GraphIOData asIOData();

    protected abstract Graph fromIOData(GraphIOData graphIOData);

    /**
     * Dispatches on the fully qualified class name stored in the data, builds a new empty instance
     * of that class and fills it through fromIOData. Any other name, including one for another
     * Graph subclass, raises IllegalArgumentException.
     */
    public static Graph of(GraphIOData graphIOData) {
        if (graphIOData.graphClass().equals(DAG.class.getName())) {
            return new DAG().fromIOData(graphIOData);
        } else if (graphIOData.graphClass().equals(CPDAG.class.getName())) {
            return new CPDAG().fromIOData(graphIOData);
        } else if (graphIOData.graphClass().equals(PAG.class.getName())) {
            return new PAG().fromIOData(graphIOData);
        } else {
            throw new IllegalArgumentException("Unknown IOData instance !");
        }
    }

    /* ==== Exception methods ==== */

    protected UnsupportedOperationException notYetImplementedException() {
        return new UnsupportedOperationException("Not yet implemented !");
    }

    /**
     * Guard for loading methods: it raises ZMLException 4028 unless isEmpty() holds, so data is
     * never merged into existing vertices or edges.
     */
    protected void requireEmptyForLoad() throws ZMLException {
        if (!isEmpty()) {
            throw new ZMLException(4028,
                    "Graph loading into a non-empty instance is not allowed !");
        }
    }
}
