/*
 * Holds the fitted coefficients. Only classes in this package can construct it, and
 * getCoefficients hands out a clone so callers cannot change the stored array.
 */
package zml.lib.regression.ols;

/**
 * The coefficients of an ordinary least squares fit: the intercept first when one was fitted,
 * then one coefficient per feature column in column order.
 */
public class OLSRegressionResult {

	private final double[] coefficients;

	OLSRegressionResult(double[] coefficients) {
		this.coefficients = coefficients;
	}

	public double[] getCoefficients() {
		return coefficients.clone();
	}
}
