/*
 * Decides whether two vertices are linked through an undirected view of a JGraphT graph, ignoring
 * edge direction and endpoint marks.
 */
package zml.lib.causalai.graph;

import org.jgrapht.alg.shortestpath.BFSShortestPath;
import org.jgrapht.graph.AsUndirectedGraph;

public class GraphUtils {

    public static boolean isConnected(AsUndirectedGraph<Vertex, Edge> undirectedView,
                                      Vertex source, Vertex target) {
        BFSShortestPath<Vertex, Edge> bfShortestPath = new BFSShortestPath<>(undirectedView);

        // JGraphT's breadth-first shortest path returns null when no path exists.
        return bfShortestPath.getPath(source, target) != null;
    }
}
