/*
 * Finds min and max once, in the constructor. transform then maps any array with those fixed
 * bounds, so values outside the fitted range land outside [0, 1].
 */
package zml.lib.scaler.minmax;

/**
 * Scales values to [0, 1] with the minimum and maximum of the values it is fitted on.
 */
public class MinMaxScaler {

	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;

	public MinMaxScaler(double[] values) {
		for (double value : values) {
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
	}

	/** @return (x - min) / (max - min) of each value */
	public double[] transform(double[] values) {
		double[] scaled = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			// For example, when fitted on {2, 6}, the value 4 maps to (4 - 2) / 4 = 0.5 and 8 maps
			// to 1.5.
			scaled[i] = (values[i] - min) / (max - min);
		}
		return scaled;
	}
}
