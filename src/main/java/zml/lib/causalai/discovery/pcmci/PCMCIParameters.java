package zml.lib.causalai.discovery.pcmci;

import zml.lib.exception.ParameterException;

/**
 * Class to configure the various parameters required for PCMCI algorithm to be run
 */
public class PCMCIParameters {

    /**
     * Integer : Minimum lag to search for causal links
     */
    private int minLag = 1;

    /**
     * Integer : Maximum lag to search for causal links
     */
    private int maxLag = 1;

    /**
     * double[] : PC algorithm significance(alpha) levels to be tested,
     * PCMCI will choose best fit alpha from this list
     */
    private double[] pcAlpha = new double[]{0.05, 0.1};

    /**
     * Maximum number of variables to test for conditional independence in PC algorithm.
     * -1 means no limit.
     */
    private int maxConditions = -1;

    /**
     * Maximum number of condition combinations to test.
     */
    private int maxCombinations = 1;

    /**
     * Significance level in MCI
     */
    private double alpha = 0.05;

    /**
     * Maximum number of variables to test for conditional independence (child of the link) in MCI stage.
     * -1 means no limit.
     */
    private int maxParentConditions = -1;

    /**
     * Maximum number of variables to test for conditional independence (parent of the link) in MCI stage.
     * -1 means no limit.
     */
    private int maxChildConditions = -1;

    /**
     * False: Standard PCMCI.
     * True: Calibration run of PCMCI to store p-values and test statistic(value) for false positives that are unified
     * for all links in MCI stage.
     */
    private boolean unifyMCIConditions = false;

    /**
     * Threshold on the absolute value of a causal link for discarding it
     */
    private double valueAbsThreshold = 0.7;

    /** Getter to the minimum lag to search for causal links
     * @return
     */
    public int getMinLag() {
        // Default minLag and maxLag are both 1.
        return minLag;
    }

    /**
     * Setter to the minimum lag to search for causal links
     * @param minLag
     * @return
     * @throws ParameterException
     */
    public PCMCIParameters setMinLag(int minLag) throws ParameterException {
        // Checks the new minLag against the current maxLag, so raising both needs setMaxLag first:
        // from the defaults, setMinLag(2) throws until maxLag is at least 2.
        if(!(minLag >= 0 && maxLag >= minLag))
            throw new ParameterException(4000, "Condition 0 <= minLag <= maxLag must hold !");
        // The check runs before assignment, so a rejected value leaves the field unchanged; every
        // setter here follows this order.
        this.minLag = minLag;
        return this;
    }

    /** Getter to the maximum lag to search for causal links
     * @return
     */
    public int getMaxLag() {
        return maxLag;
    }

    /**
     * Setter to the maximum lag to search for causal links
     * @param maxLag
     * @return
     * @throws ParameterException
     */
    public PCMCIParameters setMaxLag(int maxLag) throws ParameterException {
        // Checks the current minLag against the new maxLag, so lowering both needs setMinLag
        // first. Both lag setters share error code 4000.
        if(!(minLag >= 0 && maxLag >= minLag))
            throw new ParameterException(4000, "Condition 0 <= minLag <= maxLag must hold !");
        this.maxLag = maxLag;
        return this;
    }

    /**
     * Getter to the PC algorithm significance(alpha) levels to be tested,
     * PCMCI will choose best fit alpha from this list
     * @return
     */
    public double[] getPcAlpha() {
        // Returns the stored array itself; writes into it change this configuration directly.
        return pcAlpha;
    }

    /**
     * Setter to the PC algorithm significance(alpha) levels to be tested,
     * PCMCI will choose best fit alpha from this list
     * @param pcAlpha
     * @return
     * @throws ParameterException
     */
    public PCMCIParameters setPcAlpha(double[] pcAlpha) throws ParameterException {
        // Bounds are inclusive; an empty array passes, and a null array throws
        // NullPointerException.
        for(double eachPCAlpha : pcAlpha){
            if(eachPCAlpha < 0
                    || eachPCAlpha > 1)
                throw new ParameterException(4001, "Condition 0 <= pcAlpha <= 1 must hold !");
        }
        // The caller's array is kept, not copied.
        this.pcAlpha = pcAlpha;
        return this;
    }

    /**
     * Getter for the Maximum number of variables to test for conditional independence in PC algorithm.
     * @return
     */
    public int getMaxConditions() {
        return maxConditions;
    }

    /**
     * Setter for the Maximum number of variables to test for conditional independence in PC algorithm.
     * @param maxConditions
     * @return
     * @throws ParameterException
     */
    public PCMCIParameters setMaxConditions(int maxConditions) throws ParameterException {
        // Accepts -1, meaning no limit, or any positive count; 0 and values below -1 throw.
        if(maxConditions < -1 || maxConditions == 0)
            throw new ParameterException(4002, "maxConditions must be greater than 0 !");
        this.maxConditions = maxConditions;
        return this;
    }

    /**
     * Getter for maxCombinations parameter (look at description of private class variable for more info)
     * @return
     */
    public int getMaxCombinations() {
        return maxCombinations;
    }

    /**
     * Setter for maxCombinations parameter (look at description of private class variable for more info)
     * @param maxCombinations
     * @return
     * @throws ParameterException
     */
    public PCMCIParameters setMaxCombinations(int maxCombinations) throws ParameterException {
        // Unlike the condition limits, -1 is rejected here, so a positive limit always applies
        // even though Combinations.combinations treats -1 as unlimited.
        if(maxCombinations <= 0)
            throw new ParameterException(4003, "maxCombinations must be greater than 0 !");
        this.maxCombinations = maxCombinations;
        return this;
    }

    /**
     * Getter for significance level in MCI
     * @return
     */
    public double getAlpha() {
        return alpha;
    }

    /**
     * Setter for significance level in MCI
     * @param alpha
     * @return
     * @throws ParameterException
     */
    public PCMCIParameters setAlpha(double alpha) throws ParameterException {
        // Both ends are inclusive, so 0 and 1 are accepted.
        if(alpha < 0
                || alpha > 1)
            throw new ParameterException(4004, "Condition 0 <= alpha <= 1 must hold !");
        this.alpha = alpha;
        return this;
    }

    /**
     * Maximum number of variables to test for conditional independence (child of the link) in MCI stage.
     * @return
     */
    public int getMaxParentConditions() {
        return maxParentConditions;
    }

    /**
     * Setter for Maximum number of variables to test for conditional independence (child of the link) in MCI stage.
     * @param maxParentConditions
     * @return
     * @throws ParameterException
     */
    public PCMCIParameters setMaxParentConditions(int maxParentConditions) throws ParameterException {
        // Same rule as maxConditions: -1 for no limit or a positive count.
        if(maxParentConditions < -1 || maxParentConditions == 0)
            throw new ParameterException(4005, "maxParentConditions must be greater than 0 !");
        this.maxParentConditions = maxParentConditions;
        return this;
    }

    /**
     * Getter for maximum number of variables to test for conditional independence (parent of the link) in MCI stage.
     * @return
     */
    public int getMaxChildConditions() {
        return maxChildConditions;
    }

    /**
     * Setter for maximum number of variables to test for conditional independence (parent of the link) in MCI stage.
     * @param maxChildConditions
     * @return
     * @throws ParameterException
     */
    public PCMCIParameters setMaxChildConditions(int maxChildConditions) throws ParameterException {
        // Same rule as maxConditions: -1 for no limit or a positive count.
        if(maxChildConditions < -1 || maxChildConditions == 0)
            throw new ParameterException(4006, "maxChildConditions must be greater than 0 !");
        this.maxChildConditions = maxChildConditions;
        return this;
    }

    /**
     * Getter parameter that signifies that standard PCMCI is being run or
     * A calibration run of PCMCI to store p-values and test statistic(value) for false positives that are unified
     * for all links in MCI stage.
     * @return
     */
    public boolean isUnifyMCIConditions() {
        return unifyMCIConditions;
    }

    /**
     * Setter parameter that signifies that standard PCMCI is being run or
     * A calibration run of PCMCI to store p-values and test statistic(value) for false positives that are unified
     * for all links in MCI stage.
     * @param unifyMCIConditions
     * @return
     */
    public PCMCIParameters setUnifyMCIConditions(boolean unifyMCIConditions) {
        this.unifyMCIConditions = unifyMCIConditions;
        return this;
    }

    /**
     * Getter for threshold for the discarding the causal links
     * @return
     */
    public double getValueAbsThreshold() {
        return valueAbsThreshold;
    }

    /**
     * Setter for threshold for the discarding the causal links
     * @param valueAbsThreshold
     * @return
     * @throws ParameterException
     */
    public PCMCIParameters setValueAbsThreshold(double valueAbsThreshold) throws ParameterException {
        // 0 is accepted but 1 is not; the default 0.7 lies inside this range.
        if(valueAbsThreshold < 0
                || valueAbsThreshold >= 1)
            throw new ParameterException(4007, "Condition 0 <= valueAbsThreshold < 1 must hold !");
        this.valueAbsThreshold = valueAbsThreshold;
        return this;
    }
}
