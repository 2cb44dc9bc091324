/*
 * Estimates causal effects from a data frame and a map of identified vertex sets. estimateEffect
 * gathers every vertex involved to find the largest lag. It then fills in default methods when
 * none are given and drops duplicates. Each method goes to a back-door, front-door or instrument
 * estimator, and the shared largest lag is passed to all of them. frameLaggedData builds the
 * shifted data matrix that lines every vertex up on the same time step.
 */
package zml.lib.causalai.inference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ZMLException;
import zml.lib.tuples.Pair;
import zml.lib.utils.common.MatrixUtils;

/** This class contains the helper methods for fitting resgression models that can be used for causal causal effect estimation
 *  
 *
 */
public class CausalEstimator {

	/**
	 * Runs each requested method whose identified set is non-empty; the back-door methods also run
	 * on an empty back-door set (no adjustment). A failing method stores its
	 * message in the second map and the other methods still run. Results and errors are keyed by
	 * method name.
	 */
	protected Pair<HashMap<String,HashMap<String,Double>>,HashMap<String,String>> estimateEffect(DataFrame data,HashSet<Vertex> treatmentVariable, HashSet<Vertex> outcomeVariable, HashMap<String,HashSet<Vertex>> identifiedEstimand,CausalEstimatorMethods[] methods) throws ZMLException {

		// Keys must match exactly as spelled; an absent key yields null, which each later check
		// tests before use.
		HashSet<Vertex> backDoorSet = identifiedEstimand.get("backDoor");
		HashSet<Vertex> frontDoorSet = identifiedEstimand.get("frontDoor");
		HashSet<Vertex> instrumentVariables = identifiedEstimand.get("instrument");
		HashSet<Vertex> effectModifiers = identifiedEstimand.get("effectModifier");

		HashSet<Vertex> nodes = new HashSet<Vertex>(treatmentVariable);
		nodes.addAll(outcomeVariable);
		
		if(backDoorSet!=null && !backDoorSet.isEmpty()) {
			nodes.addAll(backDoorSet);
		}
		if(frontDoorSet!=null && !frontDoorSet.isEmpty()) {
			nodes.addAll(frontDoorSet);
		}
		if(instrumentVariables!=null && !instrumentVariables.isEmpty()) {
			nodes.addAll(instrumentVariables);
		}
		if(effectModifiers!=null && !effectModifiers.isEmpty()) {
			nodes.addAll(effectModifiers);
		}
		// For front-door estimation the confounders of both stages also count toward the largest
		// lag.
		if(frontDoorSet!=null && !frontDoorSet.isEmpty()) {
			nodes.addAll(identifiedEstimand.get("firstStageConfounders"));
			nodes.addAll(identifiedEstimand.get("secondStageCondounders"));
		}
		
		// Every estimator drops this many leading rows, so all columns align on the same samples;
		// lags 0, 1 and 3 give 3.
		int maxLag = nodes.stream().mapToInt(i -> i.getLag()).max().getAsInt();

		// A null or empty array falls back to one method from each family.
		if(methods == null || methods.length == 0) {
			methods = new CausalEstimatorMethods[] {CausalEstimatorMethods.BACKDOOR_LINEAR_REGRESSION, CausalEstimatorMethods.FRONTDOOR_TWO_STAGE_REGRESSION, CausalEstimatorMethods.IV_INSTRUMENTAL_VARIABLE};
		}
		// distinct keeps the first occurrence of each method, so a repeated method runs once.
		methods = Arrays.stream(methods).distinct().toArray(CausalEstimatorMethods[]::new);
		
		HashMap<String,HashMap<String,Double>> estimation = new HashMap<String,HashMap<String,Double>>();
		HashMap<String,String> errorInEstimation = new HashMap<String,String>();
		for(CausalEstimatorMethods eachMethod : methods) {
			// All back-door methods use the same linear regression estimator, so each requested
			// one stores an equal result under its own name.
			if (CausalEstimatorMethods.BACKDOOR_METHODS.contains(eachMethod) && backDoorSet!=null) {
					try {
						RegressionEstimator regressionModel = new LinearRegressionEstimator(data,backDoorSet,effectModifiers,maxLag);
						regressionModel.fit(treatmentVariable,outcomeVariable,true);
						estimation.put(eachMethod.name(), regressionModel.estimateEffect());
					}catch(ZMLException e) {
						errorInEstimation.put(eachMethod.name(), e.getMessage());
					}
			}else if (CausalEstimatorMethods.FRONTDOOR_METHODS.contains(eachMethod) && frontDoorSet!=null && !frontDoorSet.isEmpty()) {
				try {
					TwoStageLinearRegressionEstimator frontdoorEstimation = new TwoStageLinearRegressionEstimator(data,frontDoorSet,identifiedEstimand.get("firstStageConfounders"),identifiedEstimand.get("secondStageCondounders"),instrumentVariables,effectModifiers,maxLag);
					frontdoorEstimation.fit(treatmentVariable, outcomeVariable);
					estimation.put(eachMethod.name(), frontdoorEstimation.estimateEffect());
				}catch(ZMLException e) {
					errorInEstimation.put(eachMethod.name(), e.getMessage());
				}
			}else if (CausalEstimatorMethods.IV_METHODS.contains(eachMethod) && instrumentVariables!=null && !instrumentVariables.isEmpty()) {
				try {
					// The instrument estimator takes treatment and outcome directly in
					// estimateEffect rather than through a separate fit step.
					InstrumentVariableEstimator ivEstimator = new InstrumentVariableEstimator(data,instrumentVariables,maxLag);
					estimation.put(eachMethod.name(), ivEstimator.estimateEffect(treatmentVariable,outcomeVariable));
				}catch(ZMLException e) {
					errorInEstimation.put(eachMethod.name(), e.getMessage());
				}
			}
		}
		
		return new Pair<HashMap<String,HashMap<String,Double>>,HashMap<String,String>>(estimation,errorInEstimation);
	}
	
	/**
	 * Returns one column per vertex where the row for time t holds that variable's value at t
	 * minus its lag, with the first maxOfLags times dropped; rows are samples when
	 * returnAsSampleByFeature is true, else features.
	 */
	protected static double[][] frameLaggedData(DataFrame data, HashSet<Vertex> vertexSet, boolean returnAsSampleByFeature, int maxOfLags) throws ZMLException{
		// When there is only one element
		if(vertexSet.size()==1) {
			Vertex vertex = vertexSet.iterator().next();
			String variableName = vertex.getVariableName();
			int lag = vertex.getLag();
			double[] laggedArray = data.getVariable(data.getVariableIndex(variableName));
			// With length 10, maxOfLags 3 and lag 1, this keeps indices 2 to 8, giving 7 values,
			// the same count as the multi-vertex path.
			laggedArray = Arrays.copyOfRange(laggedArray, maxOfLags-lag, laggedArray.length-lag);
			return returnAsSampleByFeature?MatrixUtils.transpose(new double[][] {laggedArray}):(new double[][] {laggedArray});
		}
		
		// Populate variable and lag
		ArrayList<String> variableNames = new ArrayList<String>();
		// lags and variableNames are filled in the same order, and the loop below reads column
		// feature of getSubData's result with lags[feature].
		int[] lags = new int[vertexSet.size()];
		int index = 0;
		for(Vertex eachVertex : vertexSet) {
			lags[index] = eachVertex.getLag();
			variableNames.add(eachVertex.getVariableName());
			index++;
		}

		// The code below treats this matrix as sample by feature, indexing it [sample][feature].
		double[][] dataMatrix = data.getSubData(variableNames, true);
		
		// With no lags, the matrix from getSubData is returned without shifting, in the layout asked for.
		if(maxOfLags==0) {
			return returnAsSampleByFeature?dataMatrix:MatrixUtils.transpose(dataMatrix);
		}else {
			int population = dataMatrix.length; 
			int numFeatures = lags.length;
			// With 10 samples and maxOfLags 3, 7 rows remain.
			int records = population - maxOfLags;
			
			double[][] laggedMatrix = new double[records][numFeatures]; 
			
			for(int eachRecord = maxOfLags; eachRecord<population;eachRecord++) {
				double[] record = new double[numFeatures];
				for(int feature = 0; feature < numFeatures; feature++) {
					int lag = lags[feature];
					// At eachRecord 3, lag 0 reads row 3 and lag 3 reads row 0, so no index goes
					// below zero while every lag is at most maxOfLags.
					record[feature] = dataMatrix[eachRecord-lag][feature];					
				}
				laggedMatrix[eachRecord-maxOfLags] = record;
			}
			return returnAsSampleByFeature?laggedMatrix:MatrixUtils.transpose(laggedMatrix);			
		}
		
	}

}
