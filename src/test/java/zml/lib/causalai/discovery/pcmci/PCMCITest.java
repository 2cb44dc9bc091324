/*
 * Tests PCMCI on a series where X drives itself at lag 1 and drives Y at lags 1 and 2, while Z is
 * independent. It covers the links found, the lagged graph, a maxCombinations above the number of
 * combinations that exist, and post-processing: keeping one link per pair, sorting and dropping
 * cycles. It also covers multi-attribute variables with MultiPartialCorrelation and the codes of
 * the parameter checks.
 */
package zml.lib.causalai.discovery.pcmci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import zml.lib.causalai.conditionalindependence.MultiPartialCorrelation;
import zml.lib.causalai.conditionalindependence.PartialCorrelation;
import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.graph.CPDAG;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;

class PCMCITest {

	/** X(t) = 0.8 X(t-1) + e, Y(t) = 0.7 X(t-1) + 0.5 X(t-2) + e, Z independent; rows are variables. */
	private static double[][] series(int n, long seed) {
		Random random = new Random(seed);
		double[][] data = new double[3][n];
		// Starts at 2 because Y reads X two steps back.
		for (int t = 2; t < n; t++) {
			data[0][t] = 0.8 * data[0][t - 1] + random.nextGaussian();
			data[1][t] = 0.7 * data[0][t - 1] + 0.5 * data[0][t - 2] + random.nextGaussian();
			data[2][t] = random.nextGaussian();
		}
		return data;
	}

	private static PCMCI run(PCMCIParameters parameters) throws Exception {
		// false marks rows as variables.
		DataFrame df = DataFrame.of(series(500, 3), false, new String[] { "X", "Y", "Z" });
		// A fixed seed makes every call to run give the same links, which the post-processing test
		// relies on. Max lag 2 matches the deepest lag in the series.
		return new PCMCI(df, new PartialCorrelation()).setRandomSeed(7L)
				.runPCMCI(parameters.setMaxLag(2).setValueAbsThreshold(0.2));
	}

	private static boolean hasLink(List<SignificantLink> links, String parent, String child, int lag) {
		// A link is identified by parent name, child name and lag.
		return links.stream().anyMatch(l -> l.getParent().equals(parent) && l.getChild().equals(child) && l.getLag() == lag);
	}

	@Test
	void findsLaggedLinksAndBuildsTheGraph() throws Exception {
		PCMCI pcmci = run(new PCMCIParameters());
		List<SignificantLink> links = pcmci.getLinks();

		assertTrue(hasLink(links, "X", "Y", 1) && hasLink(links, "X", "Y", 2), links.toString());
		assertTrue(hasLink(links, "X", "X", 1), links.toString());
		// Z has no links, so it is a key in neither grouped map.
		assertFalse(pcmci.getParentGroupedLinks().containsKey("Z"), links.toString());
		assertFalse(pcmci.getChildGroupedLinks().containsKey("Z"), links.toString());
		assertTrue(pcmci.getChildGroupedLinks().get("Y").stream().allMatch(l -> l.getParent().equals("X")));
		// getPCParents is keyed by variable index, and each parent is {variable, lag}. Y (index 1)
		// must have X at lag 1.
		assertTrue(pcmci.getPCParents().get(1).stream().anyMatch(p -> p[0] == 0 && p[1] == 1));
		// No parent of Y may be Z (index 2).
		assertTrue(pcmci.getPCParents().get(1).stream().noneMatch(p -> p[0] == 2));

		CPDAG graph = pcmci.getGraph();
		// Vertices carry a name and a lag, with the child at lag 0.
		assertTrue(graph.hasDirectedEdge(new Vertex("X", 1), new Vertex("Y", 0)));
		assertTrue(graph.hasDirectedEdge(new Vertex("X", 2), new Vertex("Y", 0)));
		assertFalse(graph.hasDirectedEdge(new Vertex("Y", 0), new Vertex("X", 1)));
		// Z at lag 1 has no edge to Y in either direction.
		assertFalse(graph.containsEdge(new Vertex("Z", 1), new Vertex("Y", 0)));
	}

	/** maxCombinations above the number of combinations that exist used to index past their end. */
	@Test
	void runsWithMoreCombinationsAllowedThanExist() throws Exception {
		List<SignificantLink> links = run(new PCMCIParameters().setMaxCombinations(3)).getLinks();
		assertTrue(hasLink(links, "X", "Y", 1) && !hasLink(links, "Z", "Y", 1), links.toString());
	}

	@Test
	void postProcessingKeepsOneLinkPerPairAndOrders() throws Exception {
		// Each pruning variant runs on a fresh PCMCI, because pruning changes the stored links.
		for (boolean byValue : new boolean[] { true, false }) {
			PCMCI pcmci = run(new PCMCIParameters());
			List<SignificantLink> before = new ArrayList<>(pcmci.getLinks());
			// key makes smaller better for both variants: the negated value for top-valued
			// pruning, the p-value for most-significant pruning. So the minimum key picks the link
			// that should survive.
			Function<SignificantLink, Double> key = byValue ? l -> -l.getValue() : SignificantLink::getPValue;
			List<SignificantLink> after = (byValue ? pcmci.retainTopValuedLinks() : pcmci.retainMostSignificantLinks())
					.getLinks();
			// One link stays per distinct parent-child pair whatever its lag; for example, X->Y at
			// lags 1 and 2 collapse to one.
			assertEquals(before.stream().map(l -> l.getParent() + l.getChild()).distinct().count(), after.size());
			for (SignificantLink link : after) {
				double best = before.stream().filter(l -> l.getParent().equals(link.getParent())
						&& l.getChild().equals(link.getChild())).mapToDouble(key::apply).min().getAsDouble();
				assertEquals(best, key.apply(link));
			}
		}

		// Sorting returns the same PCMCI, so the result can be chained.
		PCMCI pcmci = run(new PCMCIParameters()).sortLinksByMinPValue();
		List<SignificantLink> links = new ArrayList<>(pcmci.getLinks());
		// The list is already in ascending p-value order, so this sort only confirms it.
		links.sort(Comparator.comparingDouble(SignificantLink::getPValue));
		assertEquals(links, pcmci.getLinks());
		// The expected order is by descending absolute value.
		links.sort((l1, l2) -> Double.compare(Math.abs(l2.getValue()), Math.abs(l1.getValue())));
		assertEquals(links, pcmci.sortLinksByMaxValue().getLinks());

		// self links (X->X) are loops between variable names and go; the X->Y links stay
		List<SignificantLink> acyclic = pcmci.discardCyclicLinks().getLinks();
		// X->X is a cycle by name even across lags.
		assertTrue(acyclic.stream().noneMatch(l -> l.getParent().equals(l.getChild())), acyclic.toString());
		assertTrue(hasLink(acyclic, "X", "Y", 1) && hasLink(acyclic, "X", "Y", 2), acyclic.toString());
	}

	/** Variable X spans two data rows; only its second attribute drives Y. */
	@Test
	void multivariateLinkCarriesItsAttributes() throws Exception {
		double[][] rows = series(400, 9);
		Random random = new Random(4);
		// The extra noise row becomes X's first attribute.
		double[] noise = new double[400];
		for (int t = 0; t < 400; t++)
			noise[t] = random.nextGaussian();
		Map<Integer, String> x = new LinkedHashMap<>();
		// LinkedHashMap keeps the insertion order: row 3 "noise" first, then row 0 "level".
		x.put(3, "noise");
		x.put(0, "level");
		// Four data rows form three variables: X from rows 3 and 0, Y from row 1 and Z from row 2.
		DataFrame df = DataFrame.of(new double[][] { rows[0], rows[1], rows[2], noise }, false,
				new String[] { "X", "Y", "Z" }, List.of(x, Map.of(1, "y"), Map.of(2, "z")));

		PCMCI pcmci = new PCMCI(df, new MultiPartialCorrelation()).setRandomSeed(7L)
				.runPCMCI(new PCMCIParameters().setValueAbsThreshold(0.2));
		// orElseThrow fails the test if no X->Y link at lag 1 was found.
		SignificantLink link = pcmci.getChildGroupedLinks().get("Y").stream()
				.filter(l -> l.getParent().equals("X") && l.getLag() == 1).findFirst().orElseThrow();
		// The link names the attribute whose row drives Y (row 0), not the noise row.
		assertEquals("level", link.getParentAttribute());
		assertEquals("y", link.getChildAttribute());
		assertFalse(pcmci.getParentGroupedLinks().containsKey("Z"), pcmci.getLinks().toString());
	}

	@Test
	void rejectsBadParametersAndIncompatibleData() throws Exception {
		// An alpha of 2 is out of range and gives code 4004; a maxCombinations of 0 gives code
		// 4003.
		assertEquals(4004, assertThrows(ParameterException.class, () -> new PCMCIParameters().setAlpha(2)).getCode());
		assertEquals(4003,
				assertThrows(ParameterException.class, () -> new PCMCIParameters().setMaxCombinations(0)).getCode());
		DataFrame multi = DataFrame.of(series(50, 1), false, null, List.of(Map.of(0, "a"), Map.of(1, "b")));
		// PCMCI refuses the attribute-map frame at construction when it is given
		// PartialCorrelation.
		assertThrows(InputDataException.class, () -> new PCMCI(multi, new PartialCorrelation()));
	}
}
