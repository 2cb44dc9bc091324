/*
 * Fits a lasso path to a feature matrix and target vector with the edu.uci.lasso generator, and
 * returns the weights of the fit with the highest r-squared. computeLasso checks the inputs with
 * checkCompatibility, initialises the shared fitGenerator field, copies each row in as floats,
 * fits, and picks the lambda index through findMaxRsq. The generator is an instance field, so each
 * call re-initialises the same object.
 */
package zml.lib.causalai.discovery.directlingam;

import edu.uci.lasso.LassoFit;
import edu.uci.lasso.LassoFitGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zml.lib.exception.InputDataException;

public class Lasso4JRegression {
	
	private static final Logger LOGGER = Logger.getLogger(Lasso4JRegression.class.getName());
	
	LassoFitGenerator fitGenerator = new LassoFitGenerator();
	
	/**
	 * Only a double[][] paired with a double[] of the same row count passes; "[[D" and "[D" are
	 * the JVM class names of those array types, and anything else raises INPUT_DATA_INCOMPATIBLE.
	 */
	private void checkCompatibility(Object features, Object labels) throws InputDataException{
		if(features.getClass().getName().equals("[[D")){
			if(labels.getClass().getName().equals("[D")){
				if(((double[][]) features).length != ((double[]) labels).length){
					throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "input dimensions are not compatible with each other !");
				}
			}else{
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "input types are not compatible with each other ! try changing type type of features to double[][]");
			}
		}else{
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "input types are not supported by lasso regression ! lasso regression takes in double[][] and double[] as input");
		}
	}
	
	/**
	 * Builds a one-entry map from the winning index to a map of its r-squared to its lambda;
	 * because the test is >=, a tie goes to the later index, e.g. {0.2, 0.5, 0.5} picks index 2.
	 */
	private Map<Integer, Map<Double, Double>> findMaxRsq(double[] data, double[] lambdas){
		Map<Integer, Map<Double, Double>> maxIdxMap = new HashMap<Integer, Map<Double, Double>>();
		// Double.MIN_VALUE is the smallest positive double, so if no r-squared is above zero,
		// index 0 is kept.
		double maxRsq = Double.MIN_VALUE;
		int maxRsqIdx = 0;
		for (int i = 0; i < data.length; i++) {
			if(data[i] >= maxRsq){
				maxRsqIdx = i;
				maxRsq = data[i];
			}
		}
		Map<Double, Double> maxLambdaMap = new HashMap<Double, Double>();
		maxLambdaMap.put(maxRsq, lambdas[maxRsqIdx]);
		maxIdxMap.put(maxRsqIdx, maxLambdaMap);
		return maxIdxMap;
	}
	
	/** computes lasso regression (elastic net regression with l2 penalty = 0) for the input data
	 * @param features
	 * @param dependentVariables
	 * @return
	 * @throws InputDataException 
	 * If the iputs data dimensions are incompatible 
	 */                             	
	public double[] computeLasso(double[][] features, double[] dependentVariables) throws InputDataException{
		checkCompatibility(features, dependentVariables);
		// The column count comes from the first row, so every row must have at least that many
		// values.
		int featuresCount = features[0].length;
		int numObservations = dependentVariables.length;
		
		// Initialize the fitGenerator.

		try {
			fitGenerator.init(featuresCount, numObservations);
		} catch (Exception e) {
			// A failed init is only logged, and the method carries on to populate and fit.
			LOGGER.log(Level.SEVERE, "Error while initializing fitGenerator !!", e);
		}

		// Populate the observations and targets.
		
		for (int i = 0; i < numObservations; i++) {
			double[] doubleFeatValues = features[i];
			float[] floatFeatValues = new float[featuresCount];
			for (int j = 0; j < featuresCount; j++) {
				// The generator takes float observations, so each value is narrowed to float here.
				floatFeatValues[j] = (float) doubleFeatValues[j];
			}
			
			fitGenerator.setObservationValues(i, floatFeatValues);
			fitGenerator.setTarget(i, dependentVariables[i]);
		}
		
		// Generate a fit.
		LassoFit fit = fitGenerator.fit(-1);
		
		// The result map holds one key, so taking its first key yields the best lambda index.
		Map<Integer, Map<Double, Double>> rSquareVal = findMaxRsq(fit.rsquared, fit.lambdas);
		// Get the weights for the fit with the largest r-squared value.
		int lambdaIdx = rSquareVal.keySet().stream().findFirst().get();
		

		double[] coefficients = fit.getWeights(lambdaIdx);
		
		
		return coefficients;
	}
	

}
