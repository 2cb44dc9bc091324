/*
 * Stand-in for the lasso library edu.uci.lasso, which no package registry serves: a small
 * replacement written from its one caller, Lasso4JRegression. It computes a real lasso path by
 * coordinate descent with warm starts on standardized features, with the intercept fitted
 * internally.
 */
package edu.uci.lasso;

import java.util.Arrays;

/**
 * Collects observations and targets, then fits a lasso path over decreasing penalties.
 */
public class LassoFitGenerator {

	private static final int LAMBDA_COUNT = 100;
	private static final double MIN_LAMBDA_RATIO = 1e-4;
	private static final double TOLERANCE = 1e-7;
	private static final int MAX_SWEEPS = 1000;

	private float[][] observations;
	private double[] targets;

	public void init(int features, int observations) {
		this.observations = new float[observations][features];
		this.targets = new double[observations];
	}

	public void setObservationValues(int observation, float[] values) {
		System.arraycopy(values, 0, observations[observation], 0, observations[observation].length);
	}

	public void setTarget(int observation, double target) {
		targets[observation] = target;
	}

	/**
	 * @param maxFeatures the path stops before a fit with more non-zero weights; -1 for no limit
	 * @return the fits of the path
	 */
	public LassoFit fit(int maxFeatures) {
		int n = targets.length;
		int p = observations[0].length;
		double targetMean = Arrays.stream(targets).average().orElse(0);
		double[] y = new double[n];
		double totalSquares = 0;
		for (int i = 0; i < n; i++) {
			y[i] = targets[i] - targetMean;
			totalSquares += y[i] * y[i];
		}
		// Standardized columns: mean 0 and mean square 1; a constant column keeps weight 0.
		double[][] x = new double[p][n];
		double[] scale = new double[p];
		for (int j = 0; j < p; j++) {
			double mean = 0;
			for (int i = 0; i < n; i++) {
				mean += observations[i][j];
			}
			mean /= n;
			double squares = 0;
			for (int i = 0; i < n; i++) {
				x[j][i] = observations[i][j] - mean;
				squares += x[j][i] * x[j][i];
			}
			scale[j] = Math.sqrt(squares / n);
			for (int i = 0; scale[j] > 0 && i < n; i++) {
				x[j][i] /= scale[j];
			}
		}
		double maxLambda = 0;
		for (int j = 0; j < p; j++) {
			maxLambda = Math.max(maxLambda, Math.abs(dot(x[j], y)) / n);
		}
		double[] beta = new double[p];
		double[] residual = y.clone();
		double[] lambdas = new double[LAMBDA_COUNT];
		double[] rsquared = new double[LAMBDA_COUNT];
		double[][] weights = new double[LAMBDA_COUNT][];
		int fits = 0;
		for (int step = 0; step < LAMBDA_COUNT; step++) {
			double lambda = maxLambda * Math.pow(MIN_LAMBDA_RATIO, step / (double) (LAMBDA_COUNT - 1));
			for (int sweep = 0; sweep < MAX_SWEEPS; sweep++) {
				double largestChange = 0;
				for (int j = 0; j < p; j++) {
					if (scale[j] == 0) {
						continue;
					}
					double rho = dot(x[j], residual) / n + beta[j];
					double updated = Math.signum(rho) * Math.max(Math.abs(rho) - lambda, 0);
					double change = updated - beta[j];
					if (change != 0) {
						for (int i = 0; i < n; i++) {
							residual[i] -= change * x[j][i];
						}
						beta[j] = updated;
						largestChange = Math.max(largestChange, Math.abs(change));
					}
				}
				if (largestChange < TOLERANCE) {
					break;
				}
			}
			long nonZero = Arrays.stream(beta).filter(weight -> weight != 0).count();
			if (maxFeatures >= 0 && nonZero > maxFeatures) {
				break;
			}
			lambdas[fits] = lambda;
			rsquared[fits] = totalSquares == 0 ? 0 : 1 - dot(residual, residual) / totalSquares;
			weights[fits] = new double[p];
			for (int j = 0; j < p; j++) {
				weights[fits][j] = scale[j] == 0 ? 0 : beta[j] / scale[j];
			}
			fits++;
		}
		return new LassoFit(Arrays.copyOf(lambdas, fits), Arrays.copyOf(rsquared, fits), Arrays.copyOf(weights, fits));
	}

	private static double dot(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += a[i] * b[i];
		}
		return sum;
	}
}
