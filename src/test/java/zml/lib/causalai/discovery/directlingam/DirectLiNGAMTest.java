/*
 * Tests DirectLiNGAM on a simulated linear chain with uniform, non-Gaussian noise, whose columns
 * are stored out of causal order. It checks the recovered order, the coefficients, the DAG and the
 * grouped-link views. It then covers a constant column, pruning to one parent per child with both
 * executor constructors, and the input and executor checks.
 */
package zml.lib.causalai.discovery.directlingam;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.discovery.CausalLink;
import zml.lib.causalai.graph.DAG;
import zml.lib.causalai.graph.Edge;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;

class DirectLiNGAMTest {

	/**
	 * x0 = e0, x1 = 2*x0 + e1, x2 = -1.5*x1 + e2 with uniform noise on [0, 1), stored in the column
	 * order x2, x0, x1; with withConstant a constant column "c" is put between x2 and x0.
	 */
	private static DataFrame chain(int n, boolean withConstant) throws ZMLException {
		// A fixed seed keeps the fitted coefficients within the asserted tolerances on every run.
		Random random = new Random(42);
		double[][] data = new double[n][];
		for (int i = 0; i < n; i++) {
			double x0 = random.nextDouble();
			double x1 = 2 * x0 + random.nextDouble();
			double x2 = -1.5 * x1 + random.nextDouble();
			// The stored column order differs from the causal order, so recovering {1, 2, 0} is
			// not trivial.
			data[i] = withConstant ? new double[] { x2, 5.0, x0, x1 } : new double[] { x2, x0, x1 };
		}
		return DataFrame.of(data, true,
				withConstant ? new String[] { "x2", "c", "x0", "x1" } : new String[] { "x2", "x0", "x1" });
	}

	private static Map<String, Double> linkMap(List<CausalLink> links) {
		// The key is "parent->child" with the link value. Each pair occurs once, so no value is
		// overwritten.
		Map<String, Double> map = new HashMap<>();
		for (CausalLink link : links) {
			map.put(link.getParent() + "->" + link.getChild(), link.getValue());
		}
		return map;
	}

	@Test
	void recoversOrderCoefficientsAndGraph() throws ZMLException {
		DirectLiNGAM lingam = new DirectLiNGAM(chain(1000, false), false, false).calculateCausalLinks(0);

		// The order is in column indices: x0 is column 1, x1 is column 2 and x2 is column 0.
		assertArrayEquals(new int[] { 1, 2, 0 }, lingam.getCausalOrder());
		Map<String, Double> links = linkMap(lingam.getLinks());
		// x1 has the single predictor x0 (OLS path), x2 has two predictors (lasso path).
		assertEquals(2.0, links.get("x0->x1"), 0.1);
		assertEquals(-1.5, links.get("x1->x2"), 0.1);
		// x0 acts on x2 only through x1, so any direct link must be near 0.
		assertTrue(Math.abs(links.getOrDefault("x0->x2", 0.0)) < 0.1);
		// No link may point against the causal order.
		assertFalse(links.containsKey("x1->x0") || links.containsKey("x2->x1") || links.containsKey("x2->x0"));

		DAG graph = lingam.getGraph();
		assertEquals(3, graph.vertexSet().size());
		// Every link becomes exactly one edge, and all three variables become vertices.
		assertEquals(links.size(), graph.edgeSet().size());
		for (Map.Entry<String, Double> link : links.entrySet()) {
			String[] ends = link.getKey().split("->");
			Edge edge = graph.getEdge(new Vertex(ends[0]), new Vertex(ends[1]));
			assertNotNull(edge);
			// The edge value must equal the link value exactly, with a tolerance of 0.
			assertEquals(link.getValue(), edge.getValue(), 0.0);
		}
		// Rows are children and columns parents: row 2 (x1) and column 1 (x0) hold about 2.
		assertEquals(2.0, lingam.adjacencyMatrix[2][1], 0.1);
		assertEquals(1, lingam.getChildGroupedLinks().get("x1").size());
		// x2 is a sink: its key is present but its list of outgoing links is empty.
		assertTrue(lingam.getParentGroupedLinks().get("x2").isEmpty());
	}

	@Test
	void constantColumnIsSetAsideAndPruningKeepsStrongestLinks() throws ZMLException {
		// The cast is needed because Executors returns an ExecutorService. The first run passes a
		// thread count of 2 instead of a pool.
		ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
		DirectLiNGAM[] runs;
		try {
			runs = new DirectLiNGAM[] { new DirectLiNGAM(chain(600, true), true, false, 2),
					new DirectLiNGAM(chain(600, true), true, false, executor) };
			for (DirectLiNGAM lingam : runs) {
				lingam.calculateCausalLinks(1);
			}
		} finally {
			// Shutting down in finally stops the pool's threads even if a run throws.
			executor.shutdown();
		}
		for (DirectLiNGAM lingam : runs) {
			// Order in the original numbering, without the constant column 1.
			assertArrayEquals(new int[] { 2, 3, 0 }, lingam.getCausalOrder());
			// The matrix keeps all 4 columns; the constant column's row and column stay 0.
			assertEquals(4, lingam.adjacencyMatrix.length);
			for (int k = 0; k < 4; k++) {
				assertEquals(0.0, lingam.adjacencyMatrix[1][k]);
				assertEquals(0.0, lingam.adjacencyMatrix[k][1]);
			}
			assertTrue(lingam.getChildGroupedLinks().get("c").isEmpty());
			assertTrue(lingam.getParentGroupedLinks().get("c").isEmpty());
			// links = 1 leaves x2 with its one strongest parent x1.
			Map<String, Double> links = linkMap(lingam.getLinks());
			assertEquals(Set.of("x0->x1", "x1->x2"), links.keySet());
			// The simulated coefficient is -1.5, so the kept x1->x2 link must be negative.
			assertTrue(links.get("x1->x2") < 0);
			// The constant column is still a vertex of the graph, just without edges.
			assertEquals(4, lingam.getGraph().vertexSet().size());
		}
	}

	@Test
	void rejectsTooFewSamplesAndNullExecutor() throws ZMLException {
		// Two samples are rejected as too few.
		assertThrows(InputDataException.class, () -> new DirectLiNGAM(chain(2, false), false, false));
		ZMLException e = assertThrows(ZMLException.class,
				() -> new DirectLiNGAM(chain(10, false), false, false, (ThreadPoolExecutor) null));
		// A null pool is rejected with code 4029.
		assertEquals(4029, e.getCode());
	}
}
