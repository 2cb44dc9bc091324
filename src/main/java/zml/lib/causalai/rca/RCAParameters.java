/*
 * Holds the tuning values for a root-cause-analysis run, each field starting at a default and each
 * setter returning the same object so calls can be chained. The count and depth setters reject
 * values of 0 or below, and the three scale setters reject values outside 0 to 1. Each rejection
 * throws a ParameterException with its own code, from 4071 to 4079. The lag, significance,
 * threshold, error-factor and variance setters store whatever they are given.
 */
package zml.lib.causalai.rca;

import zml.lib.exception.ParameterException;

public class RCAParameters
{
    private boolean forceVariance = true;
    private double errorFactor = 0.00001;
    private int minLag = 1;
    private int maxLag = 1;
    private double significance = 0.05;
    private double threshold = 0.0;
    /**
     * Starts at Integer.MAX_VALUE, the largest value setMaxNeighbours can accept; maxDepth below
     * starts the same way.
     */
    private int maxNeighbours = Integer.MAX_VALUE;
    private int maxDepth = Integer.MAX_VALUE;
    private int weightedTraversalSteps = 30;
    private int maxPaths = 3;
    private int commonCauseCandidatePaths = 30;
    /**
     * The three scale defaults 0.2, 0.3 and 0.5 add up to 1.0, but each setter checks only its own
     * value against 0 to 1, so after changes the sum can differ from 1.
     */
    private double pathScoreScale = 0.2;
    private double pathCountAndCoverageScale = 0.3;
    private double depthScale = 0.5;
    private int maxCommonCauses = 5;

    public double getErrorFactor()
    {
        return errorFactor;
    }
    /**
     * Stored without any range check, unlike the count and scale setters further down.
     */
    public RCAParameters setErrorFactor(double errorFactor)
    {
        this.errorFactor = errorFactor;
        return this;
    }
    public boolean getForceVariance()
    {
        return forceVariance;
    }

    public RCAParameters setForceVariance(boolean forceVariance)
    {
        this.forceVariance = forceVariance;
        return this;
    }
    /** Returns minimum lag step.
     * @return minimum lag step
     */
    public int getMinLag()
    {
        return minLag;
    }
    /** Specifies minimum lag step.
     * @param minLag - minimum lag step
     * @return {@link RCAParameters} object
     */
    public RCAParameters setMinLag(int minLag)
    {
        // Taken as given, with no comparison against maxLag.
        this.minLag = minLag;
        return this;
    }
    /**
     * Returns maximum lag step.
     * @return lag step
     */
    public int getMaxLag()
    {
        return maxLag;
    }
    /**
     * Specifies maximum lag step.
     * @param maxLag - Lag step
     * @return {@link RCAParameters} object
     */
    public RCAParameters setMaxLag(int maxLag)
    {
        this.maxLag = maxLag;
        return this;
    }

    public double getThreshold()
    {
        return threshold;
    }

    public RCAParameters setThreshold(double threshold)
    {
        this.threshold = threshold;
        return this;
    }

    public double getSignificance()
    {
        return significance;
    }

    /**
     * Stored unchecked; nothing here keeps significance within 0 to 1 the way the scale setters
     * do.
     */
    public RCAParameters setSignificance(double significance)
    {
        this.significance = significance;
        return this;
    }

    public int getMaxNeighbours()
    {
        return maxNeighbours;
    }

    public RCAParameters setMaxNeighbours(int maxNeighbours) throws ParameterException
    {
        // Zero or any negative value is rejected with code 4071, so 1 is the smallest value
        // accepted.
        if (maxNeighbours <= 0)
            throw new ParameterException(4071, "maxNeighbours must be greater than 0 !");
        this.maxNeighbours = maxNeighbours;
        return this;
    }

    public int getMaxDepth()
    {
        return maxDepth;
    }

    public RCAParameters setMaxDepth(int maxDepth) throws ParameterException
    {
        if (maxDepth <= 0)
            throw new ParameterException(4072, "maxDepth must be greater than 0 !");
        this.maxDepth = maxDepth;
        return this;
    }

    /**
     * Reads the weightedTraversalSteps field, although both accessors use the singular name.
     */
    public int getWeightedTraversalStep()
    {
        return weightedTraversalSteps;
    }

    public RCAParameters setWeightedTraversalStep(int weightedTraversalStep) throws ParameterException
    {
        if (weightedTraversalStep <= 0)
            throw new ParameterException(4073, "weightedTraversalStep must be greater than 0 !");
        // Only a positive count reaches this assignment, so the default of 30 can be replaced only
        // by 1 or more.
        this.weightedTraversalSteps = weightedTraversalStep;
        return this;
    }

    public int getMaxPaths()
    {
        return maxPaths;
    }

    public RCAParameters setMaxPaths(int maxPaths) throws ParameterException
    {
        if (maxPaths <= 0)
            throw new ParameterException(4074, "maxPaths must be greater than 0 !");
        this.maxPaths = maxPaths;
        return this;
    }

    public int getCommonCauseCandidatePaths()
    {
        return commonCauseCandidatePaths;
    }

    public RCAParameters setCommonCauseCandidatePaths(int commonCauseCandidatePaths) throws ParameterException
    {
        if (commonCauseCandidatePaths <= 0)
            throw new ParameterException(4075, "commonCauseCandidatePaths must be greater than 0 !");
        this.commonCauseCandidatePaths = commonCauseCandidatePaths;
        return this;
    }

    public double getPathScoreScale()
    {
        return pathScoreScale;
    }

    public RCAParameters setPathScoreScale(double pathScoreScale) throws ParameterException
    {
        // Both bounds are inclusive: 0.0 and 1.0 are kept, while -0.1 or 1.01 throw code 4076. The
        // other two scale setters follow the same rule with codes 4077 and 4078.
        if (pathScoreScale < 0 || pathScoreScale > 1.0)
            throw new ParameterException(4076, "Condition 0 <= pathScoreScale <= 1 must hold !");
        this.pathScoreScale = pathScoreScale;
        return this;
    }

    public double getPathCountAndCoverageScale()
    {
        return pathCountAndCoverageScale;
    }

    public RCAParameters setPathCountAndCoverageScale(double pathCountAndCoverageScale) throws ParameterException
    {
        if (pathCountAndCoverageScale < 0 || pathCountAndCoverageScale > 1.0)
            throw new ParameterException(4077, "Condition 0 <= pathCountAndCoverageScale <= 1 must hold !");
        this.pathCountAndCoverageScale = pathCountAndCoverageScale;
        return this;
    }

    public double getDepthScale()
    {
        return depthScale;
    }

    public RCAParameters setDepthScale(double depthScale) throws ParameterException
    {
        if (depthScale < 0 || depthScale > 1.0)
            throw new ParameterException(4078, "Condition 0 <= depthScale <= 1 must hold !");
        this.depthScale = depthScale;
        return this;
    }

    public int getMaxCommonCauses()
    {
        return maxCommonCauses;
    }

    public RCAParameters setMaxCommonCauses(int maxCommonCauses) throws ParameterException
    {
        if (maxCommonCauses <= 0)
            throw new ParameterException(4079, "maxCommonCauses must be greater than 0 !");
        this.maxCommonCauses = maxCommonCauses;
        return this;
    }


    @Override
    public String toString()
    {
        // Lists every field in declaration order inside square brackets. The maxPaths value
        // appears under the label maxRCAPaths, so search logged output for that name.
        return "[" +
                "forceVariance=" + forceVariance +
                ", errorFactor=" + errorFactor +
                ", minLag=" + minLag +
                ", maxLag=" + maxLag +
                ", significance=" + significance +
                ", threshold=" + threshold +
                ", maxNeighbours=" + maxNeighbours +
                ", maxDepth=" + maxDepth +
                ", weightedTraversalSteps=" + weightedTraversalSteps +
                ", maxRCAPaths=" + maxPaths +
                ", commonCauseCandidatePaths=" + commonCauseCandidatePaths +
                ", pathScoreScale=" + pathScoreScale +
                ", pathCountAndCoverageScale=" + pathCountAndCoverageScale +
                ", depthScale=" + depthScale +
                ", maxCommonCauses=" + maxCommonCauses +
                ']';
    }
}
