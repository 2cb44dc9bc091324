/*
 * Checks causal effect estimation on linear Gaussian data with known true effects. It covers
 * back-door regression, instrumental variables and front-door two-stage regression, both through
 * CausalInference, with or without a DAG, and through the estimators directly. Columns are built
 * with noise and lin and passed as variable-by-sample arrays with the DataFrame flag false. DAGs
 * come from short edge strings, and single and estimand pull the result and the identified sets
 * out of a run.
 */
package zml.lib.causalai.inference;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.graph.DAG;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ParameterException;
import zml.lib.tuples.Pair;

class CausalInferenceTest {

	private static final int N = 2000;
	/**
	 * Method names used as keys in each result's per-method estimate map.
	 */
	private static final String BD = "BACKDOOR_LINEAR_REGRESSION", FD = "FRONTDOOR_TWO_STAGE_REGRESSION",
			IV = "IV_INSTRUMENTAL_VARIABLE";

	private static double[] noise(Random r, double mean) {
		double[] x = new double[N];
		for (int i = 0; i < N; i++)
			x[i] = mean + r.nextGaussian();
		return x;
	}

	/**
	 * Returns noise plus ca * a plus cb * b. b may be null, and then cb is ignored.
	 */
	private static double[] lin(Random r, double[] a, double ca, double[] b, double cb) {
		double[] x = noise(r, 0);
		for (int i = 0; i < N; i++)
			x[i] += ca * a[i] + (b == null ? 0 : cb * b[i]);
		return x;
	}

	/**
	 * Each string is one edge: its first character is the source and the rest the target, so "ZT"
	 * is Z -> T.
	 */
	private static DAG dag(String... edges) {
		DAG g = new DAG();
		for (String e : edges) {
			Vertex s = new Vertex(e.substring(0, 1)), t = new Vertex(e.substring(1));
			g.addVertex(s);
			g.addVertex(t);
			g.addDirectedEdge(s, t);
		}
		return g;
	}

	private static HashSet<Vertex> set(String... names) {
		HashSet<Vertex> s = new HashSet<>();
		for (String n : names)
			s.add(new Vertex(n));
		return s;
	}

	/**
	 * Fails unless exactly one treatment-outcome entry came back. Value0 holds the per-method
	 * estimate maps, and Value1 is a string map that the front-door test requires empty.
	 */
	private static Pair<HashMap<String, HashMap<String, Double>>, HashMap<String, String>> single(CausalInference ci) {
		assertEquals(1, ci.getResult().size());
		return ci.getResult().values().iterator().next();
	}

	private static HashMap<String, HashSet<Vertex>> estimand(CausalInference ci) {
		return ci.getIdentifiedEstimandMap().values().iterator().next();
	}

	@Test
	void backDoorAndInstrumentWithAndWithoutGraph() throws Exception {
		Random r = new Random(1);
		// U drives both T and Y, and Z drives only T, so the true effect is 2. T = Z + U + e has
		// variance 3 and covariance 1 with U, so the naive slope is (2 * 3 + 3 * 1) / 3 = 3.
		double[] z = noise(r, 0), u = noise(r, 0), t = lin(r, z, 1, u, 1), y = lin(r, t, 2, u, 3);
		DataFrame df = DataFrame.of(new double[][] { z, u, t, y }, false, new String[] { "Z", "U", "T", "Y" });
		CausalInference ci = new CausalInference(df, dag("ZT", "UT", "UY", "TY"), "T", 0, "Y", 0).estimateEffect(null);
		assertEquals(set("U"), estimand(ci).get("backDoor"));
		assertEquals(set("Z"), estimand(ci).get("instrument"));
		Map<String, HashMap<String, Double>> res = single(ci).getValue0();
		assertEquals(2.0, res.get(BD).get("estimate"), 0.1);
		assertEquals(3.0, res.get(BD).get("naiveEstimate"), 0.15);
		assertEquals(2.0, res.get(IV).get("estimate"), 0.1);

		// The graph-free constructor is given U as back-door and Z as instrument by name. Both
		// estimates must match the graph-based run to within 1e-9.
		CausalInference free = new CausalInference(df, "T", "Y", List.of("U"), List.of("Z"), null, null)
				.estimateEffect(null);
		assertEquals(res.get(BD).get("estimate"), single(free).getValue0().get(BD).get("estimate"), 1e-9);
		assertEquals(res.get(IV).get("estimate"), single(free).getValue0().get(IV).get("estimate"), 1e-9);
		// With no lag, two vertices still come back feature by sample when asked.
		assertEquals(2, CausalEstimator.frameLaggedData(df, set("T", "Y"), false, 0).length);

		// The treatment name X is in neither the frame nor the graph, and the test expects code
		// 4061.
		ParameterException e = assertThrows(ParameterException.class,
				() -> new CausalInference(df, dag("TY"), "X", 0, "Y", 0));
		assertEquals(4061, e.getCode());
	}

	@Test
	void backDoorWithoutConfounderStillEstimates() throws Exception {
		Random r = new Random(2);
		double[] t = noise(r, 1), y = lin(r, t, 2, null, 0);
		DataFrame df = DataFrame.of(new double[][] { t, y }, false, new String[] { "T", "Y" });
		CausalInference ci = new CausalInference(df, dag("TY"), "T", 0, "Y", 0).estimateEffect(null);
		assertEquals(new HashSet<Vertex>(), estimand(ci).get("backDoor"));
		assertEquals(2.0, single(ci).getValue0().get(BD).get("estimate"), 0.1);
	}

	@Test
	void frontDoorTakesSmallestSet() throws Exception {
		Random r = new Random(3);
		// C confounds T and Y, and T reaches Y only through M, so the true effect is 0.5 * 1.5 =
		// 0.75. S is a child of T that does not reach Y, and the identified front-door set must be
		// {M} alone.
		double[] c = noise(r, 0), t = lin(r, c, 1, null, 0), m = lin(r, t, 0.5, null, 0), s = lin(r, t, 1, null, 0),
				y = lin(r, m, 1.5, c, 2);
		DataFrame df = DataFrame.of(new double[][] { c, t, m, s, y }, false, new String[] { "C", "T", "M", "S", "Y" });
		CausalInference ci = new CausalInference(df, dag("CT", "CY", "TM", "MY", "TS"), "T", 0, "Y", 0)
				.estimateEffect(new CausalEstimatorMethods[] { CausalEstimatorMethods.FRONTDOOR_TWO_STAGE_REGRESSION });
		assertEquals(set("M"), estimand(ci).get("frontDoor"));
		assertTrue(single(ci).getValue1().isEmpty(), () -> single(ci).getValue1().toString());
		assertEquals(0.75, single(ci).getValue0().get(FD).get("estimate"), 0.1);

		// Fitting the two-stage estimator directly with {M} must give the same 0.75.
		TwoStageLinearRegressionEstimator direct = new TwoStageLinearRegressionEstimator(df, set("M"), null,
				set("T"), null, null, 0);
		direct.fit(set("T"), set("Y"));
		assertEquals(0.75, direct.estimateEffect().get("estimate"), 0.1);

		// NAIVE blocks the directed paths T -> M -> Y; the confounder C does not reject {M}.
		assertEquals(set("M"), new CausalIdentifier(ci).frontDoorIdentification(set("T"), set("Y"),
				DseparationAlgorithm.NAIVE));
	}

	@Test
	void frontDoorWithTwoTreatmentsInterceptsBothPaths() throws Exception {
		Random r = new Random(7);
		double[] a = noise(r, 0), b = noise(r, 0), y = noise(r, 0);
		// M and N are copies of A and B, and Y is independent noise. Only identification is
		// checked, and it must pick a mediator on each of A -> M -> Y and B -> N -> Y.
		DataFrame df = DataFrame.of(new double[][] { a, b, a, b, y }, false, new String[] { "A", "B", "M", "N", "Y" });
		CausalInference ci = new CausalInference(df, dag("AM", "MY", "BN", "NY"), "A", 0, "Y", 0);
		assertEquals(set("M", "N"), new CausalIdentifier(ci).frontDoorIdentification(set("A", "B"), set("Y"),
				DseparationAlgorithm.DEFAULT));
	}

	@Test
	void anyLagSkipsPairOfVertexWithItself() throws Exception {
		Random r = new Random(4);
		double[] x = noise(r, 0);
		// X(t) = 0.5 X(t-1) + e. With both lags given as -1, the only result key must be {1, 0},
		// and its estimate must be near 0.5.
		for (int i = 1; i < N; i++)
			x[i] += 0.5 * x[i - 1];
		DataFrame df = DataFrame.of(new double[][] { x }, false, new String[] { "X" });
		DAG g = new DAG();
		Vertex x1 = new Vertex("X", 1), x0 = new Vertex("X", 0);
		g.addVertex(x1);
		g.addVertex(x0);
		g.addDirectedEdge(x1, x0);
		CausalInference ci = new CausalInference(df, g, "X", -1, "X", -1).estimateEffect(null);
		assertArrayEquals(new int[] { 1, 0 }, ci.getResult().keySet().iterator().next());
		assertEquals(0.5, single(ci).getValue0().get(BD).get("estimate"), 0.1);
	}

	@Test
	void twoStageLeastSquaresOnNonCentredData() throws Exception {
		Random r = new Random(5);
		// A and B have mean 3 and T and Y carry offsets of 3. T = A + B + U + e has variance 4, so
		// the naive slope is (2 * 4 + 2 * 1) / 4 = 2.5, above the 2.3 checked.
		double[] z1 = noise(r, 3), z2 = noise(r, 3), u = noise(r, 0), t = lin(r, z1, 1, z2, 1);
		for (int i = 0; i < N; i++)
			t[i] += u[i] + 3;
		double[] y = lin(r, t, 2, u, 2);
		for (int i = 0; i < N; i++)
			y[i] += 3;
		DataFrame df = DataFrame.of(new double[][] { z1, z2, t, y }, false, new String[] { "A", "B", "T", "Y" });
		HashMap<String, Double> est = new InstrumentVariableEstimator(df, set("A", "B"), 0).estimateEffect(set("T"),
				set("Y"));
		assertEquals(2.0, est.get("estimate"), 0.1);
		assertTrue(est.get("naiveEstimate") > 2.3, est::toString);
	}

	@Test
	void singleValuedInstrumentOrTreatmentGivesNaN() throws Exception {
		Random r = new Random(6);
		// z is all ones and k all zeros. A constant instrument Z must give a NaN estimate, and a
		// constant treatment K must give a NaN naive estimate.
		double[] z = new double[N], t = noise(r, 0), y = lin(r, t, 2, null, 0), k = new double[N];
		Arrays.fill(z, 1.0);
		DataFrame df = DataFrame.of(new double[][] { z, t, y, k }, false, new String[] { "Z", "T", "Y", "K" });
		assertTrue(new InstrumentVariableEstimator(df, set("Z"), 0).estimateEffect(set("T"), set("Y"))
				.get("estimate").isNaN());
		assertTrue(new InstrumentVariableEstimator(df, set("T"), 0).estimateEffect(set("K"), set("Y"))
				.get("naiveEstimate").isNaN());
	}
}
