package zml.lib.causalai.inference;

import java.util.HashMap;
import java.util.HashSet;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

/**
 * Class to estimate the causal effect using two stage linear regression models with a single front door variable.
 * Front door variable is taken as the preference; without a front door set only the number of
 * instrument variables is validated and no model is fitted.
 */
public class TwoStageLinearRegressionEstimator {
	
	private int maxLag;

	private DataFrame data;
	private HashSet<Vertex> frontDoorSet;
	private HashSet<Vertex> firstStageConfounders;
	private HashSet<Vertex> secondStageConfounders;
	private HashSet<Vertex> instrumentVariables;
	private HashSet<Vertex> effectModifierSet;
	
	private RegressionEstimator firstStageModel;
	private RegressionEstimator secondStageModel;
	private RegressionEstimator naiveModel;

	/**
	 * Constructor.
	 * @param data
	 * @param frontDoorSet
	 * @param firstStageConfounders
	 * @param secondStageConfounders
	 * @param instrumentVariables
	 * @param effectModifiers
	 * @param maxLag
	 */
	public TwoStageLinearRegressionEstimator(DataFrame data, 
			HashSet<Vertex> frontDoorSet,
			HashSet<Vertex> firstStageConfounders,
			HashSet<Vertex> secondStageConfounders, 
			HashSet<Vertex> instrumentVariables,
			HashSet<Vertex> effectModifiers,
			int maxLag) {
		this.data = data;
		this.frontDoorSet = frontDoorSet;
		this.firstStageConfounders = firstStageConfounders;
		this.secondStageConfounders = secondStageConfounders;
		this.instrumentVariables = instrumentVariables;
		this.effectModifierSet = effectModifiers;
		this.maxLag = maxLag;
	}

	/**
	 * Method to fit model based on front door / instrument variable.
	 * @param treatmentSet
	 * @param outcomeSet
	 * @throws ZMLException
	 */
	public void fit(HashSet<Vertex> treatmentSet, HashSet<Vertex> outcomeSet) throws ZMLException {
		// An empty treatment set passes this check.
		if (treatmentSet.size() > 1) {
			throw new ParameterException(4050,"FrontDoor Estimation cannot handle more than one treatment variable !");
		}
		// we have front door as the preference
		if (frontDoorSet != null) {
			if (frontDoorSet.size() > 1) {
				throw new ZMLException(4051,"Only single FrontDoor variable is supported for estimation using TwoStageRegression !");
			}
			// first stage regression model (front door set ~ treatment)
			firstStageModel = new LinearRegressionEstimator(data, firstStageConfounders, effectModifierSet, maxLag);
			// Stage one: the treatment drives the front door variable, adjusted for the
			// first-stage confounders.
			firstStageModel.fit(treatmentSet, frontDoorSet, false);
			// second stage regression model (outcome ~ front door set)
			secondStageModel = new LinearRegressionEstimator(data, secondStageConfounders, effectModifierSet, maxLag);
			// Stage two: the front door variable acts as the treatment for the outcome.
			secondStageModel.fit(frontDoorSet, outcomeSet, false);
			// naive regression model
			naiveModel = new LinearRegressionEstimator(data, null, null, maxLag);
			naiveModel.fit(treatmentSet, outcomeSet, false);
		// we do not have a front door, so only validate the instrument variables
		} else if (instrumentVariables != null) {
			if (instrumentVariables.size() > 1) {
				throw new ZMLException(4041,"Only single Instrument variable is supported for estimation using TwoStageRegression !");
			}
		}
	}

	/**
	 * Method to estimate the causal effect.
	 * @return HashMap containing "estimate" and "naiveEstimate", or null when no front door model was fitted
	 * @throws ZMLException
	 */
	public HashMap<String, Double> estimateEffect() throws ZMLException {
		HashMap<String, Double> estimateMap = null;
		// calculate estimates for model
		if (firstStageModel != null || secondStageModel != null) {
			estimateMap = new HashMap<>();
			// The effect is the product of the stage effects; 0.5 per unit of treatment times 2.0
			// per unit of front door gives 1.0.
			double causalEffect = firstStageModel.estimateEffect().get("estimate") * secondStageModel.estimateEffect().get("estimate");
			estimateMap.put("estimate", causalEffect);
			double naiveEffect = naiveModel.estimateEffect().get("estimate");
			estimateMap.put("naiveEstimate", naiveEffect);
		}
		return estimateMap;
	}

}
