/*
 * Checks PartialCorrelation on a simulated lagged series: the strength and p-value of a real link,
 * a conditional independence, the fixed-threshold mode, and which frame forms are refused. It also
 * checks that DataFrame.constructArrays, when rows differ in length, takes its statistics from the
 * end-aligned window it reads.
 */
package zml.lib.causalai.conditionalindependence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import zml.lib.causalai.data.CutOff;
import zml.lib.causalai.data.DataFrame;
import zml.lib.exception.InputDataException;
import zml.lib.tuples.Quartet;
import zml.lib.utils.common.MathUtils;

class PartialCorrelationTest {

	/** X(t) = 0.8 X(t-1) + e, Y(t) = 0.7 X(t-1) + e, Z independent; rows are variables. */
	static double[][] series(int n, long seed) {
		// A fixed seed makes the series, and so the asserted bounds, repeatable.
		Random random = new Random(seed);
		double[][] data = new double[3][n];
		// The loop starts at 1, so every variable is 0 at t = 0.
		for (int t = 1; t < n; t++) {
			data[0][t] = 0.8 * data[0][t - 1] + random.nextGaussian();
			data[1][t] = 0.7 * data[0][t - 1] + random.nextGaussian();
			data[2][t] = random.nextGaussian();
		}
		return data;
	}

	@Test
	void findsLaggedDependenceAndIndependence() throws Exception {
		// false marks the array as variables by samples, one row per variable.
		DataFrame df = DataFrame.of(series(500, 11), false, new String[] { "X", "Y", "Z" });
		ConditionalIndependenceTest test = new PartialCorrelation().setDataFrame(df);

		// Each int pair is {variable, lag}: X at lag 1 is tested against Y at lag 0 with no
		// conditions. The result holds the value first and the p-value second.
		double[] xy = test.runTest(new int[] { 0, 1 }, new int[] { 1, 0 }, new ArrayList<>(), 1, CutOff.TWO_TAU_MAX,
				Significance.ANALYTIC, 0);
		// In theory Var X = 1/(1 - 0.64) ≈ 2.78, Var Y ≈ 0.49*2.78 + 1 ≈ 2.36 and Cov ≈ 0.7*2.78 ≈
		// 1.94, giving a correlation of about 0.76, well above 0.6.
		assertTrue(xy[0] > 0.6, "X(t-1)-Y(t) value " + xy[0]);
		assertTrue(xy[1] < 1e-10, "X(t-1)-Y(t) p-value " + xy[1]);

		List<int[]> conditions = new ArrayList<>();
		conditions.add(new int[] { 0, 1 });
		// Z is pure noise, so conditioning on X at lag 1 leaves a Z-Y partial correlation near
		// zero that is not significant.
		double[] zy = test.runTest(new int[] { 2, 1 }, new int[] { 1, 0 }, conditions, 1, CutOff.TWO_TAU_MAX,
				Significance.ANALYTIC, 0);
		assertTrue(Math.abs(zy[0]) < 0.1 && zy[1] > 0.05, "Z-Y given X(t-1): " + zy[0] + ", " + zy[1]);

		// fixed threshold: 1.0 below the threshold, 0.0 at or above it
		assertEquals(0.0, test.runTest(new int[] { 0, 1 }, new int[] { 1, 0 }, new ArrayList<>(), 1,
				CutOff.TWO_TAU_MAX, Significance.FIXED_THRESHOLD, 0.3)[1]);
		// The X-Y value of about 0.76 is above 0.3, hence the 0.0 just above. Z-Y is near zero,
		// below 0.3, hence 1.0.
		assertEquals(1.0, test.runTest(new int[] { 2, 1 }, new int[] { 1, 0 }, new ArrayList<>(), 1,
				CutOff.TWO_TAU_MAX, Significance.FIXED_THRESHOLD, 0.3)[1]);

		// Passing attribute maps makes a multi-attribute frame even though each variable here has
		// a single row. PartialCorrelation refuses it, and MultiPartialCorrelation refuses the
		// plain frame.
		DataFrame multi = DataFrame.of(series(50, 1), false, null, List.of(Map.of(0, "a"), Map.of(1, "b")));
		assertThrows(InputDataException.class, () -> new PartialCorrelation().setDataFrame(multi));
		assertThrows(InputDataException.class, () -> new MultiPartialCorrelation().setDataFrame(df));
	}

	/**
	 * Rows of different lengths are aligned at their ends: the statistics used to standardize and to
	 * drop constant attributes must come from the same end-aligned window as the values.
	 */
	@Test
	void constructArraysTakesStatisticsFromTheEndAlignedWindow() throws Exception {
		Random random = new Random(5);
		// The parent rows hold 12 values and the child 10. Aligned at their ends, the child's
		// first value sits at parent index 2.
		double[] varying = new double[12], flatAtEnd = new double[12], child = new double[10];
		for (int i = 0; i < 12; i++) {
			// The two leading 100s lie outside the window, so they would shift the mean if the
			// whole row were used.
			varying[i] = i < 2 ? 100 : random.nextGaussian();
			// The values are 5, 15, then 3s. This is not constant over the whole row but constant
			// from index 2 on.
			flatAtEnd[i] = i < 2 ? 10 * i + 5 : 3;
		}
		for (int i = 0; i < 10; i++)
			child[i] = random.nextGaussian();
		Map<Integer, String> parentAttributes = new LinkedHashMap<>();
		parentAttributes.put(0, "varying");
		parentAttributes.put(1, "flat");
		// Variable P groups rows 0 and 1 as two attributes, and C is row 2.
		DataFrame df = DataFrame.of(new double[][] { varying, flatAtEnd, child }, false, new String[] { "P", "C" },
				List.of(parentAttributes, Map.of(2, "c")));

		// value0 holds the parent-side values per variable, and value3 the attribute indices kept
		// for each variable.
		Quartet<double[][], double[][], double[][], int[][]> arrays = df.constructArrays(new int[] { 0, 1 },
				new int[] { 1, 0 }, new ArrayList<>(), 1, CutOff.MAX_LAG_OR_TAU_MAX, true);

		// the flat attribute is constant in the window read (indices 2..10), so it is dropped
		assertArrayEquals(new int[] { 0 }, arrays.getValue3()[0]);
		// values 2..10 of the longer row, standardized by their own mean and deviation
		assertArrayEquals(MathUtils.standardize(Arrays.copyOfRange(varying, 2, 11)), arrays.getValue0()[0], 1e-12);
	}
}
