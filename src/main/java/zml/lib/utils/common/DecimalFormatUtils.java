/*
 * Rounds through BigDecimal.valueOf, which uses the double's shortest decimal string, so rounding
 * follows the printed digits; for example, 2.34565 becomes 2.3457.
 */
package zml.lib.utils.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of values for comparison and display.
 */
public final class DecimalFormatUtils {

	private DecimalFormatUtils() {
	}

	/** @return the value rounded half up to four decimals; NaN and infinities are returned as they are */
	public static double fourDecimalFormat(double value) {
		// BigDecimal.valueOf throws NumberFormatException for NaN and infinities, so they are
		// returned before it is called.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
	}
}
