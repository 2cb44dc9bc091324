/*
 * Everything goes through mean and the private covariance. basicStatistics is the covariance of an
 * array with itself, and standardize reuses those statistics.
 */
package zml.lib.utils.common;

/**
 * Basic statistics on double arrays. Variance and covariance use the sample denominator n - 1.
 */
public final class MathUtils {

	private MathUtils() {
	}

	/** Summed as offsets from the first value, so a constant array has exactly that mean. */
	public static double mean(double[] values) {
		double sum = 0;
		for (double value : values) {
			// For example, {3, 3, 3} sums offsets of 0 and returns exactly 3. An empty array
			// throws at values[0].
			sum += value - values[0];
		}
		return values[0] + sum / values.length;
	}

	/** @return {mean, variance, standard deviation} */
	public static double[] basicStatistics(double[] values) {
		double mean = mean(values);
		double variance = covariance(values, values, mean, mean);
		return new double[] { mean, variance, Math.sqrt(variance) };
	}

	/**
	 * Only x.length controls the loop, so y must be at least as long as x.
	 */
	public static double covariance(double[] x, double[] y) {
		return covariance(x, y, mean(x), mean(y));
	}

	private static double covariance(double[] x, double[] y, double meanX, double meanY) {
		// With fewer than two values the n - 1 denominator would be zero, so 0 is returned. A
		// one-element array therefore has variance 0.
		if (x.length < 2) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += (x[i] - meanX) * (y[i] - meanY);
		}
		// For example, with {1, 3} the mean is 2, the sum is 1 + 1 = 2, and dividing by 1 gives a
		// variance of 2.
		return sum / (x.length - 1);
	}

	/** @return (x - mean) / standard deviation of each value */
	public static double[] standardize(double[] values) {
		double[] statistics = basicStatistics(values);
		double[] standardized = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			standardized[i] = (values[i] - statistics[0]) / statistics[2];
		}
		return standardized;
	}
}
