package zml.lib.causalai.inference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ZMLException;
import zml.lib.regression.ols.OLSRegressionResult;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;

/**
 * Class that implements regression estimation for causal effect.
 */
public abstract class RegressionEstimator {

	private int maxLag;
	/**
	 * The estimate compares the mean prediction with every treatment set to 1.0 against every
	 * treatment set to 0.0, i.e. the effect of a change from 0 to 1.
	 */
	private static final double TREATMENT_VALUE = 1.0;
	private static final double CONTROL_VALUE = 0.0;
	
	/**
	 * Both stay null until fit. naiveCoefficients stays null unless fit is asked for it, and
	 * estimateEffect uses that to decide whether to report "naiveEstimate".
	 */
	private double[] coefficients = null;
	private double[] naiveCoefficients = null;
	private DataFrame data;
	private HashSet<Vertex> backDoorSet;
	private HashSet<Vertex> effectModifierSet;
	private HashSet<Vertex> treatmentSet;
	
	/**
	 * Constructor.
	 * @param data
	 * @param backDoorSet
	 * @param effectModifierSet
	 * @param maxLag
	 */
	protected RegressionEstimator (DataFrame data, 
			HashSet<Vertex> backDoorSet, 
			HashSet<Vertex> effectModifierSet, 
			int maxLag) {
		
		this.data = data;
		this.backDoorSet = backDoorSet;
		this.effectModifierSet = effectModifierSet;
		this.maxLag = maxLag;
	}

	/**
	 * Method to build model
	 * @param response
	 * @param features
	 * @return the OLSRegressionResult of the model
	 * @throws ZMLException
	 */
	protected abstract OLSRegressionResult buildModel (double[] response, double[][] features) throws ZMLException;
	
	/**
	 * Compute predictions for the given data using a coefficient vector
	 * @param coefficients
	 * @param indepVar
	 * @return Prediction on new data
	 * @throws ZMLException
	 */
	protected abstract double[] predict(double[] coefficients, double[][] indepVar) throws ZMLException ;

	/**
	 * Method to fit the data on treatment and outcome.
	 * @param treatmentSet
	 * @param outcomeSet
	 * @param calculateNaiveEstimate
	 * @throws ZMLException
	 */
	protected void fit(HashSet<Vertex> treatmentSet, HashSet<Vertex> outcomeSet, boolean calculateNaiveEstimate) throws ZMLException {
		// Kept because _do sizes its treatment matrix from it; fit must run before estimateEffect.
		this.treatmentSet = treatmentSet;
		double[] response = CausalEstimator.frameLaggedData(data, outcomeSet, false, maxLag)[0];
		double[][] laggedTreatmentData = CausalEstimator.frameLaggedData(data, treatmentSet, true, maxLag);
		// Feature layout: treatment columns, then back-door columns, then treatment × modifier
		// products. _do rebuilds the same layout so the coefficients line up.
		double[][] features = buildFeatures(laggedTreatmentData, false);
		// fit a model and get the output back
		OLSRegressionResult result = buildModel(response, features);
		this.coefficients = result.getCoefficients();

		if (calculateNaiveEstimate) {
			double[][] naiveFeatures = buildFeatures(laggedTreatmentData, true);
			// fit a model and for naive estimation
			OLSRegressionResult naiveResult = buildModel(response, naiveFeatures);
			this.naiveCoefficients = naiveResult.getCoefficients();

		}
	}
	
	/**
	 * Estimate causal effect.
	 * @return HashMap containing "estimate" (and "naiveEstimate" when the naive model was fitted)
	 */
	protected HashMap<String, Double> estimateEffect() throws ZMLException {
		HashMap<String, Double> estimateMap = new HashMap<>();
		double estimate = _do(TREATMENT_VALUE, false) - _do(CONTROL_VALUE, false);
		estimateMap.put("estimate", estimate);
		if (naiveCoefficients != null) {
			double naiveEstimate = _do(TREATMENT_VALUE, true) - _do(CONTROL_VALUE, true);
			estimateMap.put("naiveEstimate", naiveEstimate);
		}
		return estimateMap;
	}
	

	/**
	 * The _do() function asks the question: If we set the value of a given variable X to a specific
	 * value x, what would happen to some other variable Y?
	 * 
	 * @param value
	 * @param naiveEstimate
	 * @return The causal effect of Y (the average over the sample)
	 * @throws ZMLException
	 */
	protected double _do(double value, boolean naiveEstimate) throws ZMLException{

		// Row count must match the rows frameLaggedData returns for the back-door and modifier
		// sets; 100 samples with maxLag 2 give 98 rows.
		int treatmentSampleCount = data.sampleCount() - maxLag;
		int treatmentFeatureCount = treatmentSet.size();
		double[][] treatmentMatrix = new double[treatmentSampleCount][treatmentFeatureCount];

		// the matrix is zero-filled already, fill only when the value differs from the control value
		if (value != CONTROL_VALUE) {
			for (int eachRow = 0; eachRow < treatmentSampleCount; eachRow++) {
				Arrays.fill(treatmentMatrix[eachRow], value);
			}
		}

		// Only the treatment columns are set. Back-door and modifier columns keep their observed
		// values, so the mean averages over the observed covariates.
		double[][] newFeatures = buildFeatures(treatmentMatrix, naiveEstimate);
		double[] prediction = predict((naiveEstimate ? naiveCoefficients : coefficients), newFeatures);
		return MathUtils.mean(prediction) ; // expectation over the new distribution
	}
	
	/**
	 * Function that turns the treatment variable, effect modifiers variables and back door adjustment set
	 * into features. Does the cross multiplication and stacks the treatment and other features to give a
	 * final matrix with all features in place.
	 * 
	 * @param treatmentMatrix
	 * @param naiveEstimate (if you want naive set this variable to true)
	 * @return Matrix with the final set of features crossed and ready for regression.
	 * @throws ZMLException
	 */
	protected double[][] buildFeatures(double[][] treatmentMatrix, boolean naiveEstimate) throws ZMLException {
		double[][] finalData = MatrixUtils.copy(treatmentMatrix);
		if (!naiveEstimate) {
			// A null or empty set adds no columns. The naive model always uses the treatment
			// columns alone.
			if (backDoorSet != null && !backDoorSet.isEmpty()) {
				// get back door matrix and stack to final data
				finalData = MatrixUtils.horizontalConcatenation(finalData, 
						CausalEstimator.frameLaggedData(data, backDoorSet, true, maxLag));
			}
			if (effectModifierSet != null && !effectModifierSet.isEmpty()) {
				// now we cross multiply the treatment with each of the effect modifiers
				double[][] treatedEffectModifiers = crossMultiply(treatmentMatrix, 
						CausalEstimator.frameLaggedData(data, effectModifierSet, true, maxLag));
				// stack these matrixes to the final data
				finalData = MatrixUtils.horizontalConcatenation(finalData, treatedEffectModifiers);
			}
		}
		return finalData;
	}
	
	/**
	 * Cross multiply two matrices row by row (i.e. when we call
	 * crossMultiply(d_x, d_y) we want to get out a feature
	 * like x1y1, x1y2, x2y1, x2y2 ...
	 * 
	 * @param matrixA
	 * @param matrixB
	 */
	private static double[][] crossMultiply(double[][] matrixA, double[][] matrixB) {
		int n = matrixA.length;
		int p = matrixA[0].length;
		int q = matrixB[0].length;
		// Column index is a*q + b. A row [x1, x2] crossed with [y1, y2, y3] gives 6 columns: x1y1,
		// x1y2, x1y3, x2y1, x2y2, x2y3.
		double[][] resultantMatrix = new double[n][p * q];
		for (int i = 0; i < n; i++) {
			final double[] xi = matrixA[i];
			final double[] yi = matrixB[i];
			final double[] zi = resultantMatrix[i];
			int k = 0;
			for (int a = 0; a < p; a++) {
				final double xVal = xi[a];
				for (int b = 0; b < q; b++) {
					zi[k++] = xVal * yi[b];
				}
			}
		}
		return resultantMatrix;
	}
}
