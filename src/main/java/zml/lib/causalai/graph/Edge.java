/*
 * Models one edge of a causal graph as a JGraphT weighted edge that also carries an endpoint mark
 * at each end and a double value. The pair of marks decides the edge kind: directed, bidirected,
 * partially oriented, unoriented or undirected. Factory methods and of() build each kind from its
 * text symbol, and symbol() and toString() turn the marks back into text. The static tests on a
 * head/tail pair are shared by the instance tests, isSupported and both symbol methods, so all of
 * them agree on the five kinds. Equality, hashing and ordering use the two vertices and the two
 * marks but not the value.
 */
package zml.lib.causalai.graph;

import java.util.Objects;

import org.jgrapht.graph.DefaultWeightedEdge;

import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

public class Edge extends DefaultWeightedEdge implements Comparable<Edge> {

    private static final long serialVersionUID = 1L;

    /**
     * Weight given to every edge built through the private constructor, and so by each factory
     * method; the public no-argument constructor leaves the value at 0.0.
     */
    public static final double DEFAULT_VALUE = 1.0;

    /**
     * Text forms of the five kinds, read as source-side mark, line, target-side mark; of() parses
     * exactly these strings and symbol() returns them.
     */
    protected static final String DIRECTED_EDGE_SYMBOL = "-->";
    protected static final String BIDIRECTED_EDGE_SYMBOL = "<->";
    protected static final String PARTIALLY_ORIENTED_EDGE_SYMBOL = "o->";
    protected static final String UNORIENTED_EDGE_SYMBOL = "o-o";
    protected static final String UNDIRECTED_EDGE_SYMBOL = "---";

    /**
     * Mark at the source-side end: a directed edge has head TAIL and tail ARROW and prints as
     * "-->", so head is the left mark and tail the right one.
     */
    private Endpoint head;
    private Endpoint tail;
    private double value;

    public Edge() {}

    /**
     * Only the factory methods call this, so each edge they return is one of the five supported
     * pairs with the default value.
     */
    private Edge(Endpoint head, Endpoint tail) {
        this.head = head;
        this.tail = tail;
        value = DEFAULT_VALUE;
    }

    public static Edge directedEdge() {
        return new Edge(Endpoint.TAIL, Endpoint.ARROW);
    }

    public static Edge bidirectedEdge() {
        return new Edge(Endpoint.ARROW, Endpoint.ARROW);
    }

    public static Edge partiallyOrientedEdge() {
        return new Edge(Endpoint.CIRCLE, Endpoint.ARROW);
    }

    public static Edge unorientedEdge() {
        return new Edge(Endpoint.CIRCLE, Endpoint.CIRCLE);
    }

    public static Edge undirectedEdge() {
        return new Edge(Endpoint.TAIL, Endpoint.TAIL);
    }

    /**
     * Exact string match against the five symbols. For example, "o->" yields a CIRCLE/ARROW edge,
     * while anything else, including a symbol with extra spaces, raises ParameterException 4057.
     */
    public static Edge of(String symbol) throws ZMLException {
        if (isDirected(symbol)) {
            return directedEdge();
        } else if (isBidirected(symbol)) {
            return bidirectedEdge();
        } else if (isPartiallyOriented(symbol)) {
            return partiallyOrientedEdge();
        } else if (isUnoriented(symbol)) {
            return unorientedEdge();
        } else if (isUndirected(symbol)) {
            return undirectedEdge();
        } else {
            throw new ParameterException(4057,
                    String.format("Invalid or unknown edge type: %s !", symbol));
        }
    }

    public Endpoint getEdgeHeadEndpoint() {
        return head;
    }

    /**
     * Returns this for chaining. Endpoints take part in equals and hashCode, so an edge kept in a
     * hash-based set has to be removed before its marks change and added back afterwards.
     */
    protected Edge setEdgeHeadEndpoint(Endpoint head) {
        this.head = head;
        return this;
    }

    public Endpoint getEdgeTailEndpoint() {
        return tail;
    }

    protected Edge setEdgeTailEndpoint(Endpoint tail) {
        this.tail = tail;
        return this;
    }

    /**
     * A new two-element array in head, tail order; writing to it leaves the edge unchanged.
     */
    public Endpoint[] getEdgeEndpoints() {
        return new Endpoint[]{head, tail};
    }

    protected Edge setEdgeEndpoints(Endpoint head, Endpoint tail) {
        this.head = head;
        this.tail = tail;
        return this;
    }

    /**
     * Source and target are the vertices the JGraphT superclass records once the edge is added to
     * a graph. The cast expects that graph's vertices to be Vertex instances.
     */
    public Vertex getSourceVertex() {
        return (Vertex) getSource();
    }

    public Vertex getTargetVertex() {
        return (Vertex) getTarget();
    }

    public String getSourceVariableName() {
        return ((Vertex) getSource()).getVariableName();
    }

    public String getTargetVariableName() {
        return ((Vertex) getTarget()).getVariableName();
    }

    public int getSourceVariableLag() {
        return ((Vertex) getSource()).getLag();
    }

    public int getTargetVariableLag() {
        return ((Vertex) getTarget()).getLag();
    }

    public double getValue() {
        return this.value;
    }

    public Edge setValue(double value) {
        this.value = value;
        return this;
    }

    public boolean isDirected() {
        return isDirected(head, tail);
    }

    public boolean isBidirected() {
        return isBidirected(head, tail);
    }

    public boolean isPartiallyOriented() {
        return isPartiallyOriented(head, tail);
    }

    public boolean isUnoriented() {
        return isUnoriented(head, tail);
    }

    public boolean isUndirected() {
        return isUndirected(head, tail);
    }

    public static boolean isDirected(String symbol) {
        return symbol.equals(DIRECTED_EDGE_SYMBOL);
    }

    public static boolean isBidirected(String symbol) {
        return symbol.equals(BIDIRECTED_EDGE_SYMBOL);
    }

    public static boolean isPartiallyOriented(String symbol) {
        return symbol.equals(PARTIALLY_ORIENTED_EDGE_SYMBOL);
    }

    public static boolean isUnoriented(String symbol) {
        return symbol.equals(UNORIENTED_EDGE_SYMBOL);
    }

    public static boolean isUndirected(String symbol) {
        return symbol.equals(UNDIRECTED_EDGE_SYMBOL);
    }

    public static boolean hasSameEndpoints(Edge edge1, Edge edge2) {
        return edge1.getEdgeHeadEndpoint().equals(edge2.getEdgeHeadEndpoint()) &&
                edge1.getEdgeTailEndpoint().equals(edge2.getEdgeTailEndpoint());
    }

    /**
     * True for only five of the nine head/tail combinations; (ARROW, TAIL), (ARROW, CIRCLE),
     * (TAIL, CIRCLE) and (CIRCLE, TAIL) match no kind.
     */
    public static boolean isSupported(Endpoint head, Endpoint tail) {
        return isDirected(head, tail)
                || isBidirected(head, tail)
                || isPartiallyOriented(head, tail)
                || isUnoriented(head, tail)
                || isUndirected(head, tail);
    }

    /**
     * Each pair test calls equals on the head argument first, so head must not be null.
     */
    public static boolean isDirected(Endpoint head, Endpoint tail) {
        return head.equals(Endpoint.TAIL) && tail.equals(Endpoint.ARROW);
    }

    public static boolean isBidirected(Endpoint head, Endpoint tail) {
        return head.equals(Endpoint.ARROW) && tail.equals(Endpoint.ARROW);
    }

    public static boolean isPartiallyOriented(Endpoint head, Endpoint tail) {
        return head.equals(Endpoint.CIRCLE) && tail.equals(Endpoint.ARROW);
    }

    public static boolean isUnoriented(Endpoint head, Endpoint tail) {
        return head.equals(Endpoint.CIRCLE) && tail.equals(Endpoint.CIRCLE);
    }

    public static boolean isUndirected(Endpoint head, Endpoint tail) {
        return head.equals(Endpoint.TAIL) && tail.equals(Endpoint.TAIL);
    }

    public static boolean hasSameEndpoints(Endpoint head1, Endpoint tail1, Endpoint head2, Endpoint tail2) {
        return head1.equals(head2) && tail1.equals(tail2);
    }

    /**
     * Inverse of of(); for the four combinations isSupported rejects it returns "?-?" instead of
     * throwing.
     */
    public static String symbol(Endpoint head, Endpoint tail) {
        if (isDirected(head, tail)) {
            return DIRECTED_EDGE_SYMBOL;
        } else if (isBidirected(head, tail)) {
            return BIDIRECTED_EDGE_SYMBOL;
        } else if (isPartiallyOriented(head, tail)) {
            return PARTIALLY_ORIENTED_EDGE_SYMBOL;
        } else if (isUnoriented(head, tail)) {
            return UNORIENTED_EDGE_SYMBOL;
        } else if (isUndirected(head, tail)) {
            return UNDIRECTED_EDGE_SYMBOL;
        } else {
            return "?-?"; // Should not happen
        }
    }

    /**
     * Same mapping as the static version, applied to this edge's own head and tail.
     */
    public String symbol() {
        if (isDirected()) {
            return DIRECTED_EDGE_SYMBOL;
        } else if (isBidirected()) {
            return BIDIRECTED_EDGE_SYMBOL;
        } else if (isPartiallyOriented()) {
            return PARTIALLY_ORIENTED_EDGE_SYMBOL;
        } else if (isUnoriented()) {
            return UNORIENTED_EDGE_SYMBOL;
        } else if (isUndirected()) {
            return UNDIRECTED_EDGE_SYMBOL;
        } else {
            return "?-?"; // Should not happen
        }
    }

    /**
     * Orders edges by source vertex, then target vertex, then head and tail in enum declaration
     * order (TAIL, ARROW, CIRCLE); the value plays no part. For example, between the same two
     * vertices a directed edge (TAIL, ARROW) sorts before a bidirected one (ARROW, ARROW).
     */
    @Override
    public int compareTo(Edge other) {
        int result = getSourceVertex().compareTo(other.getSourceVertex());

        if (result != 0) {
            return result;
        } else {
            result = getTargetVertex().compareTo(other.getTargetVertex());

            if (result != 0) {
                return result;
            } else {
                result = head.compareTo(other.head);

                if (result != 0) {
                    return result;
                } else {
                    return tail.compareTo(other.tail);
                }
            }
        }
    }

    /**
     * Hashes the same four fields that equals compares, so equal edges always hash alike.
     */
    @Override
    public int hashCode() {
        // The value is deliberately left out of the hash
        return Objects.hash(getSource(), getTarget(), head, tail);
    }

    @Override
    public boolean equals(Object object) {
        // The value is deliberately left out of the comparison
        if (this == object) {
            return true;
        } else if (object == null || !this.getClass().equals(object.getClass())) {
            return false;
        }

        Edge edge = (Edge) object;

        return Objects.equals(getSource(), edge.getSource()) &&
                Objects.equals(getTarget(), edge.getTarget()) &&
                head.equals(edge.head) && tail.equals(edge.tail);
    }

    /**
     * Copies only the marks and the value into a new edge; source and target are not carried over
     * and are recorded only when the copy is added to a graph.
     */
    @Override
    public Edge clone() {
        return new Edge(head, tail).setValue(value);
    }

    /**
     * Renders source, a line with the value, then target, for example "[name=A, lag=0]
     * --[value=1.0]-> [name=B, lag=0]" for a directed edge of value 1.0.
     */
    @Override
    public String toString() {
        String edge;

        if (isDirected()) {
            edge = " --[value=" + value + "]-> ";
        } else if (isBidirected()) {
            edge = " <-[value=" + value + "]-> ";
        } else if (isPartiallyOriented()) {
            edge = " o-[value=" + value + "]-> ";
        } else if (isUnoriented()) {
            edge = " o-[value=" + value + "]-o ";
        } else if (isUndirected()) {
            edge = " --[value=" + value + "]-- ";
        } else {
            edge = "??"; // Should not happen
        }

        return getSource().toString() + edge + getTarget();
    }
}
