/*
 * Extends the partial-correlation test to parents and children that each have several dimensions.
 * Each dimension is regressed on the conditions and replaced by its residuals. Every parent-child
 * residual pair is then correlated, and the strongest correlation by magnitude is reported with
 * its position so runTest can map it to variable indices. The inherited analytic p-value is
 * multiplied by the number of pairs. Only multivariate data frames are accepted.
 */
package zml.lib.causalai.conditionalindependence;

import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import zml.lib.causalai.data.CutOff;
import zml.lib.causalai.data.DataFrame;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.tuples.Quartet;

public class MultiPartialCorrelation extends PartialCorrelation {

    public MultiPartialCorrelation() {
        super();
    }

    /**
     * Used by split so the copy draws jitter from a split-off random stream.
     */
    private MultiPartialCorrelation(SplittableRandom splittableRandom) {
        super(splittableRandom);
    }

    @Override
    protected void checkDataCompatibility(DataFrame data) throws ZMLException {
        if (!data.isMultivariate()) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
                    "DataFrame should be in multi-variate setting for MultiPartialCorrelation !");
        }
    }

    /**
     * target is [dimension][sample] and features are [sample][feature]. Regression runs only if
     * nFeatures > 0 and nFeatures + 2 < nSamples, so 3 features need at least 6 samples; otherwise
     * the target array itself is returned.
     */
    private double[][] getResiduals(double[][] target, double[][] features) throws ZMLException {
        int nSamples = target[0].length;
        int nFeatures = features[0].length;
        if (nFeatures > 0 && nFeatures + 2 < nSamples) {
            int nTargetAttributes = target.length;
            double[][] residuals = new double[nTargetAttributes][];
            OLSMultipleLinearRegression ols;
            for (int targetDimension = 0; targetDimension < nTargetAttributes; targetDimension++) {
                // A fresh regression per dimension, so no sample data carries over.
                ols = new OLSMultipleLinearRegression();
                try {
                    ols.newSampleData(target[targetDimension], features);
                    ols.setNoIntercept(true);
                    residuals[targetDimension] = ols.estimateResiduals();
                } catch (SingularMatrixException e) {
                    ols.newSampleData(target[targetDimension], addRandomError(features, nSamples, nFeatures));
                    ols.setNoIntercept(true);
                    residuals[targetDimension] = ols.estimateResiduals();
                }
            }
            return residuals;
        } else {
            return target;
        }
    }

    @Override
    protected double[] getDependenceMeasure(double[][] parent, double[][] child, double[][] conditions)
            throws ZMLException {
        double[][] parentResiduals = getResiduals(parent, conditions);
        double[][] childResiduals = getResiduals(child, conditions);
        // Starting at 0.0 means that if every correlation is 0 or NaN, the reported indices stay
        // 0.
        double maxCorrelation = 0.0;
        int correlatingParentIndex = 0;
        int correlatingChildIndex = 0;
        int parentDimension = parent.length;
        int childDimension = child.length;
        for (int parentIndex = 0; parentIndex < parentDimension; parentIndex++) {
            for (int childIndex = 0; childIndex < childDimension; childIndex++) {
                double correlation = new PearsonsCorrelation().correlation(parentResiduals[parentIndex],
                        childResiduals[childIndex]);

                // Compared by magnitude but kept signed: correlations 0.3 and -0.6 yield -0.6.
                if (Math.abs(correlation) > Math.abs(maxCorrelation)) {
                    maxCorrelation = correlation;
                    correlatingParentIndex = parentIndex;
                    correlatingChildIndex = childIndex;
                }
            }
        }
        // Index 1 stays 0.0 because runTest computes the p-value. The indices are stored as
        // doubles and cast back there.
        return new double[]{maxCorrelation, 0.0, correlatingParentIndex, correlatingChildIndex};
    }

    @Override
    protected double getAnalyticSignificance(double value, int nSamples, int parentDimension, int childDimension,
                                             int conditionsDimension) {
        // Bonferroni-style: p = 0.01 with 2 parent and 3 child dimensions gives 0.06; the product
        // can exceed 1.
        return super.getAnalyticSignificance(value, nSamples, parentDimension,
                childDimension, conditionsDimension) * parentDimension * childDimension;
    }

    @Override
    protected double[] getAnalyticsConfidence(double value, int degOfFreedom, double confidenceLevel) {
        // No confidence interval is given for the multivariate case.
        return null;
    }

    @Override
    public double getModelSelectionCriterion(int variableIndex, List<int[]> parents, int maxLag) throws ZMLException {
        // The variable's own index pair serves as both parent and child, and parents become the
        // conditions the residuals are taken against.
        Quartet<double[][], double[][], double[][], int[][]> laggedArrays = dataFrame.constructArrays(
                new int[]{variableIndex, 0}, new int[]{variableIndex, 0},
                parents, maxLag, CutOff.TWO_TAU_MAX, standardize);
        if (laggedArrays == null) {
            // Double.MAX_VALUE ranks above any finite computed score.
            return Double.MAX_VALUE;
        } else {
            int nSamples = laggedArrays.getValue0()[0].length;
            double[][] residuals = getResiduals(laggedArrays.getValue0(), laggedArrays.getValue2());
            double score = 0.0;
            for (double[] dimensionResiduals : residuals) {
                double residualSumOfSquares = Arrays.stream(dimensionResiduals)
                        .map((final double residual) -> residual * residual)
                        .sum();
                // 2 × child dimensions + condition count − 1; one child dimension and 4 conditions
                // give 5. This does not depend on the loop.
                int parameters = laggedArrays.getValue1().length * 2 + laggedArrays.getValue2()[0].length - 1;
                // Adds n·ln(RSS) + 2·parameters for each dimension; an RSS of zero gives negative
                // infinity.
                score += (nSamples * Math.log(residualSumOfSquares) + (2 * parameters));

            }
            // Averaged over residual rows: scores 120 and 80 give 100.
            return score / residuals.length;
        }
    }

    @Override
    public ConditionalIndependenceTest split() throws ZMLException {
        // The copy gets a split random stream, the same data frame (checked again by setDataFrame)
        // and the same standardize flag.
        return new MultiPartialCorrelation(splittableRandom.split())
                .setDataFrame(dataFrame).doStandardize(standardize);
    }
}
