/*
 * Covers the ways these tests build a DataFrame: a CSV with a header and a leading timestamp
 * column, the rejection of a CSV with an empty cell, and a named samples-by-features array.
 */
package zml.lib.causalai.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zml.lib.exception.InputDataException;

class DataFrameTest {

	@TempDir
	Path folder;

	private File csv(String content) throws IOException {
		// Each test writes its own data.csv into a fresh temporary folder.
		return Files.writeString(folder.resolve("data.csv"), content).toFile();
	}

	@Test
	void loadsCsvWithHeaderAndTimestamps() throws Exception {
		DataFrame dataFrame = DataFrame.of(csv("time,a,b\n100,1.5,2\n200,2.5,4\n300,3.5,8\n"), null, true);

		// The timestamp column's header is not a variable name.
		assertArrayEquals(new String[] { "a", "b" }, dataFrame.getVariableNames());
		assertArrayEquals(new long[] { 100, 200, 300 }, dataFrame.getTimestamps());
		// Variable indices skip the timestamp column, so index 1 is b.
		assertArrayEquals(new double[] { 2, 4, 8 }, dataFrame.getVariable(1));
		assertEquals(3, dataFrame.sampleCount());
	}

	@Test
	void emptyValueInCsvIsRejected() throws Exception {
		File file = csv("time,a,b\n100,1.5,2\n200,,4\n");

		// The row at 200 has nothing between its commas, and the whole load fails.
		assertThrows(InputDataException.class, () -> DataFrame.of(file, null, true));
	}

	@Test
	void buildsFromSampleByFeatureArrays() throws Exception {
		// true marks the array as samples by features: 3 samples of x and y.
		DataFrame dataFrame = DataFrame.of(new double[][] { { 1, 10 }, { 2, 20 }, { 3, 30 } }, true,
				new String[] { "x", "y" });

		assertEquals(2, dataFrame.variableCount());
		assertArrayEquals(new double[] { 10, 20, 30 }, dataFrame.getVariable(dataFrame.getVariableIndex("y")));
		// getData(true) gives samples by variables, so row 2 is the third sample.
		assertArrayEquals(new double[] { 3, 30 }, dataFrame.getData(true)[2]);
	}
}
