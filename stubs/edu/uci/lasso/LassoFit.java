/*
 * Stand-in for the lasso library edu.uci.lasso, which no package registry serves: a small
 * replacement written from its one caller, Lasso4JRegression. It holds the fits of one lasso path.
 */
package edu.uci.lasso;

/**
 * The fits of a lasso path, one per lambda, from the largest lambda to the smallest.
 */
public class LassoFit {

	/** The penalty of each fit, decreasing. */
	public double[] lambdas;

	/** The share of the target's variance that each fit explains. */
	public double[] rsquared;

	private final double[][] weights;

	LassoFit(double[] lambdas, double[] rsquared, double[][] weights) {
		this.lambdas = lambdas;
		this.rsquared = rsquared;
		this.weights = weights;
	}

	/** @return the feature weights of the fit at the given index, on the original scale in column order */
	public double[] getWeights(int index) {
		return weights[index].clone();
	}
}
