/*
 * Base for conditional independence tests on lagged data. runTest asks the DataFrame for parent,
 * child and condition arrays and passes them to the subclass's dependence measure. It then turns
 * the measure's first value into a p-value using the chosen Significance mode. setDataFrame must
 * be called before runTest and first lets the subclass reject an incompatible frame. Setters
 * return this for chaining.
 */
package zml.lib.causalai.conditionalindependence;

import java.util.List;

import zml.lib.causalai.data.CutOff;
import zml.lib.causalai.data.DataFrame;
import zml.lib.exception.ZMLException;
import zml.lib.tuples.Quartet;

public abstract class ConditionalIndependenceTest {

    /**
     * Null until setDataFrame succeeds.
     */
    protected DataFrame dataFrame = null;
    /**
     * Passed to constructArrays on each call.
     */
    protected boolean standardize = true;

    protected ConditionalIndependenceTest() {

    }

    protected abstract void checkDataCompatibility(DataFrame data) throws ZMLException;

    /**
     * Index 0 of the result is the dependence value; indices 2 and 3 are positions into the parent
     * and child index rows that runTest reads.
     */
    protected abstract double[] getDependenceMeasure(double[][] parent, double[][] child, double[][] conditions)
            throws ZMLException;

    protected abstract double getAnalyticSignificance(double value, int nSamples, int parentDimension, int childDimension,
                                                      int conditionsDimension);

    protected abstract double[] getAnalyticsConfidence(double value, int degOfFreedom, double confidenceLevel);

    public abstract double getModelSelectionCriterion(int variableIndex, List<int[]> parents, int maxLag) throws ZMLException;

    /**
     * Null or any unhandled mode leaves the p-value at 0.0.
     */
    public double getSignificance(double value, int nSamples, int parentDimension, int childDimension,
                                  int conditionsDimension, Significance significance, double threshold) {
        double pVal = 0.0;
        if (significance == Significance.ANALYTIC) {
            pVal = getAnalyticSignificance(value, nSamples, parentDimension, childDimension, conditionsDimension);
        } else if (significance == Significance.FIXED_THRESHOLD) {
            pVal = getFixedSignificanceThreshold(value, threshold);
        }
        return pVal;
    }

    /**
     * Pseudo p-value: 1.0 when |value| is below |threshold|, else 0.0; value 0.05 with threshold
     * -0.1 gives 1.0.
     */
    private double getFixedSignificanceThreshold(double value, double threshold) {
        if (Math.abs(value) < Math.abs(threshold)) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    public double[] runTest(int[] parent, int[] child, List<int[]> conditions, int maxLag, CutOff cutoff,
                            Significance significance, double threshold) throws ZMLException {
        // When constructArrays returns null, runTest returns null.
        Quartet<double[][], double[][], double[][], int[][]> laggedArrays = dataFrame.constructArrays(parent, child,
                conditions, maxLag, cutoff, standardize);
        if (laggedArrays != null) {
            // Parent and child arrays are [dimension][sample], so the sample count is the length
            // of the first parent row.
            int nSamples = laggedArrays.getValue0()[0].length;
            int parentDim = laggedArrays.getValue0().length;
            int childDim = laggedArrays.getValue1().length;
            // The conditions array is [sample][dimension], so its row width is the conditioning
            // dimension count.
            int confoundersDim = laggedArrays.getValue2()[0].length;
            int[][] parentChildDimIndices = laggedArrays.getValue3();

            double[] values = getDependenceMeasure(laggedArrays.getValue0(),
                    laggedArrays.getValue1(), laggedArrays.getValue2());
            double pVal = getSignificance(values[0], nSamples, parentDim, childDim, confoundersDim, significance,
                    threshold);
            // Returns {dependence value, p-value, parent index, child index}, mapping the last two
            // through the index table.
            return new double[]{values[0], pVal, parentChildDimIndices[0][(int) values[2]],
                    parentChildDimIndices[1][(int) values[3]]};
        } else {
            return null;
        }
    }

    public ConditionalIndependenceTest setDataFrame(DataFrame dataFrame) throws ZMLException {
        checkDataCompatibility(dataFrame);
        this.dataFrame = dataFrame;
        return this;
    }

    public ConditionalIndependenceTest doStandardize(boolean standardize) {
        this.standardize = standardize;
        return this;
    }

    /**
     * No-op here; PartialCorrelation overrides it.
     */
    public ConditionalIndependenceTest seed(long randomSeed) {
        return this;
    }

    /**
     * Returns null here; subclasses return a copy on the same data frame.
     */
    public ConditionalIndependenceTest split() throws ZMLException {
        return null;
    }
}
