/*
 * Univariate partial-correlation test. The single parent and child series are each regressed on
 * the conditioning columns, and the Pearson correlation of the two residual series is the
 * dependence value. getAnalyticSignificance turns that value into a two-sided Student t p-value.
 * getAnalyticsConfidence gives a confidence interval, and getModelSelectionCriterion scores a
 * parent set with an AIC-style residual criterion. A SplittableRandom supplies jitter for singular
 * regressions; seed makes it reproducible and split hands a child stream to a copy.
 */
package zml.lib.causalai.conditionalindependence;

import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import zml.lib.causalai.data.CutOff;
import zml.lib.causalai.data.DataFrame;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.tuples.Quartet;

public class PartialCorrelation extends ConditionalIndependenceTest {

    /**
     * Used through addRandomError, including by subclasses.
     */
    protected SplittableRandom splittableRandom;

    public PartialCorrelation() {
        super();
        splittableRandom = new SplittableRandom();
    }

    protected PartialCorrelation(SplittableRandom splittableRandom) {
        this.splittableRandom = splittableRandom;
    }

    @Override
    protected void checkDataCompatibility(DataFrame data) throws ZMLException {
        if (data.isMultivariate()) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
                    "DataFrame should be in uni-variate setting for PartialCorrelation !");
        }
    }

    /**
     * Fits only with at least one feature and nFeatures + 2 < nSamples; otherwise returns target
     * itself.
     */
    private double[] getSingleResiduals(double[] target, double[][] features) throws ZMLException {
        int nSamples = target.length;
        int nFeatures = features[0].length;
        if (nFeatures > 0 && nFeatures + 2 < nSamples) {
            OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
            try {
                ols.newSampleData(target, features);
                ols.setNoIntercept(true);
                return ols.estimateResiduals();
            } catch (SingularMatrixException e) {
                ols.newSampleData(target, addRandomError(features, nSamples, nFeatures));
                ols.setNoIntercept(true);
                return ols.estimateResiduals();
            }
        } else {
            return target;
        }
    }

    /**
     * Returns a new [nRows][nColumns] array, adding uniform noise in [0, 1e-5) to each entry;
     * features needs at least that many rows and columns.
     */
    protected double[][] addRandomError(double[][] features, int nRows, int nColumns) {
        double[][] errorAddedFeatures = new double[nRows][nColumns];
        int eachColumn = 0;
        for (int eachRow = 0; eachRow < nRows; eachRow++) {
            for (eachColumn = 0; eachColumn < nColumns; eachColumn++) {
                errorAddedFeatures[eachRow][eachColumn] = features[eachRow][eachColumn]
                        + (splittableRandom.nextDouble() * 1e-5);
            }
        }
        return errorAddedFeatures;
    }

    @Override
    protected double[] getDependenceMeasure(double[][] parent, double[][] child, double[][] conditions)
            throws ZMLException {
        // Only index 0 is set; indices 2 and 3 stay 0, so runTest picks the first entry of each
        // index row.
        double[] values = new double[4];
        values[0] = new PearsonsCorrelation().correlation(getSingleResiduals(parent[0], conditions),
                getSingleResiduals(child[0], conditions));
        return values;
    }

    /**
     * Returns {r, p}; r of exactly ±1 leaves p at 0.0. Otherwise p = I_x(df/2, 1/2) with x =
     * df/(df + t²), the two-sided t p-value; r = 0.5 and df = 10 give t² ≈ 3.33 and x = 0.75.
     */
    protected double[] pearson(double[] parentResiduals, double[] childResiduals) {
        double[] result = new double[]{0.0, 0.0};
        result[0] = new PearsonsCorrelation().correlation(parentResiduals, childResiduals);

        // Get significance value
        int df = parentResiduals.length - 2;
        if (Math.abs(result[0]) != 1) {
            double tSquared = Math.pow(result[0], 2) * (df / ((1.0 - result[0]) * (1.0 + result[0])));
            // Caps rounding above 1 before the beta call.
            double x = Math.min(df / (df + tSquared), 1);
            result[1] = Beta.regularizedBeta(x, 0.5 * df, 0.5);
        }
        return result;
    }

    @Override
    protected double getAnalyticSignificance(double value, int nSamples, int parentDimension, int childDimension,
                                             int confoundersDimension) {
        // 50 samples with 1 parent, 1 child and 3 condition dimensions give 45; below 1 the result
        // is NaN.
        int degOfFreedom = nSamples - (parentDimension + childDimension + confoundersDimension);
        if (degOfFreedom < 1) {
            return Double.NaN;
        } else if (Math.abs(Math.abs(value) - 1.0) <= Double.MIN_VALUE) {
            return 0.0;
        } else {
            // t = r·sqrt(df/(1−r²)); r = 0.3 and df = 45 give t ≈ 2.11 and p ≈ 0.04.
            double val = value * Math.sqrt(degOfFreedom / (1.0 - value * value));
            TDistribution tDist = new TDistribution(degOfFreedom);
            return (1.0 - tDist.cumulativeProbability(Math.abs(val))) * 2;
        }
    }

    @Override
    protected double[] getAnalyticsConfidence(double value, int degOfFreedom, double confidenceLevel) {
        // Upper tail point: a confidence level of 0.95 gives 0.975.
        double confidenceInt = 1. - (1. - confidenceLevel) / 2.;
        double val = value * Math.sqrt(degOfFreedom / (1. - value * value));
        TDistribution tDist = new TDistribution(degOfFreedom);
        double[] confidenceBounds = new double[]{0.0, 0.0};
        // The t quantiles are shifted by the observed t. Each bound maps back to correlation scale
        // by t/sqrt(df + t²), the inverse of the t transform.
        double lowerPPF = tDist.inverseCumulativeProbability(1 - confidenceInt) + val;
        confidenceBounds[0] = lowerPPF / Math.sqrt(degOfFreedom + lowerPPF * lowerPPF);
        double upperPPF = tDist.inverseCumulativeProbability(confidenceInt) + val;
        confidenceBounds[1] = upperPPF / Math.sqrt(degOfFreedom + upperPPF * upperPPF);
        return confidenceBounds;
    }

    @Override
    public double getModelSelectionCriterion(int variableIndex, List<int[]> parents, int maxLag)
            throws ZMLException {
        // The variable's own index pair is both parent and child, and parents become the
        // conditions.
        Quartet<double[][], double[][], double[][], int[][]> laggedArrays = dataFrame.constructArrays(
                new int[]{variableIndex, 0}, new int[]{variableIndex, 0}, parents, maxLag,
                CutOff.TWO_TAU_MAX, standardize);
        if (laggedArrays == null) {
            // Double.MAX_VALUE ranks above any finite computed score.
            return Double.MAX_VALUE;
        } else {
            int nSamples = laggedArrays.getValue0()[0].length;
            double[] residuals = getSingleResiduals(laggedArrays.getValue0()[0],
                    laggedArrays.getValue2());
            double residualSumOfSquares = Arrays.stream(residuals)
                    .map((final double residual) -> residual * residual)
                    .sum();
            // 2 × child dimensions + condition count − 1.
            int parameters = laggedArrays.getValue1().length * 2 + laggedArrays.getValue2()[0].length - 1;
            // n = 100, RSS = 50 and 3 parameters give about 397.2; an RSS of zero gives negative
            // infinity.
            double score = nSamples * Math.log(residualSumOfSquares) + (2 * parameters);
            return score;
        }
    }

    @Override
    public ConditionalIndependenceTest seed(long randomSeed) {
        // Replacing the stream makes later jitter and split copies reproducible from the seed.
        splittableRandom = new SplittableRandom(randomSeed);
        return this;
    }

    @Override
    public ConditionalIndependenceTest split() throws ZMLException {
        // The copy gets a stream split from this one, plus the same data frame and standardize
        // flag; setDataFrame checks compatibility again.
        return new PartialCorrelation(splittableRandom.split())
                .setDataFrame(dataFrame).doStandardize(standardize);
    }
}
