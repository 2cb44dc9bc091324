/*
 * Supplies the linear-model steps that RegressionEstimator calls: buildModel fits an ordinary
 * least squares linear model of the response on the features, and predict applies the fitted
 * coefficients to each feature row, giving the values that _do averages.
 */
package zml.lib.causalai.inference;

import java.util.HashSet;
import java.util.LinkedHashSet;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.regression.ols.ComputePredictions;
import zml.lib.regression.ols.FitOLSRegression;
import zml.lib.regression.ols.ModelDesign;
import zml.lib.regression.ols.OLSRegressionResult;

/**
 * Class that implements model building and prediction using a linear regression model.
 */
public class LinearRegressionEstimator extends RegressionEstimator {

	/**
	 * Constructor
	 * @param data
	 * @param backDoorSet
	 * @param effectModifiers
	 * @param maxLag
	 */
	public LinearRegressionEstimator(DataFrame data, 
			HashSet<Vertex> backDoorSet, 
			HashSet<Vertex> effectModifiers, 
			int maxLag) {
		
		// The base class holds the data, adjustment sets and lag.
		super(data, backDoorSet, effectModifiers, maxLag);
	}

	@Override
	protected OLSRegressionResult buildModel(double[] response, double[][] features) throws ZMLException {
		// Each call builds its own fitter, so treatment and naive fits start separately.
		FitOLSRegression fitOLS = new FitOLSRegression()
				.setRegressionModels(new LinkedHashSet<>(ModelDesign.LINEAR_MODEL));
		return fitOLS.fit(response, features);
	}

	@Override
	protected double[] predict(double[] coefficients, double[][] indepVar) throws InputDataException {
		// get the predictions back from the coefficients
		double[] predictions = new double[indepVar.length];
		// One prediction per row, so the output matches indepVar's row count; an empty matrix
		// yields an empty array.
		for (int eachSample = 0; eachSample < indepVar.length; eachSample++) {
			predictions[eachSample] = ComputePredictions.estimateLinear(coefficients, indepVar[eachSample], false);
		}
		return predictions;
	}

}
