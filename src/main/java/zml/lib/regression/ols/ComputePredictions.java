/*
 * Evaluates a fitted linear model for one sample as intercept plus dot product, using the
 * coefficient layout that OLSRegressionResult returns.
 */
package zml.lib.regression.ols;

import zml.lib.exception.InputDataException;

/**
 * Predictions of fitted regression models.
 */
public final class ComputePredictions {

	private ComputePredictions() {
	}

	/**
	 * @param coefficients the intercept first unless noIntercept, then one per feature
	 * @param x            the features of one sample
	 * @return the predicted response of the sample
	 */
	public static double estimateLinear(double[] coefficients, double[] x, boolean noIntercept)
			throws InputDataException {
		// The offset skips the intercept slot. For example, coefficients {1, 2, 3} with x {4, 5}
		// give 1 + 2*4 + 3*5 = 24.
		int offset = noIntercept ? 0 : 1;
		// The sizes are checked before any indexing, so a mismatched model fails with
		// INPUT_DATA_INCOMPATIBLE rather than an index error.
		if (coefficients.length != x.length + offset) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
					"coefficients do not match the number of features !");
		}
		double prediction = noIntercept ? 0 : coefficients[0];
		for (int i = 0; i < x.length; i++) {
			prediction += coefficients[i + offset] * x[i];
		}
		return prediction;
	}
}
