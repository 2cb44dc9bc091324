/*
 * Lists the effect estimation methods a caller can request and sorts them into back-door,
 * instrument and front-door families.
 */
package zml.lib.causalai.inference;

import java.util.HashSet;
import java.util.Set;

public enum CausalEstimatorMethods {
	BACKDOOR_LINEAR_REGRESSION,
	BACKDOOR_GENERALIZED_LINEAR_MODEL,
	BACKDOOR_PROPENSITY_SCORE_MATCHING,
	BACKDOOR_PROPENSITY_SCORE_STRATIFICATION,
	BACKDOOR_PROPENSITY_SCORE_WEIGHTING,
	IV_REGRESSION_DISCONTINUNITY,
	IV_INSTRUMENTAL_VARIABLE,
	FRONTDOOR_TWO_STAGE_REGRESSION;
	
	/**
	 * Each constant belongs to exactly one of the three sets, which CausalEstimator uses to send
	 * it to a single estimator family.
	 */
	protected static final Set<CausalEstimatorMethods> BACKDOOR_METHODS = new HashSet<CausalEstimatorMethods>() {{
			add(CausalEstimatorMethods.BACKDOOR_LINEAR_REGRESSION);
			add(CausalEstimatorMethods.BACKDOOR_GENERALIZED_LINEAR_MODEL);
			add(CausalEstimatorMethods.BACKDOOR_PROPENSITY_SCORE_MATCHING);
			add(CausalEstimatorMethods.BACKDOOR_PROPENSITY_SCORE_STRATIFICATION);
			add(CausalEstimatorMethods.BACKDOOR_PROPENSITY_SCORE_WEIGHTING);
	}};
	/**
	 * Both instrument methods reach the same instrument variable estimator when instruments are
	 * present.
	 */
	protected static final Set<CausalEstimatorMethods> IV_METHODS = new HashSet<CausalEstimatorMethods>() {{
			add(CausalEstimatorMethods.IV_REGRESSION_DISCONTINUNITY);
			add(CausalEstimatorMethods.IV_INSTRUMENTAL_VARIABLE);
	}};
	/**
	 * The front-door family has one member, handled by the two-stage regression estimator.
	 */
	protected static final Set<CausalEstimatorMethods> FRONTDOOR_METHODS = new HashSet<CausalEstimatorMethods>() {{
			add(CausalEstimatorMethods.FRONTDOOR_TWO_STAGE_REGRESSION);
	}};
	
}
