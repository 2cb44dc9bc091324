/*
 * Helpers on row-major double[][] matrices. Most of them build a new array and clone rows, so the
 * result shares no row with the input; setColumn is the exception and writes in place. transpose
 * takes the width from row 0, and the others assume every row is long enough.
 * validateRectangularMatrix is the check that the matrix is rectangular and not empty.
 */
package zml.lib.utils.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zml.lib.exception.InputDataException;

/**
 * Static helpers on double[][] matrices. Every method returns a new array unless it says that it
 * works in place.
 */
public final class MatrixUtils {

	private MatrixUtils() {
	}

	public static double[][] transpose(double[][] matrix) {
		int rows = matrix.length;
		// An empty matrix gives a 0 by 0 result instead of failing at matrix[0].
		int columns = rows == 0 ? 0 : matrix[0].length;
		// For example, a 2 by 3 input gives a 3 by 2 result.
		double[][] transposed = new double[columns][rows];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				transposed[j][i] = matrix[i][j];
			}
		}
		return transposed;
	}

	/** Deep copy: every row is copied. */
	public static double[][] copy(double[][] matrix) {
		double[][] copy = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			// Each row is cloned, so later writes to the copy leave the input untouched.
			copy[i] = matrix[i].clone();
		}
		return copy;
	}

	public static double[] getColumn(double[][] matrix, int column) {
		double[] values = new double[matrix.length];
		for (int i = 0; i < matrix.length; i++) {
			// The column index must exist in every row.
			values[i] = matrix[i][column];
		}
		return values;
	}

	/** Writes the values into the given column of the matrix, in place. */
	public static void setColumn(double[][] matrix, double[] values, int column) {
		for (int i = 0; i < matrix.length; i++) {
			// values needs at least matrix.length entries; any extra entries are ignored.
			matrix[i][column] = values[i];
		}
	}

	/** The given rows and columns, in the order they are given. */
	public static double[][] getSubMatrix(double[][] matrix, int[] rows, int[] columns) {
		double[][] subMatrix = new double[rows.length][columns.length];
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < columns.length; j++) {
				// Indices may repeat or be in any order; for example, rows {2, 2} gives row 2
				// twice.
				subMatrix[i][j] = matrix[rows[i]][columns[j]];
			}
		}
		return subMatrix;
	}

	/** Inserts the row before index at. */
	public static double[][] addRow(double[][] matrix, double[] row, int at) {
		double[][] result = new double[matrix.length + 1][];
		// source advances only when a row is taken from the input, which makes room for the new
		// row. For example, two rows with at = 1 give old 0, new, old 1. at may equal
		// matrix.length, which appends the row.
		for (int i = 0, source = 0; i < result.length; i++) {
			result[i] = i == at ? row.clone() : matrix[source++].clone();
		}
		return result;
	}

	/** Inserts the column before index at. */
	public static double[][] addColumn(double[][] matrix, double[] column, int at) {
		double[][] result = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			result[i] = new double[matrix[i].length + 1];
			// Copies the first at values, writes the new value, then shifts the rest one place
			// right. For example, {1, 2, 3} with at = 1 and value 9 becomes {1, 9, 2, 3}.
			System.arraycopy(matrix[i], 0, result[i], 0, at);
			result[i][at] = column[i];
			System.arraycopy(matrix[i], at, result[i], at + 1, matrix[i].length - at);
		}
		return result;
	}

	/** The columns of left followed by the columns of right, row by row. */
	public static double[][] horizontalConcatenation(double[][] left, double[][] right) {
		double[][] result = new double[left.length][];
		for (int i = 0; i < left.length; i++) {
			// right needs at least as many rows as left. Rows may differ in length, because each
			// row is sized from its own pair.
			result[i] = new double[left[i].length + right[i].length];
			System.arraycopy(left[i], 0, result[i], 0, left[i].length);
			System.arraycopy(right[i], 0, result[i], left[i].length, right[i].length);
		}
		return result;
	}

	public static void validateRectangularMatrix(double[][] matrix) throws InputDataException {
		// Only row 0 is checked for being empty. Every other row is measured against its length.
		if (matrix == null || matrix.length == 0 || matrix[0] == null || matrix[0].length == 0) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"matrix cannot be null or empty !");
		}
		for (double[] row : matrix) {
			if (row == null || row.length != matrix[0].length) {
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
						"all rows of the matrix must have the same length !");
			}
		}
	}

	public static double[][] removeRows(List<Integer> rows, double[][] matrix) {
		// The list form converts the list to an int array and delegates.
		return removeRows(matrix, rows.stream().mapToInt(Integer::intValue).toArray());
	}

	public static double[][] removeRows(double[][] matrix, int[] rows) {
		// A set counts duplicates once; for example, removing {1, 1} from 3 rows leaves 2.
		Set<Integer> removed = new HashSet<>();
		for (int row : rows) {
			removed.add(row);
		}
		// Every index must be a row of the matrix, since each distinct index shrinks the result by
		// one.
		double[][] result = new double[matrix.length - removed.size()][];
		for (int i = 0, target = 0; i < matrix.length; i++) {
			if (!removed.contains(i)) {
				result[target++] = matrix[i].clone();
			}
		}
		return result;
	}
}
