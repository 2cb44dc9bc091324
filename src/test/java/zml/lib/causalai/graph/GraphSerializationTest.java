/*
 * Checks that DAG, CPDAG and PAG keep their vertices, including lagged ones, and every edge kind
 * they allow through a byte round trip. assertRoundTrip reads the same serialized graph three
 * ways: into a blank graph of the same type, through Graph.of on GraphIOData decoded by
 * KryoSerializer, and from a stream into a new instance. Each copy must keep the concrete class,
 * the vertex set and every edge's symbol and value.
 */
package zml.lib.causalai.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zml.lib.serialization.KryoSerializer;

class GraphSerializationTest {

	private static final Vertex X1 = new Vertex("X", 1), X0 = new Vertex("X", 0), Y0 = new Vertex("Y", 0),
			Z0 = new Vertex("Z", 0), W0 = new Vertex("W", 0);

	/** Each edge as "source symbol target" with its value. */
	private static TreeMap<String, Double> edges(Graph graph) {
		// Each edge is keyed by its vertices and symbol, so a reversed edge or a changed edge kind
		// changes the key. The merge function keeps the first value if two edges print the same
		// key.
		return graph.edgeSet().stream().collect(Collectors.toMap(
				edge -> edge.getSourceVertex() + " " + edge.symbol() + " " + edge.getTargetVertex(), Edge::getValue,
				(a, b) -> a, TreeMap::new));
	}

	private static void assertRoundTrip(Graph graph, Graph empty) throws Exception {
		byte[] bytes = graph.asBytes();
		Graph read = empty.fromBytes(bytes);
		Graph dispatched = Graph.of(KryoSerializer.deserialize(bytes, GraphIOData.class));

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		graph.asBytes(stream);
		// The stream copy is built by reflection, so each graph class needs an accessible
		// no-argument constructor.
		Graph streamed = empty.getClass().getDeclaredConstructor().newInstance()
				.fromBytes(new ByteArrayInputStream(stream.toByteArray()));

		for (Graph copy : new Graph[] { read, dispatched, streamed }) {
			assertInstanceOf(graph.getClass(), copy);
			assertEquals(graph.vertexSet(), copy.vertexSet());
			assertEquals(edges(graph), edges(copy));
		}
	}

	@Test
	void dagRoundTripsWithLaggedVertices() throws Exception {
		DAG dag = new DAG();
		dag.addVertices(Set.of(X1, X0, Y0));
		dag.addDirectedEdge(X1, X0, 0.8);
		dag.addDirectedEdge(X0, Y0, -1.5);

		assertRoundTrip(dag, new DAG());
	}

	@Test
	void cpdagRoundTripsDirectedAndUndirectedEdges() throws Exception {
		CPDAG cpdag = new CPDAG();
		cpdag.addVertices(Set.of(X1, X0, Y0, Z0));
		cpdag.addDirectedEdge(X1, Y0, 0.7);
		cpdag.addUndirectedEdge(Y0, Z0, 0.3);

		assertRoundTrip(cpdag, new CPDAG());
		// The undirected edge was added Y0 to Z0 and is queried Z0 to Y0, so the read graph must
		// answer for either order.
		assertTrue(new CPDAG().fromBytes(cpdag.asBytes()).hasUndirectedEdge(Z0, Y0));
	}

	@Test
	void pagRoundTripsAllEdgeKinds() throws Exception {
		PAG pag = new PAG();
		pag.addVertices(Set.of(X1, X0, Y0, Z0, W0));
		pag.addDirectedEdge(X1, X0, 0.5);
		pag.addBidirectedEdge(X0, Y0, 0.4);
		pag.addPartiallyOrientedEdge(Y0, Z0, 0.3);
		pag.addUnorientedEdge(Z0, W0, 0.2);
		pag.addUndirectedEdge(W0, X1, 0.1);

		assertRoundTrip(pag, new PAG());
	}
}
