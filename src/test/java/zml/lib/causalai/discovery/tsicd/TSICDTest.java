package zml.lib.causalai.discovery.tsicd;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zml.lib.causalai.conditionalindependence.CachedPartialCorrelation;
import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.discovery.TimeseriesCausalLink;
import zml.lib.causalai.graph.Edge;
import zml.lib.causalai.graph.PAG;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ZMLException;

class TSICDTest {

    @Test
    void condIndepKeepsCorrelationOnCacheHit() throws ZMLException {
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
        assertTrue(dep.getLeft());
        assertEquals(dep.getRight(), ci.condIndep(0, 1, Set.of()).getRight());
        assertFalse(ci.condIndep(0, 2, Set.of(1)).getLeft());
    }
}
