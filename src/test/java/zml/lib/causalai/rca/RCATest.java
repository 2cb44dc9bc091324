/*
 * Tests the root-cause search of RCA on seeded synthetic lagged time series, reading back the
 * trails for each query, the common causes and the invalid features after each run. The first test
 * runs one RCA instance twice and expects the second run's results to replace the first run's
 * results. The second test plants a weak and a strong parent and expects only the strong one to
 * survive a one-path limit. The third test expects a too-short series to throw and a lag-0-only
 * setting to still yield trails.
 */
package zml.lib.causalai.rca;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.graph.GraphTrail;
import zml.lib.exception.InputDataException;

class RCATest {

    /** Columns A..E: A drives B and D, B drives C (all at lag 1), E is constant. */
    private static DataFrame chain(int n, long seed) throws Exception {
        final Random random = new Random(seed);
        final double[][] data = new double[n][5];

        for(int t = 0; t < n; t++) {
            // At t=0 prev is the current row itself, so B, C and D read the values written just
            // above in that same row instead of zeros.
            final double[] prev = data[Math.max(0, t-1)];

            data[t][0] = random.nextGaussian();
            data[t][1] = 0.8*prev[0] + 0.5*random.nextGaussian();
            data[t][2] = 0.8*prev[1] + 0.5*random.nextGaussian();
            data[t][3] = 0.8*prev[0] + 0.5*random.nextGaussian();
            // A constant column has zero variance, and only the run with setForceVariance(false)
            // expects it in getInvalidFeatures.
            data[t][4] = 2.0;
        }

        return DataFrame.of(data, true, new String[] {"A", "B", "C", "D", "E"});
    }

    @Test
    void findsRootAndCommonCausesAndReportsEachRunOnItsOwn() throws Exception {
        // The fixed seed keeps the trails, and so the assertions, repeatable from run to run.
        final RCA rca = new RCA(1).setRandomSeed(7L);

        rca.run(chain(400, 1), new RCAParameters().setForceVariance(false), new String[] {"C", "D"}, null, null);

        final List<GraphTrail<String, Double, Double>> trails = rca.getRCA().get("C");
        // The generated chain C ← B ← A must appear as a trail listing B then A.
        assertTrue(trails.stream().anyMatch(trail -> trail.getVertexList().equals(List.of("B", "A"))), trails.toString());

        // Trails must come out with non-increasing traversal payload, checked pair by pair, so
        // zero or one trail passes trivially.
        for(int i = 1; i < trails.size(); i++) {
            assertTrue(trails.get(i-1).getTraversalPayload() >= trails.get(i).getTraversalPayload());
        }

        // A feeds both B (and through it C) and D, so with the queries C and D it is the expected
        // shared cause.
        assertTrue(rca.getCommonCauses().containsKey("A"), String.valueOf(rca.getCommonCauses()));
        assertEquals(java.util.Set.of("E"), rca.getInvalidFeatures());

        // A second run with one query and no zero-variance feature dropped reports neither.
        rca.run(chain(400, 1), new RCAParameters(), new String[] {"C"}, null, null);

        // The first trail, the strongest, must end at the chain's root A.
        assertEquals("A", rca.getRCA().get("C").get(0).getLastVisitedVertex());
        assertTrue(rca.getCommonCauses() == null || rca.getCommonCauses().isEmpty(), String.valueOf(rca.getCommonCauses()));
        assertTrue(rca.getInvalidFeatures() == null || rca.getInvalidFeatures().isEmpty(), String.valueOf(rca.getInvalidFeatures()));
    }

    @Test
    void queryParentsAreExploredStrongestFirst() throws Exception {
        final Random random = new Random(3);
        final int n = 400;
        final double[][] data = new double[n][4];

        // Q has a weak parent S and a strong parent W (unsorted, the walk reaches S first); N is noise.
        for(int t = 0; t < n; t++) {
            final double[] prev = data[Math.max(0, t-1)];

            data[t][0] = random.nextGaussian();
            data[t][1] = random.nextGaussian();
            // Columns are S, W, Q, N in that order, and the weights 0.3 against 0.9 make W the
            // stronger lag-1 parent of Q.
            data[t][2] = 0.3*prev[0] + 0.9*prev[1] + 0.4*random.nextGaussian();
            data[t][3] = random.nextGaussian();
        }

        final RCA rca = new RCA(1).setRandomSeed(7L).run(DataFrame.of(data, true, new String[] {"S", "W", "Q", "N"}),
            new RCAParameters().setMaxPaths(1), new String[] {"Q"}, null, null);

        final List<GraphTrail<String, Double, Double>> trails = rca.getRCA().get("Q");
        // setMaxPaths(1) caps the list at one trail, so that trail must pass through W rather than
        // S.
        assertEquals(1, trails.size());
        assertEquals("W", trails.get(0).getVertex(1), trails.toString());
    }

    @Test
    void lagAndSampleSettings() throws Exception {
        // A 9-row series is expected to be rejected as too short.
        assertThrows(InputDataException.class, () -> new RCA().run(chain(9, 2), new RCAParameters(), new String[] {"C"}, null, null));

        // Contemporaneous links only.
        final RCA rca = new RCA().setRandomSeed(7L).run(chain(300, 2), new RCAParameters().setMinLag(0).setMaxLag(0),
            new String[] {"C"}, null, null);
        // All generated links are at lag 1, so with lags limited to 0 the test only requires a
        // trail list for C, not a particular path.
        assertNotNull(rca.getRCA().get("C"));
    }
}
