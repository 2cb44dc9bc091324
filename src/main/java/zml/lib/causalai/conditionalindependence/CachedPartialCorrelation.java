/*
 * Tests whether two columns are independent given others by computing partial correlation from one
 * Pearson correlation matrix, then applying a Fisher z transform to get a two-sided normal
 * p-value. initializeCorrelationMatrix must run first: it builds the matrix and a result cache
 * sized to the column count. condIndep reads the cache, otherwise calls calcStatistic and stores
 * the result, then compares the p-value with threshold.
 */
package zml.lib.causalai.conditionalindependence;

import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

import zml.lib.exception.ZMLException;

public class CachedPartialCorrelation {

    private static final double FISHER_CONSTANT = 0.5;
    private static final NormalDistribution NORMAL_DIST = new NormalDistribution();
    /**
     * With the default 0.0, no p-value falls below it, so condIndep reports false until
     * setThreshold is called.
     */
    private double threshold = 0.0;
    private int numRecords, numVars;
    /**
     * Read when the cache is created and in cacheResult; setCache(false) after initialization
     * stops new stores, but existing entries are still read.
     */
    private boolean isCache = true;
    private CacheConditionalIndependence cacheCI;
    private RealMatrix correlationMatrix = null;

    public CachedPartialCorrelation() {
    }

    public void initializeCorrelationMatrix(double[][] data) {
        this.numRecords = data.length;
        this.numVars = data[0].length;
        // Capacity equals the column count, so many distinct queries evict older entries quickly.
        this.cacheCI = isCache ? new CacheConditionalIndependence(numVars) : null;
        PearsonsCorrelation correlation = new PearsonsCorrelation(data);
        this.correlationMatrix = correlation.getCorrelationMatrix();
    }

    public double[] calcStatistic(int x, int y, int[] zz) throws ZMLException {
        if (correlationMatrix == null) {
            throw new ZMLException(4037, "Correlation matrix is not initialized.");
        }

        double parCorrValue = calculatePartialCorrelation(x, y, zz);
        // Records minus the two tested variables minus the conditioning count; 100 records with 3
        // conditioning variables give 95.
        int degreesOfFreedom = numRecords - (zz.length + 2);
        if (degreesOfFreedom <= 1) {
            throw new ZMLException(4038, "Degrees of freedom must be > 1");
        }
        // Fisher z is atanh(r); r of exactly 1 or -1 makes z infinite and the p-value 0.
        double z = FISHER_CONSTANT * Math.log((1.0 + parCorrValue) / (1.0 - parCorrValue));
        // E.g. r = 0.2 and df = 95 give z ≈ 0.2027 and a statistic of about 1.97, so p ≈ 0.049.
        double valForCdf = Math.abs(Math.sqrt(degreesOfFreedom - 1) * z);
        double pValue = 2.0 * (1.0 - NORMAL_DIST.cumulativeProbability(valForCdf));
        return new double[]{pValue, parCorrValue};
    }

    /**
     * An empty set reads the stored correlation, one variable uses the first-order formula, and
     * more variables invert the correlation submatrix P of x, y and the set, giving
     * -P01/sqrt(P00·P11).
     */
    private double calculatePartialCorrelation(int x, int y, int[] zz) {
        if (zz.length == 0) {
            return correlationMatrix.getEntry(x, y);
        } else if (zz.length == 1) {
            int z = zz[0];
            double corrXZ = correlationMatrix.getEntry(x, z);
            double corrYZ = correlationMatrix.getEntry(y, z);
            double corrXY = correlationMatrix.getEntry(x, y);
            // Formula for partial correlation with 1 conditioning variable:
            return (corrXY - corrXZ * corrYZ) / Math.sqrt((1 - Math.pow(corrXZ, 2)) * (1 - Math.pow(corrYZ, 2)));
        } else {
            // Use matrix inversion for higher-order partial correlation
            int[] allVars = new int[zz.length + 2];
            allVars[0] = x;
            allVars[1] = y;
            System.arraycopy(zz, 0, allVars, 2, zz.length);

            // Rows and columns follow allVars, so indices 0 and 1 of the inverse belong to x and
            // y.
            RealMatrix subMatrix = correlationMatrix.getSubMatrix(allVars, allVars);
            // Throws SingularMatrixException if the submatrix is singular, e.g. when x or y also
            // appears in the set.
            RealMatrix invCorrMatrix = new LUDecomposition(subMatrix).getSolver().getInverse();
            double parCorr = -invCorrMatrix.getEntry(0, 1) / Math.sqrt(Math.abs(invCorrMatrix.getEntry(0, 0) * invCorrMatrix.getEntry(1, 1)));
            // A magnitude of 1 or more is reported as 0.0.
            return Math.abs(parCorr) >= 1 ? 0.0 : parCorr;
        }
    }

    /**
     * The first element is true when the p-value is below threshold; the second is the partial
     * correlation.
     */
    public Pair<Boolean, Double> condIndep(int x, int y, Set<Integer> zz) throws ZMLException {
        int[] zzArray = zz.stream().mapToInt(Integer::intValue).toArray();
        // The key comes from the set, not zzArray, so any iteration order of the same set hits the
        // same entry.
        double[] cachedStatistic = cacheCI != null ? cacheCI.getCacheResult(x, y, zz) : null;
        if (cachedStatistic == null) {
            double[] result = calcStatistic(x, y, zzArray);
            cacheResult(x, y, zz, result);
            return Pair.of(result[0] < threshold, result[1]); // pValue < alpha
        }
        // The p-value and the correlation are cached together.
        return Pair.of(cachedStatistic[0] < threshold, cachedStatistic[1]); // Use cached pValue
    }

    private void cacheResult(int x, int y, Set<Integer> zz, double[] statistic) throws ZMLException {
        // A p-value of exactly 0.0 is never stored and is recomputed on every call, as is every
        // result when caching was off at initializeCorrelationMatrix.
        if (isCache && cacheCI != null && statistic[0] != 0.0d) {
            cacheCI.setCacheResult(x, y, zz, statistic);
        }
    }

    public double getThreshold() {
        return threshold;
    }

    public CachedPartialCorrelation setThreshold(double threshold) {
        this.threshold = threshold;
        return this;
    }

    public boolean isCache() {
        return isCache;
    }

    public CachedPartialCorrelation setCache(boolean isCache) {
        this.isCache = isCache;
        return this;
    }
}
