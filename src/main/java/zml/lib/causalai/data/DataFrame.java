/*
 * Holds numeric series one row per series, with samples along each row, and turns them into
 * lagged, optionally standardized arrays for causal tests. The factory methods build a frame from
 * lists, matrices or a CSV file, and all of them go through one private constructor that fixes the
 * mode. Without attribute maps, each variable owns exactly its own data row (univariate). With
 * attribute maps, each variable groups several data rows as its attributes (multivariate).
 * constructArrays reaches data only through variableAttributes, so that mapping must stay in step
 * with data; the editing methods refuse multivariate frames, and removeVariables rebuilds the
 * mapping after dropping rows.
 */
package zml.lib.causalai.data;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.ArrayUtils;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.tuples.Quartet;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;

public class DataFrame {
	/**
	 * One timestamp per sample, or null; only the univariate constructor path stores it, the
	 * multivariate path always sets null.
	 */
	private final long[] timestamps;
	/**
	 * Rows are series and columns are samples; rows may differ in length, and constructArrays
	 * aligns them at their ends.
	 */
	private double[][] data;
	private String[] variableNames;
	/**
	 * For each variable, the data row indices of its attributes; in univariate mode the entry for
	 * variable v is {v}.
	 */
	private int[][] variableAttributes;
	/**
	 * Parallel to variableAttributes; univariate entries hold a single null name.
	 */
	private String[][] variableAttributeNames;
	/**
	 * Equals data.length in univariate mode, and the number of attribute maps in multivariate
	 * mode.
	 */
	private int nVariables;
	private final boolean isMultivariate;

	/**
	 * Each inner list becomes one data row, so the lists are given feature by feature; null names
	 * fall back to "0", "1", and so on.
	 */
	public static DataFrame of(List<? extends List<Double>> data, List<String> variableNames)
			throws InputDataException, ParameterException {
		return new DataFrame(
				data.stream().map(feature -> feature.stream().mapToDouble(Double::doubleValue).toArray())
						.toArray(double[][]::new),
				variableNames == null ? null : variableNames.stream().toArray(String[]::new), null, null);
	}

	/**
	 * Each map describes one variable: its keys are data row indices and its values are attribute
	 * names, so the frame becomes multivariate.
	 */
	public static DataFrame of(List<? extends List<Double>> data, List<String> variableNames,
			List<? extends Map<Integer, String>> variableAttributes) throws InputDataException, ParameterException {
		return new DataFrame(
				data.stream().map(feature -> feature.stream().mapToDouble(Double::doubleValue).toArray())
						.toArray(double[][]::new),
				variableNames == null ? null : variableNames.stream().toArray(String[]::new), variableAttributes, null);
	}

	/**
	 * isSampleByFeature means each input row is one sample; such input is transposed into the
	 * stored one-row-per-feature layout.
	 */
	public static DataFrame of(double[][] data, boolean isSampleByFeature, String[] variableNames)
			throws InputDataException, ParameterException {
		return new DataFrame(isSampleByFeature ? MatrixUtils.transpose(data) : data, variableNames, null, null);
	}

	public static DataFrame of(double[][] data, boolean isSampleByFeature, String[] variableNames,
			List<? extends Map<Integer, String>> variableAttributes) throws InputDataException, ParameterException {
		return new DataFrame(isSampleByFeature ? MatrixUtils.transpose(data) : data, variableNames, variableAttributes,
				null);
	}

	/**
	 * timestamps must have as many entries as the first stored row has samples, or the constructor
	 * throws.
	 */
	public static DataFrame of(long[] timestamps, double[][] data, boolean isSampleByFeature, String[] variableNames)
			throws InputDataException, ParameterException {
		return new DataFrame(isSampleByFeature ? MatrixUtils.transpose(data) : data, variableNames, null, timestamps);
	}

	/**
	 * Reads a comma-separated file; with containsTimestamps the first column is parsed as long
	 * timestamps and the remaining columns become variables.
	 */
	public static DataFrame of(File file, String[] variableNames, boolean containsTimestamps)
			throws IOException, InputDataException, ParameterException {
		CSVFormat.Builder csvFormatBuilder = CSVFormat.DEFAULT.builder();
		// Given names act as the header, so every record, including the first, is read as data.
		if (variableNames != null) {
			csvFormatBuilder.setHeader(variableNames).setSkipHeaderRecord(false);
		} else {
			// An empty header array makes the parser take names from the first record, which is
			// then skipped as data.
			csvFormatBuilder = csvFormatBuilder.setHeader(new String[0]).setSkipHeaderRecord(true);
		}
		CSVFormat csvFormat = csvFormatBuilder.get();
		List<CSVRecord> samples;
		List<String> headers;
		long[] timestamps = null;
		double[][] data;
		try (FileReader reader = new FileReader(file); CSVParser csvParser = csvFormat.parse(reader)) {
			samples = csvParser.getRecords();
			headers = csvParser.getHeaderNames();
			// Column offset of the first variable; when names are given together with timestamps,
			// the first given name labels the timestamp column and is dropped below.
			int offset = containsTimestamps ? 1 : 0;
			// A header with no variable columns, e.g. only a timestamp column, is rejected.
			if (headers.size() <= offset) {
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
						"File is empty !");
			}
			variableNames = headers.subList(offset, headers.size()).stream().toArray(String[]::new);
			int nSamples = samples.size(), nVariables = variableNames.length;
			data = new double[nVariables][nSamples];
			if (containsTimestamps)
				timestamps = new long[nSamples];

			for (int sampleIndex = 0, variableIndex; sampleIndex < nSamples; sampleIndex++) {
				CSVRecord sample = samples.get(sampleIndex);
				if (containsTimestamps) {
					String value = sample.get(0).trim();
					if (value.isEmpty()) {
						throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
								String.format("Timestamp at row %d is empty !", sampleIndex + 1));
					}

					try {
						timestamps[sampleIndex] = Long.parseLong(value);
					} catch (NumberFormatException numberFormatException) {
						throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
								String.format("Invalid timestamp '%s' at row %d !", value, sampleIndex + 1));
					}
				}

				// Short rows are rejected; columns beyond the header count are ignored.
				if (sample.size() - offset < nVariables)
					throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, String.format(
							"Row %d contains only %d values, but values for %d features are required !",
							sampleIndex + 1, sample.size() - offset, nVariables));

				// variableIndex advances only after a successful parse, so the error messages name
				// the failing variable; row numbers in messages count records from 1, excluding a
				// skipped header.
				variableIndex = 0;
				while (variableIndex < nVariables) {
					String value = sample.get(variableIndex + offset).trim();
					try {
						if (value.isEmpty()) {
							throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, String.format(
									"Value for variable '%s' at row %d is empty !", variableNames[variableIndex], sampleIndex + 1));
						}
						
						data[variableIndex][sampleIndex] = Double.parseDouble(value);
						variableIndex++;
					} catch (NumberFormatException numberFormatException) {
						throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, String.format(
								"Invalid value '%s' for variable '%s' at row %d !", value, variableNames[variableIndex], sampleIndex + 1));
					}
				}
			}
		} catch (IllegalArgumentException illegalArgumentException) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					illegalArgumentException.getMessage());
		}

		return new DataFrame(data, variableNames, null, timestamps);
	}

	/**
	 * A null variableAttributes selects univariate mode. Otherwise every map must be non-null and
	 * non-empty, timestamps are dropped, and names must match the map count.
	 */
	private DataFrame(double[][] data, String[] variableNames, List<? extends Map<Integer, String>> variableAttributes,
			long[] timestamps) throws InputDataException, ParameterException {
		this.data = data;

		if (variableAttributes == null) {
			if (variableNames == null)
				this.variableNames = IntStream.range(0, data.length).mapToObj(Integer::toString).toArray(String[]::new);
			else {
				if (variableNames.length != this.data.length) {
					throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
							"data and variableNames sizes do not match !");
				}

				this.variableNames = variableNames;
			}

			if (timestamps == null)
				this.timestamps = null;
			else {
				// Only the first row is compared, so timestamps must match that row's sample
				// count.
				if (this.data[0].length != timestamps.length) {
					throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
							"timestamps and data sizes do not match !");
				}

				this.timestamps = timestamps;
			}

			// univariate: every variable has a single attribute pointing to its own data row
			this.variableAttributes = new int[data.length][1];
			variableAttributeNames = new String[data.length][1];
			for (int eachVariable = 0; eachVariable < data.length; eachVariable++) {
				this.variableAttributes[eachVariable][0] = eachVariable;
				variableAttributeNames[eachVariable][0] = null;
			}

			isMultivariate = false;
			nVariables = this.data.length;
		} else {
			nVariables = variableAttributes.size();
			if (variableNames == null)
				this.variableNames = IntStream.range(0, nVariables).mapToObj(Integer::toString).toArray(String[]::new);
			else {
				if (variableNames.length != nVariables)
					throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
							"variableNames and variableAttributes sizes don't match !");
				this.variableNames = variableNames;
			}

			variableAttributeNames = new String[nVariables][];
			this.variableAttributes = new int[nVariables][];
			Map<Integer, String> eachVariableAttributes = null;
			String attributeName = null;
			int[] attributeIndices = null;
			String[] attributeNames = null;
			for (int eachVariable = 0, eachAttributePosition, nAttributes = 0; eachVariable < nVariables; eachVariable++) {
				eachVariableAttributes = variableAttributes.get(eachVariable);
				if (eachVariableAttributes == null || eachVariableAttributes.isEmpty()) {
					throw new ParameterException(4020,
							"variableAttributes must define attributes for every variable !");
				}

				nAttributes = eachVariableAttributes.size();
				attributeIndices = new int[nAttributes];
				attributeNames = new String[nAttributes];
				eachAttributePosition = 0;
				// Attribute order follows the map's key iteration order; constructArrays later
				// refers to attributes by these positions.
				for (Integer attributeIndex : eachVariableAttributes.keySet()) {
					attributeName = eachVariableAttributes.get(attributeIndex);
					if (attributeName == null)
						attributeName = attributeIndex.toString();

					attributeIndices[eachAttributePosition] = attributeIndex;
					attributeNames[eachAttributePosition] = attributeName;
					eachAttributePosition++;
				}

				this.variableAttributes[eachVariable] = attributeIndices;
				variableAttributeNames[eachVariable] = attributeNames;
			}

			isMultivariate = true;
			this.timestamps = null;
		}
	}

	/**
	 * Returns parent and child as attribute-by-time arrays, conditions as a time-by-attribute
	 * array, and the surviving attribute positions of parent and child. It returns null when the
	 * window is empty or parent or child loses every attribute. The caller's conditions list is
	 * edited in place.
	 */
	public Quartet<double[][], double[][], double[][], int[][]> constructArrays(int[] parent, int[] child,
			List<int[]> conditions, int maxLag, CutOff cutoff, boolean standardize)
			throws InputDataException, ParameterException {
		checkVariable(parent);
		checkVariable(child);
		checkVariables(conditions);

		// Duplicates are removed before overlaps, and conditions equal to parent or child are
		// removed, so each [index, lag] pair appears once.
		removeDuplicates(conditions);
		removeOverlaps(parent, conditions);
		removeOverlaps(child, conditions);

		ArrayList<int[]> variableLags = new ArrayList<>();
		variableLags.add(parent);
		variableLags.add(child);
		variableLags.addAll(conditions);

		// For example, tauMax 3 with lags 1, 5 and 2 gives 6 for TWO_TAU_MAX and 5 for the other
		// cutoffs.
		maxLag = maxLag(variableLags, maxLag, cutoff);
		// The shortest data row among all attributes of the involved variables sets the common
		// length, so every row can supply the window.
		int dataPoints = variableLags.stream()
				.mapToInt(
						variableLag -> Arrays.stream(variableAttributes[variableLag[0]]).map(dataIndex -> data[dataIndex].length).min().getAsInt())
				.min().getAsInt();
		// Usable samples after reserving maxLag at the start, e.g. 8 data points with maxLag 3
		// give 5.
		int timeLength = dataPoints - maxLag;
		if (timeLength <= 0) {
			return null;
		}

		ArrayList<double[][]> meanStdDev = new ArrayList<>();
		ArrayList<int[]> attributes = new ArrayList<>();
		double[] dataArray = new double[timeLength];

		int[] variableLag = null;

		int nVariables = variableLags.size(), variableIndex = 0, eachAttribute = 0;
		ArrayList<double[]> variableWiseMeanStdDev = new ArrayList<>();
		List<Integer> variableAttributesIndices = null;
		double[] basicStatistics = null;

		// drop attributes with zero variance; a condition left without attributes is dropped as a whole
		while (variableIndex < nVariables) {
			variableLag = variableLags.get(variableIndex);
			variableAttributesIndices = IntStream.range(0, variableAttributes[variableLag[0]].length).boxed()
					.collect(Collectors.toList());
			int nAttributes = variableAttributesIndices.size();
			eachAttribute = 0;
			while (eachAttribute < nAttributes) {
				// The statistics for each attribute cover the timeLength values standardized below:
				// rows are aligned at their ends, so the window starts at maxLag minus that
				// variable's lag plus the row's length beyond dataPoints.
				double[] attributeRow = data[variableAttributes[variableLag[0]][variableAttributesIndices.get(eachAttribute)]];
				System.arraycopy(attributeRow,
						(maxLag - variableLag[1]) + attributeRow.length - dataPoints, dataArray, 0, timeLength);
				basicStatistics = MathUtils.basicStatistics(dataArray);

				// Index 1 of the statistics is tested after rounding to four decimals; indices 0
				// and 2 are kept as the mean and standard deviation used for scaling.
				if (DecimalFormatUtils.fourDecimalFormat(basicStatistics[1]) == 0) {
					// Removing by position shifts the later attributes down, so eachAttribute
					// stays put; the list holds positions within variableAttributes, not data row
					// indices.
					variableAttributesIndices.remove(eachAttribute);
					nAttributes--;
				} else {
					variableWiseMeanStdDev.add(new double[] { basicStatistics[0], basicStatistics[2] });
					eachAttribute++;
				}
			}

			if (variableWiseMeanStdDev.isEmpty()) {
				// Positions 0 and 1 are parent and child; losing either one makes the whole test
				// impossible.
				if (variableIndex == 0 || variableIndex == 1)
					return null;

				// Removing the condition keeps meanStdDev and attributes aligned with
				// variableLags, because nothing was added for it.
				variableLags.remove(variableIndex);
				nVariables--;
			} else {
				meanStdDev.add(variableWiseMeanStdDev.stream().toArray(double[][]::new));
				attributes.add(variableAttributesIndices.stream().mapToInt(Integer::intValue).toArray());
				variableIndex++;
			}

			// The buffer is shared across variables, so it must be emptied before the next one.
			variableWiseMeanStdDev.clear();
		}

		// The fourth element lists the kept attribute positions of parent and child only.
		Quartet<double[][], double[][], double[][], int[][]> laggedArrays = new Quartet<>(null, null, null,
				new int[][] { attributes.get(0), attributes.get(1) });

		double[][] meanStdDevMatrix = null;
		double[][] laggedArray = null;
		int[] variableAttributesArray = null;

		// Parent and child are laid out with one row per attribute and timeLength columns.
		for (int eachAttribute1, originalIndex, newIndex, lengthDiff, nAttributes, variableIndex1 = 0; variableIndex1 < 2; variableIndex1++) {
			variableLag = variableLags.get(variableIndex1);
			variableAttributesArray = attributes.get(variableIndex1);
			nAttributes = variableAttributesArray.length;
			laggedArray = new double[nAttributes][timeLength];
			if (standardize) {
				meanStdDevMatrix = meanStdDev.get(variableIndex1);

				for (eachAttribute1 = 0; eachAttribute1 < nAttributes; eachAttribute1++) {
					dataArray = data[variableAttributes[variableLag[0]][variableAttributesArray[eachAttribute1]]];
					lengthDiff = dataArray.length - dataPoints;
					double mean = meanStdDevMatrix[eachAttribute1][0], standardDeviation = meanStdDevMatrix[eachAttribute1][1];

					// Worked window: row length 10, dataPoints 8, maxLag 3 and lag 1 give
					// lengthDiff 2 and indices 4 to 8, the same range used for the statistics,
					// ending lag samples before the row end.
					for (originalIndex = maxLag - variableLag[1] + lengthDiff, newIndex = 0; originalIndex < dataPoints
							- variableLag[1] + lengthDiff; originalIndex++, newIndex++) {
						laggedArray[eachAttribute1][newIndex] = (dataArray[originalIndex] - mean) / standardDeviation;
					}
				}
			} else {
				for (eachAttribute1 = 0; eachAttribute1 < nAttributes; eachAttribute1++) {
					dataArray = data[variableAttributes[variableLag[0]][variableAttributesArray[eachAttribute1]]];
					lengthDiff = dataArray.length - dataPoints;

					for (originalIndex = maxLag - variableLag[1] + lengthDiff, newIndex = 0; originalIndex < dataPoints
							- variableLag[1] + lengthDiff; originalIndex++, newIndex++) {
						laggedArray[eachAttribute1][newIndex] = dataArray[originalIndex];
					}
				}
			}

			if (variableIndex1 == 0)
				laggedArrays.setValue0(laggedArray);
			else
				laggedArrays.setValue1(laggedArray);
		}

		// conditions are laid out sample by feature
		if (nVariables - 2 == 0) {
			// With no conditions left, a single empty row is returned.
			laggedArray = new double[][] { new double[0] };
		} else {
			// One column per surviving attribute across all conditions; dimensionIndex keeps
			// counting across conditions.
			laggedArray = new double[timeLength][IntStream.range(2, nVariables)
					.map(variableIndex2 -> attributes.get(variableIndex2).length).sum()];

			// dimensionIndex is declared outside the per-condition loop, so condition columns are
			// packed one after another in the order of the conditions.
			for (int eachAttribute1, originalIndex, newIndex, dimensionIndex = 0, lengthDiff, nAttributes, variableIndex1 = 2; variableIndex1 < nVariables; variableIndex1++) {
				variableLag = variableLags.get(variableIndex1);
				meanStdDevMatrix = meanStdDev.get(variableIndex1);
				variableAttributesArray = attributes.get(variableIndex1);
				nAttributes = variableAttributesArray.length;

				if (standardize) {
					for (eachAttribute1 = 0; eachAttribute1 < nAttributes; eachAttribute1++, dimensionIndex++) {
						double mean = meanStdDevMatrix[eachAttribute1][0], standardDeviation = meanStdDevMatrix[eachAttribute1][1];
						dataArray = data[variableAttributes[variableLag[0]][variableAttributesArray[eachAttribute1]]];
						lengthDiff = dataArray.length - dataPoints;

						for (originalIndex = maxLag - variableLag[1] + lengthDiff, newIndex = 0; originalIndex < dataPoints
								- variableLag[1] + lengthDiff; originalIndex++, newIndex++) {
							laggedArray[newIndex][dimensionIndex] = (dataArray[originalIndex] - mean) / standardDeviation;
						}
					}
				} else {
					for (eachAttribute1 = 0; eachAttribute1 < nAttributes; eachAttribute1++, dimensionIndex++) {
						dataArray = data[variableAttributes[variableLag[0]][variableAttributesArray[eachAttribute1]]];
						lengthDiff = dataArray.length - dataPoints;

						for (originalIndex = maxLag - variableLag[1] + lengthDiff, newIndex = 0; originalIndex < dataPoints
								- variableLag[1] + lengthDiff; originalIndex++, newIndex++) {
							laggedArray[newIndex][dimensionIndex] = dataArray[originalIndex];
						}
					}
				}
			}
		}

		return laggedArrays.setValue2(laggedArray);
	}

	/**
	 * Keeps the first occurrence of each [index, lag] pair, keyed as the string "index,lag", and
	 * removes the later copies in place.
	 */
	private void removeDuplicates(List<int[]> variableLags) {
		int nVariableLags = variableLags.size();
		if (nVariableLags > 1) {
			HashSet<String> set = new HashSet<>();
			int eachVariableLag = 0;
			while (eachVariableLag < nVariableLags) {
				int[] variableLag = variableLags.get(eachVariableLag);
				if (set.add(variableLag[0] + "," + variableLag[1]))
					eachVariableLag++;
				else {
					variableLags.remove(eachVariableLag);
					nVariableLags--;
				}
			}
		}
	}

	/**
	 * Removes every condition whose index and lag both equal variableLag, adjusting the count so
	 * no entry is skipped after a removal.
	 */
	private void removeOverlaps(int[] variableLag, List<int[]> conditions) {
		int[] confounder = null;
		int eachConfounder = 0, nConfounders = conditions.size();

		while (eachConfounder < nConfounders) {
			confounder = conditions.get(eachConfounder);
			if (variableLag[0] == confounder[0] && variableLag[1] == confounder[1]) {
				conditions.remove(eachConfounder);
				nConfounders--;
			} else
				eachConfounder++;

		}
	}

	private void checkVariables(List<int[]> variableLags) throws ParameterException {
		for (int[] variableLag : variableLags) {
			checkVariable(variableLag);
		}
	}

	/**
	 * Requires exactly [index, lag], a lag of zero or more, and an index in [0, nVariables).
	 */
	private void checkVariable(int[] variableLag) throws ParameterException {
		if (variableLag.length != 2)
			throw new ParameterException(4021,
					"parents, children and conditions must be in [index, lag] format !");
		if (variableLag[1] < 0)
			throw new ParameterException(4022,
					"Lag cannot be negative !");
		if (variableLag[0] < 0 || variableLag[0] > nVariables - 1) {
			throw new ParameterException(4023, String
					.format("parents, children or conditions index must be in in range[0, %d)", variableNames.length));
		}
	}

	/**
	 * The MAX_LAG and default branches rely on variableLags being non-empty, which constructArrays
	 * ensures because parent and child are always present.
	 */
	private int maxLag(List<int[]> variableLags, int tauMax, CutOff cutoff) {
		if (cutoff == CutOff.TWO_TAU_MAX)
			return 2 * tauMax;
		else if (cutoff == CutOff.MAX_LAG)
			return variableLags.stream().mapToInt(attributeLag -> attributeLag[1]).max().getAsInt();
		return Math.max(tauMax, variableLags.stream().mapToInt(attributeLag -> attributeLag[1]).max().getAsInt());
	}

	/**
	 * Returns the stored row itself, so writes to it change the frame.
	 */
	public double[] getVariable(int variableIndex) throws ParameterException {
		checkIfUnivariate();
		checkVariableIndex(variableIndex);
		return data[variableIndex];
	}

	/**
	 * The given array is stored by reference, and its length is not compared with the other rows.
	 */
	public DataFrame setVariable(int variableIndex, double[] variable) throws ParameterException {
		checkIfUnivariate();
		checkVariableIndex(variableIndex);
		data[variableIndex] = variable;

		return this;
	}

	/**
	 * Changes the stored row in place, one sample at a time, boxing each value for the operator.
	 */
	public DataFrame updateVariable(int variableIndex, UnaryOperator<Double> updateOperator)
			throws ParameterException {
		checkIfUnivariate();
		checkVariableIndex(variableIndex);
		double[] variable = data[variableIndex];
		for (int sample = 0; sample < variable.length; sample++)
			variable[sample] = updateOperator.apply(variable[sample]);

		return this;
	}

	/**
	 * The predicate sees each whole row; only rows it accepts are changed in place.
	 */
	public DataFrame updateVariablesIf(Predicate<double[]> updatePredicate,
			UnaryOperator<Double> updateOperator) throws ParameterException {
		checkIfUnivariate();
		double[] variable = null;
		for (int variableIndex = 0, sample; variableIndex < nVariables; variableIndex++) {
			variable = data[variableIndex];
			if (updatePredicate.test(variable)) {
				for (sample = 0; sample < variable.length; sample++)
					variable[sample] = updateOperator.apply(variable[sample]);
			}
		}

		return this;
	}

	/**
	 * In univariate mode each attribute entry is {v} with a null name. Keeping the first
	 * nVariables entries therefore already matches the renumbered rows, e.g. removing row 1 of 3
	 * leaves {0} and {1}.
	 */
	public void removeVariables(Collection<Integer> variableIndices) throws InputDataException, ParameterException {
		checkIfUnivariate();
		if (variableIndices.size() > variableCount())
			throw new ParameterException(4025,
					"removable variable indices cannot be greater than variable count !");

		// Indices are sorted before removal; the names are removed with the same index array so
		// they stay paired with rows.
		int[] indicesArray = variableIndices.stream().sorted().mapToInt(Integer::intValue).toArray();
		data = MatrixUtils.removeRows(data, indicesArray);

		variableNames = ArrayUtils.removeAll(variableNames, indicesArray);
		nVariables = data.length;
		int[][] variableAttributes = new int[nVariables][];
		String[][] variableAttributeNames = new String[nVariables][];
		System.arraycopy(this.variableAttributes, 0, variableAttributes, 0, nVariables);
		System.arraycopy(this.variableAttributeNames, 0, variableAttributeNames, 0, nVariables);
		this.variableAttributes = variableAttributes;
		this.variableAttributeNames = variableAttributeNames;
	}

	public double[][] getSubData(String[] variableNames, boolean returnAsSampleByFeature) throws ZMLException {
		return getSubData(Arrays.asList(variableNames), returnAsSampleByFeature);
	}

	/**
	 * Names resolve to data rows through getVariableIndex; without transposing, the returned rows
	 * are the frame's own arrays.
	 */
	public double[][] getSubData(List<String> variableNames, boolean returnAsSampleByFeature) throws ZMLException {
		if (!containsVariables(variableNames))
			throw new ParameterException(4026,
					"DataFrame does not contain given variables !");

		int newSize = variableNames.size();
		double[][] data = new double[newSize][];
		for (int eachVariableIndex = 0; eachVariableIndex < newSize; eachVariableIndex++)
			data[eachVariableIndex] = this.data[getVariableIndex(variableNames.get(eachVariableIndex))];

		if (returnAsSampleByFeature)
			data = MatrixUtils.transpose(data);

		return data;
	}

	/**
	 * Linear scan that compares names with equals, so a null name returns false.
	 */
	public boolean containsVariable(String variableName) {
		for (int variableIndex = 0; variableIndex < nVariables; variableIndex++) {
			if (variableNames[variableIndex].equals(variableName))
				return true;
		}

		return false;
	}

	/**
	 * Every given name must be present; duplicates in the argument do not matter.
	 */
	public boolean containsVariables(Collection<String> variableNames) {
		return Arrays.asList(this.variableNames).containsAll(variableNames);
	}

	public double[][] getData() throws InputDataException {
		return MatrixUtils.copy(data);
	}

	/**
	 * true returns samples as rows, false keeps one row per feature.
	 */
	public double[][] getData(boolean asSampleByFeature) throws InputDataException {
		return asSampleByFeature ? MatrixUtils.transpose(data) : MatrixUtils.copy(data);
	}

	/**
	 * Returns the stored array, or null when no timestamps were given or the frame is
	 * multivariate.
	 */
	public long[] getTimestamps() {
		return timestamps;
	}

	public int variableCount() {
		return nVariables;
	}

	/**
	 * Only the first row is measured; other rows may be longer.
	 */
	public int sampleCount() {
		return sampleCount(0);
	}

	public int sampleCount(int variableIndex) {
		return data[variableIndex].length;
	}

	/**
	 * In univariate mode this equals variableCount, because every variable has exactly one
	 * attribute.
	 */
	public int attributesCount() {
		int count = 0;
		for (int variableIndex = 0; variableIndex < nVariables; variableIndex++)
			count += attributesCount(variableIndex);

		return count;
	}

	public int attributesCount(int variableIndex) {
		return variableAttributeNames[variableIndex].length;
	}

	public String[] getVariableNames() {
		return variableNames;
	}

	public String getVariableName(int variableIndex) {
		return variableNames[variableIndex];
	}

	public String[][] getVariableAttributeNames() {
		return variableAttributeNames;
	}

	public String[] getVariableAttributeNames(int variableIndex) {
		return variableAttributeNames[variableIndex];
	}

	public String getVariableAttributeName(int variableIndex, int attributeIndex) {
		return getVariableAttributeNames(variableIndex)[attributeIndex];
	}

	/**
	 * Returns the first match, or -1 when the name is absent.
	 */
	public int getVariableIndex(String variableName) {
		for (int variableIndex = 0; variableIndex < nVariables; variableIndex++) {
			if (variableNames[variableIndex].equals(variableName))
				return variableIndex;
		}

		return -1;
	}

	public boolean isMultivariate() {
		return isMultivariate;
	}

	/**
	 * Valid range is [0, nVariables - 1], matching the message.
	 */
	private void checkVariableIndex(int variableIndex) throws ParameterException {
		if (variableIndex < 0 || variableIndex >= nVariables)
			throw new ParameterException(4024,
					String.format("variableIndex must be in the range [0, %d]", nVariables - 1));
	}

	/**
	 * Editing methods call this first because they index data directly by variable, which only
	 * matches the attribute mapping in univariate mode.
	 */
	private void checkIfUnivariate() {
		if (isMultivariate)
			throw new UnsupportedOperationException("Operation not supported for Multivariate DataFrame !");
	}
}
