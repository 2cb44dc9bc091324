/*
 * Unit checks for DAG, CPDAG and PAG: ancestry and path queries, the edge kinds each type refuses,
 * cloning, edge reversal under acyclicity, CPDAG orientation into a DAG, and PAG endpoint changes
 * and edge-symbol parsing. The dag helper builds DAGs from vertex pairs. vStructures lists
 * unshielded colliders as sorted strings, so orientation results can be compared as plain sets.
 */
package zml.lib.causalai.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;

class GraphTest {

    private static final Vertex A = new Vertex("A"), B = new Vertex("B"), C = new Vertex("C"),
            D = new Vertex("D"), E = new Vertex("E"), F = new Vertex("F");
    private static final Vertex X1 = new Vertex("X", 1), X0 = new Vertex("X", 0), Y0 = new Vertex("Y", 0);

    /**
     * Takes vertices as source, target pairs and needs an even count, or pairs[i + 1] runs past
     * the end. A shared vertex such as B in dag(A, B, B, C) is passed to addVertex again.
     */
    private static DAG dag(Vertex... pairs) {
        DAG dag = new DAG();
        for (int i = 0; i < pairs.length; i += 2) {
            dag.addVertex(pairs[i]);
            dag.addVertex(pairs[i + 1]);
            dag.addDirectedEdge(pairs[i], pairs[i + 1]);
        }
        return dag;
    }

    /** Unshielded colliders, written "parent1>child<parent2" with parent1 before parent2. */
    private static Set<String> vStructures(DAG dag) {
        Set<String> result = new java.util.TreeSet<>();
        for (Vertex child : dag.vertexSet()) {
            List<Vertex> parents = new ArrayList<>(dag.incomingVerticesOf(child));
            for (Vertex p : parents) {
                for (Vertex q : parents) {
                    // compareTo < 0 lists each unordered parent pair once and skips p paired with
                    // itself. Adjacent parents are shielded and left out. For example, D -> E <- F
                    // with D and F unjoined gives "D>E<F".
                    if (p.compareTo(q) < 0 && !dag.areNeighbors(p, q)) {
                        result.add(p.getVariableName() + ">" + child.getVariableName() + "<" + q.getVariableName());
                    }
                }
            }
        }
        return result;
    }

    @Test
    void dagQueriesAndRefusedEdges() throws Exception {
        // A diamond, A -> B -> C and A -> D -> C, plus an isolated E.
        DAG dag = dag(A, B, B, C, A, D, D, C);
        dag.addVertex(E);
        // Both results include the queried vertex itself: C's ancestors and A's descendants are
        // all four diamond vertices.
        assertEquals(Set.of(A, B, C, D), dag.getAncestors(C));
        assertEquals(Set.of(A, B, C, D), dag.getDescendants(A));
        assertTrue(dag.hasDirectedPath(A, C));
        assertFalse(dag.hasDirectedPath(C, A));
        assertFalse(dag.hasDirectedPath(A, E));
        assertEquals(2, dag.allDirectedPaths(A, C).size());
        assertEquals(0, dag.allDirectedPaths(C, A).size());
        // allPaths ignores direction: B and D meet through A and through C, which gives two paths.
        assertEquals(2, dag.allPaths(B, D).size());
        assertThrows(InputDataException.class, () -> dag.addUndirectedEdge(A, E));
        assertThrows(InputDataException.class, () -> dag.addEdge(A, E, Edge.of("o->")));

        DAG clone = dag.clone();
        // Clearing C's incoming edges in the clone leaves the original's in-degree at 2, so the
        // two graphs hold separate edge sets.
        assertTrue(clone.removeIncomingEdges(C));
        assertEquals(0, clone.inDegreeOf(C));
        assertEquals(2, dag.inDegreeOf(C));
        assertNotNull(clone.addDirectedEdge(C, A));
        // C -> A is accepted in the clone, where C has no parents left. It is refused in the
        // original, where it would close A -> B -> C -> A.
        assertThrows(IllegalArgumentException.class, () -> dag.addDirectedEdge(C, A));
        assertSame(dag, dag.orientToDAG());
    }

    @Test
    void reverseEdgeKeepsEdgeWhenItWouldCloseCycle() {
        DAG dag = dag(A, B, B, C, A, C);
        Edge ac = dag.getEdge(A, C);
        // Reversing A -> C while A -> B -> C exists would close C -> A -> B -> C. The call throws
        // and the edge keeps its direction; once B -> C is removed, the same reversal succeeds.
        assertThrows(IllegalArgumentException.class, () -> dag.reverseEdge(ac));
        assertTrue(dag.containsEdge(ac));
        assertTrue(dag.hasDirectedEdge(A, C));
        assertEquals(3, dag.edgeSet().size());

        Edge bc = dag.removeEdge(B, C);
        assertNotNull(bc);
        assertTrue(dag.reverseEdge(ac));
        assertTrue(dag.hasDirectedEdge(C, A));
        assertFalse(dag.hasDirectedEdge(A, C));
    }

    @Test
    void deepCloneKeepsLaggedVerticesApart() throws Exception {
        DAG dag = dag(X1, X0, X0, Y0);
        DAG dagClone = dag.deepClone();
        assertEquals(Set.of(X1, X0, Y0), dagClone.vertexSet());
        assertEquals(2, dagClone.edgeSet().size());
        assertTrue(dagClone.hasDirectedEdge(X1, X0) && dagClone.hasDirectedEdge(X0, Y0));
        // The clone's edge object is a different instance from the source's, not a shared
        // reference.
        assertNotSame(dag.getEdge(X1, X0), dagClone.getEdge(X1, X0));

        CPDAG cpdag = new CPDAG();
        cpdag.addVertices(List.of(X1, X0, Y0));
        cpdag.addDirectedEdge(X1, X0);
        cpdag.addUndirectedEdge(X0, Y0);
        CPDAG cpdagClone = cpdag.deepClone();
        assertEquals(3, cpdagClone.vertexSet().size());
        assertTrue(cpdagClone.hasDirectedEdge(X1, X0) && cpdagClone.hasUndirectedEdge(X0, Y0));
        assertFalse(cpdagClone.hasUndirectedEdge(X1, Y0));

        PAG pag = new PAG();
        pag.addVertices(List.of(X1, X0, Y0));
        pag.addPartiallyOrientedEdge(X1, X0);
        pag.addUnorientedEdge(X0, Y0);
        PAG pagClone = pag.deepClone();
        assertEquals(2, pagClone.edgeSet().size());
        assertTrue(pagClone.hasPartiallyOrientedEdge(X1, X0) && pagClone.hasUnorientedEdge(X0, Y0));
        assertFalse(pagClone.hasUnorientedEdge(X1, Y0));
    }

    @Test
    void cpdagOrientsAlongMeekRule1() throws Exception {
        CPDAG cpdag = new CPDAG();
        cpdag.addVertices(List.of(A, B, C));
        cpdag.addDirectedEdge(A, B);
        cpdag.addUndirectedEdge(B, C);
        // A -> B with B - C and no A, C edge must become B -> C, since C -> B would form a new
        // collider at B.
        DAG dag = cpdag.orientToDAG();
        assertTrue(dag.hasDirectedEdge(A, B) && dag.hasDirectedEdge(B, C));
        assertEquals(2, dag.edgeSet().size());
    }

    @Test
    void cpdagOrientsWholeChainWithoutNewVStructure() throws Exception {
        // Undirected edges are added far end first, so the first one visited is not yet orientable.
        CPDAG chain = new CPDAG();
        chain.addVertices(List.of(A, B, C, D, E));
        chain.addUndirectedEdge(D, E);
        chain.addUndirectedEdge(C, D);
        chain.addUndirectedEdge(B, C);
        chain.addDirectedEdge(A, B);
        DAG dag = chain.orientToDAG();
        assertTrue(dag.hasDirectedEdge(A, B) && dag.hasDirectedEdge(B, C) && dag.hasDirectedEdge(C, D)
                && dag.hasDirectedEdge(D, E));

        CPDAG collider = new CPDAG();
        collider.addVertices(List.of(A, B, C, D, E, F));
        collider.addDirectedEdge(D, E);
        collider.addDirectedEdge(F, E);
        collider.addUndirectedEdge(A, B);
        collider.addUndirectedEdge(B, C);
        DAG oriented = collider.orientToDAG();
        assertEquals(4, oriented.edgeSet().size());
        // A - B - C must be oriented without a collider at B, so D>E<F stays the only v-structure
        // and all four edges remain.
        assertEquals(Set.of("D>E<F"), vStructures(oriented));
    }

    @Test
    void cpdagConvertToDAGAndRefusedKinds() throws Exception {
        CPDAG cpdag = new CPDAG();
        cpdag.addVertices(List.of(A, B, C));
        cpdag.addDirectedEdge(A, B, 0.5);
        cpdag.addDirectedEdge(C, B);
        // A -> B already joins the pair, so an undirected B - A is refused with null and no second
        // edge is added.
        assertNull(cpdag.addUndirectedEdge(B, A));
        DAG dag = cpdag.convertToDAG();
        // convertToDAG carries the edge value 0.5 over to the DAG.
        assertEquals(0.5, dag.getEdge(A, B).getValue());
        assertTrue(dag.hasDirectedEdge(C, B));
        assertThrows(InputDataException.class, () -> cpdag.addBidirectedEdge(A, C));
    }

    @Test
    void pagEdgeKindsAndSetEdgeEndpoints() throws Exception {
        PAG pag = new PAG();
        pag.addVertices(List.of(A, B, C, D, E, F));
        pag.addDirectedEdge(A, B);
        pag.addBidirectedEdge(B, C);
        Edge circle = pag.addPartiallyOrientedEdge(C, D);
        pag.addUnorientedEdge(D, E);
        pag.addUndirectedEdge(E, F);
        // B <-> C already joins the pair, so C -> B is refused with null.
        assertNull(pag.addDirectedEdge(C, B));
        assertEquals(1, pag.getUnorientedEdges().size());
        // Setting both ends of C o-> D to ARROW makes C <-> D, so the bidirected count rises to 2
        // and no partially oriented edge remains. Setting ARROW, TAIL on the same edge afterwards
        // must throw InputDataException.
        assertTrue(pag.setEdgeEndpoints(circle, Endpoint.ARROW, Endpoint.ARROW));
        assertTrue(pag.hasBidirectedEdge(D, C));
        assertEquals(2, pag.getBidirectedEdges().size());
        assertTrue(pag.getParitiallyOrientedEdges().isEmpty());
        assertThrows(InputDataException.class,
                () -> pag.setEdgeEndpoints(circle, Endpoint.ARROW, Endpoint.TAIL));

        // Each of the five symbols must parse back to itself, while "<--" is not accepted.
        for (String symbol : List.of("-->", "<->", "o->", "o-o", "---")) {
            assertEquals(symbol, Edge.of(symbol).symbol());
        }
        assertThrows(ParameterException.class, () -> Edge.of("<--"));
    }
}
