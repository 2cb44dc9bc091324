/*
 * Serializable snapshot of a graph: its class name, which Graph.of uses to choose the type to
 * rebuild, its vertices, and its edges split into directed and undirected sets. The constructor
 * copies each given set into a new HashSet, but the Vertex and Edge objects themselves are shared
 * with the source graph.
 */
package zml.lib.causalai.graph;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class GraphIOData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String graphClass; // Represents the serialized graph instance class
    private final HashSet<Vertex> vertices;
    private final HashSet<Edge> directedEdges;
    private final HashSet<Edge> undirectedEdges;

    protected GraphIOData(String graphClass, Set<Vertex> vertices,
                          Set<Edge> directedEdges, Set<Edge> undirectedEdges) {
        this.graphClass = graphClass;
        this.vertices = new HashSet<>(vertices);
        this.directedEdges = new HashSet<>(directedEdges);
        this.undirectedEdges = new HashSet<>(undirectedEdges);
    }



    protected String graphClass() {
        return graphClass;
    }

    protected HashSet<Vertex> getVertices() {
        return vertices;
    }

    protected HashSet<Edge> getDirectedEdges() {
        return directedEdges;
    }

    protected HashSet<Edge> getUndirectedEdges() {
        return undirectedEdges;
    }
}
