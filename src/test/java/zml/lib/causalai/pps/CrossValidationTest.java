/*
 * Checks the fold index sets of CrossValidation. One test covers plain k-fold in contiguous
 * blocks; the other covers stratified k-fold, where each test fold keeps the class shares and test
 * plus train cover every sample exactly once.
 */
package zml.lib.causalai.pps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class CrossValidationTest {

	@Test
	void kFoldSplitsIntoContiguousBlocksWithRemainderInLastFold() throws Exception {
		// 10 samples in 3 folds give blocks of 3, 3 and 4, with the leftover sample in the last
		// fold. Fold 1's training set is everything except 3, 4 and 5.
		CrossValidation crossValidation = new CrossValidation().kFold(10, 3, false);

		assertArrayEquals(new int[] { 0, 1, 2 }, crossValidation.getTestIndices(0));
		assertArrayEquals(new int[] { 6, 7, 8, 9 }, crossValidation.getTestIndices(2));
		assertArrayEquals(new int[] { 0, 1, 2, 6, 7, 8, 9 }, crossValidation.getTrainIndices(1));
	}

	@Test
	void stratifiedKFoldKeepsClassSharesInEveryFold() throws Exception {
		// six samples of class 5 and three of class 7
		int[] labels = { 5, 7, 5, 5, 7, 5, 5, 7, 5 };
		// Class checks read this copy, so they hold even if kFoldStratified reorders the array it
		// is given.
		int[] original = labels.clone();
		CrossValidation crossValidation = new CrossValidation().kFoldStratified(labels, 3);

		for (int fold = 0; fold < 3; fold++) {
			int[] test = crossValidation.getTestIndices(fold);
			int[] train = crossValidation.getTrainIndices(fold);
			// 6 samples of class 5 and 3 of class 7 over 3 folds give 2 and 1 per test fold.
			assertEquals(2, Arrays.stream(test).filter(index -> original[index] == 5).count());
			assertEquals(1, Arrays.stream(test).filter(index -> original[index] == 7).count());
			int[] all = IntStream.concat(IntStream.of(test), IntStream.of(train)).sorted().toArray();
			assertArrayEquals(IntStream.range(0, 9).toArray(), all);
		}

		// Negative labels keep their own classes: three classes of two, two folds.
		int[] signed = { -1, 0, 1, -1, 0, 1 };
		crossValidation = new CrossValidation().kFoldStratified(signed.clone(), 2);
		for (int fold = 0; fold < 2; fold++) {
			int[] test = crossValidation.getTestIndices(fold);
			// Each of the two test folds must hold one sample of each label, -1, 0 and 1.
			assertArrayEquals(new int[] { -1, 0, 1 }, Arrays.stream(test).map(index -> signed[index]).sorted().toArray());
			int[] all = IntStream.concat(IntStream.of(test), IntStream.of(crossValidation.getTrainIndices(fold))).sorted().toArray();
			assertArrayEquals(IntStream.range(0, 6).toArray(), all);
		}
	}
}
