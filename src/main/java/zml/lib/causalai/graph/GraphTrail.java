/*
 * Records one walk through a graph as a start vertex plus two parallel lists, where step d
 * (1-based) is the edge at index d-1 leading to the vertex at index d-1. The start vertex is held
 * apart and is not in the vertex list. A traversal extends a trail with nextStep, and at a branch
 * it copies the trail with split, so that each branch can grow its own lists; the payload carries
 * per-traversal state and is shared between copies unless a cloner is given. depthTraversed always
 * equals the number of steps taken, and depth-based getters and depthOf count from 1.
 */
package zml.lib.causalai.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public class GraphTrail<V, E, T> implements Cloneable {

    private V sourceVertex = null;
    private ArrayList<V> vertexList = null;
    private ArrayList<E> edgeList = null;
    private T traversalPayload = null;
    private int depthTraversed = 0;

    /**
     * Starts an empty trail with no source vertex; set one with sourceVertex() before calling
     * containsTrail, which calls equals on it.
     */
    public GraphTrail(T traversalPayload) {
        this.vertexList = new ArrayList<V>();
        this.edgeList = new ArrayList<E>();
        this.traversalPayload = traversalPayload;
    }

    /**
     * Uses the given lists as they are, without copying them, and takes the depth from their
     * common size; differing sizes are rejected because each step needs both an edge and a vertex.
     */
    public GraphTrail(V sourceVertex, ArrayList<V> vertexList, ArrayList<E> edgeList, T traversalPayload) {
        if (vertexList.size() != edgeList.size()) {
            throw new IllegalArgumentException("vertexList and edgeList must have the same size !");
        }

        this.sourceVertex = sourceVertex;
        this.vertexList = vertexList;
        this.edgeList = edgeList;
        this.depthTraversed = vertexList.size();
        this.traversalPayload = traversalPayload;
    }

    // Convenient method to set the source vertex of this trail
    public GraphTrail<V, E, T> sourceVertex(V sourceVertex) {
        this.sourceVertex = sourceVertex;
        return this;
    }

    // Convenient method that moves to the next vertex / edge and
    // passes this updated trail to the given consumer
    public GraphTrail<V, E, T> nextStep(E edge, V targetVertex, Consumer<GraphTrail<V, E, T>> updateConsumer) {
        nextStep(edge, targetVertex);

        updateConsumer.accept(this);

        return this;
    }

    /**
     * Appends one step and raises the depth, so both lists and the counter stay in step.
     */
    public GraphTrail<V, E, T> nextStep  (E edge, V targetVertex) {
        edgeList.add(edge);
        vertexList.add(targetVertex);
        depthTraversed++;

        return this;
    }

    // Convenient method that clones this GraphTrail and provides
    // a new traversal payload instance using the passed cloner
    public GraphTrail<V, E, T> split(UnaryOperator<T> traversalPayloadCloner) {
        GraphTrail<V, E, T> clonedGraphTrail = split();

        clonedGraphTrail.traversalPayload = traversalPayloadCloner.apply(traversalPayload);

        return clonedGraphTrail;
    }

    // Do not forget to split the traversalPayload if mutable !
    public GraphTrail<V, E, T> split() {
        try {
            @SuppressWarnings("unchecked")
            GraphTrail<V, E, T> clonedGraphTrail = (GraphTrail<V, E, T>) super.clone();

            clonedGraphTrail.vertexList = (ArrayList<V>) clonedGraphTrail.vertexList.clone();
            clonedGraphTrail.edgeList = (ArrayList<E>) clonedGraphTrail.edgeList.clone();

            return clonedGraphTrail;
        } catch (CloneNotSupportedException exception) {
            throw new InternalError(exception);
        }
    }

    /**
     * Returns the 1-based step at which the vertex is first reached, or -1 if it is absent. The
     * source vertex returns -1 unless the walk comes back to it later.
     */
    public int depthOf(V vertex) {
        for (int eachIndex = 0; eachIndex < depthTraversed; eachIndex++) {
            if (vertex.equals(vertexList.get(eachIndex))) {
                // Returning the depth instead of the index
                return eachIndex + 1;
            }
        }

        return -1;
    }

    /**
     * Finds the occurence of the passed trail if any, including the last edge and excluding
     * its source vertex.
     * Note: Payload is not tested.
     *
     * @param subTrail the trail to look for
     * @return true if a sub-trail is found in this trail, false otherwise
     */
    public boolean containsTrail(GraphTrail<V, E, T> subTrail) {
        // Both trails need at least one step, and the sub-trail cannot be longer than this one.
        if (depthTraversed > 0 && subTrail.depthTraversed > 0 &&
                depthTraversed >= subTrail.depthTraversed) {
            // With a shared start vertex, the sub-trail's vertices must form a prefix of this
            // trail's vertex list.
            if (sourceVertex.equals(subTrail.sourceVertex)) {
                return Collections.indexOfSubList(vertexList, subTrail.vertexList) == 0;
            } else {
                // Otherwise the sub-trail's vertices must start right after the first place this
                // trail visits its start vertex. For example, a trail A→[B, C, D] contains B→[C,
                // D] because B is at index 0 and [C, D] first appears at index 1.
                int subTrailSourceVertexIndex = vertexList.indexOf(subTrail.sourceVertex);

                if (subTrailSourceVertexIndex != -1) {
                    int subTrailIndex = Collections.indexOfSubList(vertexList, subTrail.vertexList);

                    return subTrailIndex != -1 && subTrailIndex == subTrailSourceVertexIndex + 1;
                } else { // subTrail.sourceVertex not found in vertexList
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * The payload is left out, so two walks over the same vertices and edges are equal even when
     * their traversal state differs; hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null || !getClass().equals(other.getClass())) {
            return false;
        }

        GraphTrail<?, ?, ?> otherGraphTrail = (GraphTrail<?, ?, ?>) other;

        return depthTraversed == otherGraphTrail.depthTraversed &&
                Objects.equals(sourceVertex, otherGraphTrail.sourceVertex) &&
                Objects.equals(edgeList, otherGraphTrail.edgeList) &&
                Objects.equals(vertexList, otherGraphTrail.vertexList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceVertex, edgeList, vertexList, depthTraversed);
    }

    public boolean isEmpty() {
        return depthTraversed == 0;
    }

    /**
     * depth runs from 1 to getDepthTraversed(); 0 or a larger value throws
     * IndexOutOfBoundsException from the list.
     */
    public V getVertex(int depth) {
        return vertexList.get(depth - 1);
    }

    public E getEdge(int depth) {
        return edgeList.get(depth - 1);
    }

    /**
     * Returns null on an empty trail instead of the source vertex.
     */
    public V getLastVisitedVertex() {
        return depthTraversed == 0 ? null : vertexList.get(depthTraversed - 1);
    }

    public E getLastVisitedEdge() {
        return depthTraversed == 0 ? null : edgeList.get(depthTraversed - 1);
    }

    public V getSourceVertex() {
        return sourceVertex;
    }

    public ArrayList<V> getVertexList() {
        return vertexList;
    }

    public ArrayList<E> getEdgeList() {
        return edgeList;
    }

    public int getDepthTraversed() {
        return depthTraversed;
    }

    public T getTraversalPayload() {
        return traversalPayload;
    }

    @Override
    public String toString() {
        return "{sourceVertex=" + sourceVertex +
                ", vertexList=" + vertexList +
                ", edgeList=" + edgeList +
                ", traversalPayload=" + traversalPayload +
                ", depthTraversed=" + depthTraversed +
                '}';
    }
}
