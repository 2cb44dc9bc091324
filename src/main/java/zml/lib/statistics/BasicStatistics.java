/*
 * Computes the sample variance once, at construction, through MathUtils.basicStatistics and
 * answers only whether it is exactly zero. Null or empty input is refused up front.
 */
package zml.lib.statistics;

import zml.lib.exception.InputDataException;
import zml.lib.utils.common.MathUtils;

/**
 * Tells whether a sample has zero variance.
 */
public class BasicStatistics {

	private final double variance;

	public BasicStatistics(double[] values) throws InputDataException {
		if (values == null || values.length == 0) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"at least one value is needed for basic statistics !");
		}
		variance = MathUtils.basicStatistics(values)[1];
	}

	public boolean isZeroVariance() {
		// A single value gives true, because MathUtils returns a variance of 0 for fewer than two
		// values.
		return variance == 0;
	}
}
