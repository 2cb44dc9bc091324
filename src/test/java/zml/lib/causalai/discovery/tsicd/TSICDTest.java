/*
 * Runs TSICD time-series causal discovery on synthetic autoregressive data and checks the learned
 * PAG and its link list. It also checks CachedPartialCorrelation, hand-built PAG edits and single
 * OrientationRules directly. Each discovery test fills a samples-by-variables array from a fixed
 * Random seed, so every run sees the same numbers. It then calls run, which learns the graph
 * before returning. A vertex is named by variable and lag: the data give Y(t) from X(t-1), and the
 * test expects an edge from Vertex("X", 1) to Vertex("Y", 0), so lag 0 is the present.
 */
package zml.lib.causalai.discovery.tsicd;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import zml.lib.causalai.conditionalindependence.CachedPartialCorrelation;
import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.discovery.TimeseriesCausalLink;
import zml.lib.causalai.graph.Edge;
import zml.lib.causalai.graph.PAG;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ZMLException;

class TSICDTest {

    /** X(t) = 0.6 X(t-1) + e, Y(t) = 0.8 X(t-1) + e, Z(t) = e; rows are samples. */
    private static double[][] lagged(int n, long seed) {
        Random r = new Random(seed);
        double[][] d = new double[n][3];
        // Row 0 stays at zero as the start of the recursion, so t begins at 1 and each row reads
        // only the row before it.
        for (int t = 1; t < n; t++) {
            d[t][0] = 0.6 * d[t - 1][0] + r.nextGaussian();
            // Y reads X from the previous row and not its own past, so X at lag 1 into Y at lag 0
            // is the only cross link. Z is plain noise.
            d[t][1] = 0.8 * d[t - 1][0] + r.nextGaussian();
            d[t][2] = r.nextGaussian();
        }
        return d;
    }

    /**
     * Shared pipeline: a partial-correlation test with threshold 0.01 and its cache on, TSICD over
     * the named columns with the given lag window, then one learnCausalGraph call, so getGraph and
     * getLinks are filled on return. The true flag goes with arrays whose rows are samples.
     */
    private static TSICD run(double[][] data, String[] names, int lagWindow, int threads) throws ZMLException {
        CachedPartialCorrelation ci = new CachedPartialCorrelation().setThreshold(0.01).setCache(true);
        // A new independence test and TSICD are built on every call, so no cache carries over
        // between runs.
        TSICD t = new TSICD(DataFrame.of(data, true, names), lagWindow, 1, ci).setThreads(threads);
        t.learnCausalGraph();
        return t;
    }

    @Test
    void recoversLaggedLink() throws ZMLException {
        TSICD t = run(lagged(500, 7), new String[]{"X", "Y", "Z"}, 2, 0);
        PAG pag = t.getGraph();
        assertTrue(pag.hasDirectedEdge(new Vertex("X", 1), new Vertex("Y", 0)), pag.toString());
        // Z has no links, so every edge must have Z at both ends or at neither. The test compares
        // the two booleans: an edge between Z and X fails, while an edge between two lags of Z
        // would pass.
        for (Edge e : pag.edgeSet()) {
            assertEquals(e.getSourceVariableName().equals("Z"), e.getTargetVariableName().equals("Z"), e.toString());
        }
        List<TimeseriesCausalLink> links = t.getLinks();
        // The link list must hold X at parent lag 1 into Y at child lag 0 with a value above 0.5,
        // against a true coefficient of 0.8.
        assertTrue(links.stream().anyMatch(l -> l.getParent().equals("X") && l.getChild().equals("Y")
                && l.getParentLag() == 1 && l.getChildLag() == 0 && l.getValue() > 0.5), links.toString());
    }

    @Test
    void sameLinksWhateverTheThreads() throws ZMLException {
        // Six variables, lagged and contemporaneous links, three steps: many edge tasks per round.
        Random r = new Random(1);
        double[][] d = new double[600][6];
        // Rows start at 2 because b and e read two steps back.
        for (int t = 2; t < d.length; t++) {
            d[t][0] = 0.5 * d[t - 1][0] + r.nextGaussian();
            d[t][1] = 0.4 * d[t - 1][0] + 0.3 * d[t - 2][1] + r.nextGaussian();
            // Same-row terms read columns already filled in this row (b before c, c before e, a
            // before f), and that fill order is what makes these links contemporaneous.
            d[t][2] = 0.5 * d[t][1] + 0.3 * d[t - 1][3] + r.nextGaussian();
            d[t][3] = 0.4 * d[t - 1][2] + r.nextGaussian();
            d[t][4] = 0.6 * d[t][2] + 0.4 * d[t - 2][0] + r.nextGaussian();
            d[t][5] = 0.3 * d[t - 1][4] + 0.3 * d[t][0] + r.nextGaussian();
        }
        String[] names = {"a", "b", "c", "d", "e", "f"};
        // The single-thread result is the reference. The whole string of the link list is
        // compared, so any change in content or order fails.
        String single = run(d, names, 3, 1).getLinks().toString();
        for (int rep = 0; rep < 8; rep++) {
            // Even repetitions run with threads 0 and odd ones with 4, eight runs in all.
            assertEquals(single, run(d, names, 3, rep % 2 == 0 ? 0 : 4).getLinks().toString(), "run " + rep);
        }
    }

    @Test
    void possibleDSepTreeKeepsEachNeighbourOnItsOwnBranch() throws ZMLException {
        // A dense random graph of six variables over lags 0 to 3 (seed 40): the 24 node ids pass
        // 16, so a root's neighbour list and a hash set of it iterate in different orders.
        Random r = new Random(40);
        double[][] coef = new double[6][24];
        for (int i = 0; i < 6; i++) {
            for (int k = 0; k < 24; k++) {
                if ((k >= 6 || k % 6 < i) && r.nextDouble() < 0.15) {
                    coef[i][k] = (r.nextBoolean() ? 1 : -1) * (0.3 + 0.3 * r.nextDouble());
                }
            }
        }
        double[][] d = new double[600][6];
        // Rows start at 3, the largest lag, so t - k / 6 never falls below row 0.
        for (int t = 3; t < d.length; t++) {
            for (int i = 0; i < 6; i++) {
                d[t][i] = r.nextGaussian();
                for (int k = 0; k < 24; k++) d[t][i] += coef[i][k] * d[t - k / 6][k % 6];
                // Each value is clamped to [-50, 50], which bounds the series whatever the random
                // coefficients add up to.
                d[t][i] = Math.max(-50, Math.min(50, d[t][i]));
            }
        }
        // Neither v1(t-2) nor v5(t-2) drives v1; with branches paired to the wrong neighbours,
        // their separating sets were never tested.
        List<TimeseriesCausalLink> links = run(d, new String[]{"v0", "v1", "v2", "v3", "v4", "v5"}, 3, 1).getLinks();
        // coef[1][13] is v1's weight on v1 at lag 2 (13 / 6 = 2, 13 % 6 = 1), and coef[1][17] is
        // its weight on v5 at lag 2 (17 % 6 = 5). The assertion ties seed 40 to a draw where both
        // sum to 0.0, so a changed seed or draw order fails here before the link check.
        assertEquals(0.0, coef[1][13] + coef[1][17]);
        assertFalse(links.stream().anyMatch(l -> l.getChild().equals("v1") && l.getChildLag() == 0
                && l.getParentLag() == 2 && (l.getParent().equals("v1") || l.getParent().equals("v5"))), links.toString());
    }

    @Test
    void weakCommonCauseKeepsPastToPresent() throws ZMLException {
        // U(t) = 0.25 V(t-1) + e, W(t) = 0.25 V(t-1) + e: U(0) and W(0) test independent, so V(1)
        // looks like a collider; the fixed past-to-present direction must win.
        Random r = new Random(3);
        double[][] d = new double[500][3];
        for (int t = 1; t < d.length; t++) {
            d[t][0] = r.nextGaussian();
            d[t][1] = 0.25 * d[t - 1][0] + r.nextGaussian();
            d[t][2] = 0.25 * d[t - 1][0] + r.nextGaussian();
        }
        // The effect of V is only 0.25 per child, and the assertions still require V at lag 1 to
        // point into both U and W at lag 0.
        PAG pag = run(d, new String[]{"V", "U", "W"}, 2, 1).getGraph();
        assertTrue(pag.hasDirectedEdge(new Vertex("V", 1), new Vertex("U", 0)), pag.toString());
        assertTrue(pag.hasDirectedEdge(new Vertex("V", 1), new Vertex("W", 0)), pag.toString());
    }

    @Test
    void twoVariableSetSeparates() throws ZMLException {
        // X -> A -> Y and X -> B -> Y: only {A, B} separates X and Y.
        Random r = new Random(5);
        // Rows are drawn independently, so every true link lies within one row. Lag window 1 is
        // enough.
        double[][] d = new double[1000][4];
        for (double[] row : d) {
            row[0] = r.nextGaussian();
            row[1] = 0.8 * row[0] + r.nextGaussian();
            row[2] = 0.8 * row[0] + r.nextGaussian();
            row[3] = 0.7 * row[1] + 0.7 * row[2] + r.nextGaussian();
        }
        PAG pag = run(d, new String[]{"X", "A", "B", "Y"}, 1, 1).getGraph();
        assertFalse(pag.areNeighbors(new Vertex("X", 0), new Vertex("Y", 0)), pag.toString());
        assertTrue(pag.areNeighbors(new Vertex("A", 0), new Vertex("Y", 0)), pag.toString());
    }

    @Test
    void condIndepKeepsCorrelationOnCacheHit() throws ZMLException {
        // calcStatistic is called before initializeCorrelationMatrix, and the test expects
        // ZMLException.
        CachedPartialCorrelation ci = new CachedPartialCorrelation().setThreshold(0.01);
        assertThrows(ZMLException.class, () -> ci.calcStatistic(0, 1, new int[0]));
        // b = 0.4 a + e, c independent; the p-value of a, b is small but not 0.0, so it is cached.
        Random r = new Random(11);
        double[][] d = new double[200][3];
        for (double[] row : d) {
            row[0] = r.nextGaussian();
            row[1] = 0.4 * row[0] + r.nextGaussian();
            row[2] = r.nextGaussian();
        }
        ci.initializeCorrelationMatrix(d);
        var dep = ci.condIndep(0, 1, Set.of());
        // The test treats getLeft as true for a and b, which are linked by 0.4.
        assertTrue(dep.getLeft());
        // The second, identical query must give back the same right-hand value as the first.
        assertEquals(dep.getRight(), ci.condIndep(0, 1, Set.of()).getRight());
        // c is drawn apart from a and b, so given b the left value must be false.
        assertFalse(ci.condIndep(0, 2, Set.of(1)).getLeft());
    }

    @Test
    void orientDirectedAndUncoveredPathsUseBothDirections() throws ZMLException {
        Vertex a = new Vertex("a", 0), b = new Vertex("b", 0), c = new Vertex("c", 0);
        PAG pag = new PAG();
        pag.addVertices(List.of(a, b, c));
        pag.addUnorientedEdge(b, a);
        // The edge is added as b o-o a and then oriented with the arguments reversed, a to b. The
        // result must still be a -> b.
        pag.orientDirected(a, b);
        assertTrue(pag.hasDirectedEdge(a, b));
        // a -> b plus c -> a: a and c are adjacent, so a, b, c is covered.
        pag.addUnorientedEdge(b, c);
        pag.addDirectedEdge(c, a);
        // The only route a, b, c is covered, because c -> a joins its two ends. The result is
        // empty.
        assertTrue(pag.findAllUncoveredPaths(a, c, 3).isEmpty());
    }

    /**
     * Returns a PAG holding only the given vertices and no edges.
     */
    private static PAG pag(Vertex... vs) {
        PAG pag = new PAG();
        pag.addVertices(List.of(vs));
        return pag;
    }

    @Test
    void orientationRules() throws ZMLException {
        Vertex a = new Vertex("a", 0), b = new Vertex("b", 0), c = new Vertex("c", 0), d = new Vertex("d", 0);
        // R1: a -> b o-o c with c -> a: a and c are adjacent, so b o-o c stays.
        PAG g = pag(a, b, c);
        g.addDirectedEdge(a, b);
        g.addUnorientedEdge(b, c);
        g.addDirectedEdge(c, a);
        // applyRule1(b) must report no change and leave b o-o c as it was.
        assertFalse(new OrientationRules(g).applyRule1(b));
        assertTrue(g.hasUnorientedEdge(b, c));

        // R3: a -> b <- c, d o-o b; it needs a o-o d o-o c as well.
        g = pag(a, b, c, d);
        g.addDirectedEdge(a, b);
        g.addDirectedEdge(c, b);
        g.addUnorientedEdge(d, b);
        OrientationRules rules = new OrientationRules(g);
        // Rule 3 at b must refuse while d is not yet joined to a and c. After the two o-o edges
        // are added, it fires and turns d o-o b into d -> b.
        assertFalse(rules.applyRule3(b));
        g.addUnorientedEdge(a, d);
        g.addUnorientedEdge(c, d);
        assertTrue(rules.applyRule3(b));
        assertTrue(g.hasDirectedEdge(d, b));

        // R5: a lone a o-o b has no uncovered circle path through other vertices.
        g = pag(a, b);
        g.addUnorientedEdge(a, b);
        assertFalse(new OrientationRules(g).applyRule5(a, b));
        // The cycle a o-o c o-o d o-o b o-o a is such a path.
        g = pag(a, b, c, d);
        g.addUnorientedEdge(a, b);
        g.addUnorientedEdge(a, c);
        g.addUnorientedEdge(c, d);
        g.addUnorientedEdge(d, b);
        // On the 4-cycle, rule 5 for a, b must report a change. The test then requires c and d to
        // be joined by an undirected (tail-tail) edge.
        assertTrue(new OrientationRules(g).applyRule5(a, b));
        assertTrue(g.hasUndirectedEdge(c, d));
    }
}
