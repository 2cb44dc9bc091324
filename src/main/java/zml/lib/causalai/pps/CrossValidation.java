/*
 * Splits sample positions into train and test index sets for k-fold cross-validation, either in
 * plain contiguous blocks (optionally shuffled first) or stratified so each class label is spread
 * across folds. Both generators build per-fold arrays, store them through the chained setters and
 * return this, so callers read the results with the getters. Until one generator has run, both
 * fields are null. The stratified path rewrites the caller's label array in place.
 */
package zml.lib.causalai.pps;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.math3.util.MathArrays;

import zml.lib.exception.ParameterException;

/**
 * Cross Validation
 * */
public class CrossValidation {
	/** Variables */
	private int[][] trainIndices = null;
	private int[][] testIndices = null;
	
	/** Methods */
	//>>>>>>>>>>>>>>>> kFold
	/**
	 * <p>method <strong>kFold</strong></p>
	 * <p>Generate K-Fold Cross Validation
	 * Indices.</p>
	 * 
	 * @usage .kFold(...).getTrainIndices() - gives train index of each cross-validation
	 * @usage .kFold(...).getTestIndices() - gives test index of each cross-validation 
	 * */
	protected CrossValidation kFold(int nSamples, int crossValidationFolds, boolean shuffle)
	        throws ParameterException {
		// Zero folds is not rejected here, so the caller must pass at least one fold.
		if( crossValidationFolds > nSamples ) throw new ParameterException(
                4018,
                "crossValidationFolds is greater than the sample size !"
        );
        int[] indexArray = IntStream.range(0, nSamples).toArray();
        // With shuffle on, each fold's test block is a random subset, and repeated calls give
        // different splits.
        if( shuffle ) MathArrays.shuffle(indexArray);
        // Example: 10 samples and 3 folds give a block size of 3. The test ranges are [0,3), [3,6)
        // and [6,10).
        int testPortionSize = nSamples / crossValidationFolds;
        int[][] trainIndices = new int[crossValidationFolds][];
        int[][] testIndices = new int[crossValidationFolds][];
        for( int eachFold = 0 ; eachFold < crossValidationFolds ; eachFold++ ) {
            int testPortionStart = eachFold * testPortionSize;
            int testPortionEnd = testPortionStart + testPortionSize;
            // The last fold absorbs the remainder of the integer division, so every position lands
            // in exactly one test set.
            if( eachFold == crossValidationFolds - 1) testPortionEnd = nSamples;
            trainIndices[eachFold] = new int[nSamples - (testPortionEnd - testPortionStart)];
            testIndices[eachFold] = new int[testPortionEnd - testPortionStart];
            int trainIndex = 0;
            int testIndex = 0;
            for( int eachIndex = 0 ; eachIndex < nSamples ; eachIndex++ ) {
                // Values are taken from indexArray rather than eachIndex, so the shuffled order
                // carries into both sets.
                if( eachIndex >= testPortionStart && eachIndex < testPortionEnd ) {
                    testIndices[eachFold][testIndex++] = indexArray[eachIndex];
                } else {
                    trainIndices[eachFold][trainIndex++] = indexArray[eachIndex];
                }
            }
        }
        return setTrainIndices(trainIndices).setTestIndices(testIndices);
	}
	
	//>>>>>>>>>>>>>>>> kFoldStratified
	/**
	 * <p>method <strong>kFoldStratified</strong></p>
	 * <p>Generate K-Fold Stratified Cross Validation
	 * Indices.</p>
	 * 
	 * @usage .kFoldStratified(...).getTrainIndices() - gives train index of each 
	 *	cross-validation
	 * @usage .kFoldStratified(...).getTestIndices() - gives test index of each
	 *	cross-validation 
	 * */
	protected CrossValidation kFoldStratified(int[] sample, int crossValidationFolds)
	        throws ParameterException {
		int nSamples = sample.length;
		if( crossValidationFolds > nSamples ) throw new ParameterException(
		        4018,
                "crossValidationFolds is greater than the sample size !"
        );
		// Sorted distinct labels give each class a dense position 0..nOfClasses-1, which later
		// steps use as an array index.
		int[] distinctOccurrences = Arrays.stream(sample).distinct().sorted().toArray();
		int nOfClasses = distinctOccurrences.length;
		int[] classOccurrences = new int[nOfClasses];
		int[] classTestPortionSize = new int[nOfClasses];
		int[][] classOccurrenceIndices = new int[nOfClasses][];
		// The untouched copy is needed because sample is overwritten while classes are still being
		// matched.
		int[] labels = sample.clone();
		for( int eachClass=0; eachClass < nOfClasses ; eachClass++ ) {
			// Rewrites the caller's sample array in place, replacing each label with its position
			// among the sorted distinct labels; later steps index arrays by these rewritten
			// values. Labels are matched in the original copy, so a rewritten position is never
			// taken for a later (negative or zero) label.
			if( eachClass != distinctOccurrences[eachClass] ) {
				for( int eachSample=0; eachSample<nSamples ; eachSample++ ) {
					if( labels[eachSample]==distinctOccurrences[eachClass] ) {
						sample[eachSample] = eachClass;
						classOccurrences[eachClass]++;
					}
				}
			} else {
				for( int eachSample=0; eachSample<nSamples ; eachSample++ ) {
					if( sample[eachSample] == eachClass) classOccurrences[eachClass]++;
				}
			}
			classOccurrenceIndices[eachClass] = new int[classOccurrences[eachClass]];
			// A class with fewer occurrences than folds gets size 0. For example, 2 occurrences
			// with 3 folds put both occurrences in the last fold's test set and in the training
			// sets of the other folds.
			classTestPortionSize[eachClass] = classOccurrences[eachClass] / crossValidationFolds;
		}
		int[] classIndexPointer = new int[nOfClasses];
		// This depends on sample already holding rewritten class positions. Each class list is
		// filled in ascending sample order.
		for( int eachSample = 0; eachSample < nSamples; eachSample++) {
			classOccurrenceIndices[sample[eachSample]][classIndexPointer[sample[eachSample]]++]
					= eachSample;
		}
		int[][] trainIndices = new int[crossValidationFolds][];
		int[][] testIndices = new int[crossValidationFolds][];
		for( int eachFold = 0 ; eachFold < crossValidationFolds ; eachFold++ ) {
			int trainIndex = 0;
			int testIndex = 0;
			// nSamples is an upper bound on the entries per fold, and the arrays are trimmed to
			// the actual counts after all classes are placed.
			trainIndices[eachFold] = new int[nSamples];
			testIndices[eachFold] = new int[nSamples];
			for( int eachClass = 0; eachClass < nOfClasses; eachClass++ ) {
				// Each class's test slice is a contiguous run of its occurrences in original
				// sample order, so assignment to folds does not depend on shuffling.
				int eachClassTestPortionStart = classTestPortionSize[eachClass] * eachFold;
				int eachClassTestPortionEnd = classTestPortionSize[eachClass] * (eachFold + 1);
				if( eachFold == crossValidationFolds - 1 ) {
					eachClassTestPortionEnd = classOccurrences[eachClass];
				}
				for( int eachOccurrence = 0; eachOccurrence < classOccurrences[eachClass];
						eachOccurrence++ ) {
					if( eachOccurrence >= eachClassTestPortionStart && eachOccurrence
                            < eachClassTestPortionEnd ) {
						testIndices[eachFold][testIndex++] = classOccurrenceIndices
                                [eachClass][eachOccurrence];
					} else {
						trainIndices[eachFold][trainIndex++] = classOccurrenceIndices
                                [eachClass][eachOccurrence];
					}
				}
			}
			// trim the unused tail of each fold before shuffling it
			trainIndices[eachFold] = Arrays.copyOf(trainIndices[eachFold], trainIndex);
			testIndices[eachFold] = Arrays.copyOf(testIndices[eachFold], testIndex);
			// Shuffling only reorders entries within a fold, so it never changes which samples are
			// test or train.
			MathArrays.shuffle(trainIndices[eachFold]);
			MathArrays.shuffle(testIndices[eachFold]);
		}
		return setTrainIndices(trainIndices).setTestIndices(testIndices);
	}
	
	/*
	 * Getters and Setters
	 * */
	/** getTrainIndices */
	public int[][] getTrainIndices() {
		// Returns the stored array itself, so changes made by the caller are visible to later
		// getter calls.
		return trainIndices;
	}
	
	/** setTrainIndices */
	protected CrossValidation setTrainIndices(int[][] trainIndices) {
		this.trainIndices = trainIndices;
		return this;
	}
	
	/** getTrainIndices(int crossValidationFold) */
	public int[] getTrainIndices(int crossValidationFold) {
		// Valid fold numbers are 0 to the fold count minus 1. Calling this before a generator runs
		// fails on the null field.
		return trainIndices[crossValidationFold];
	}
	
	/** getTestIndices */
	public int[][] getTestIndices() {
		return testIndices;
	}
	
	/** setTestIndices */
	protected CrossValidation setTestIndices(int[][] testIndices) {
		this.testIndices = testIndices;
		return this;
	}
	/** getTestIndices(int crossValidationFold) */
	public int[] getTestIndices(int crossValidationFold) {
		return testIndices[crossValidationFold];
	}
}
