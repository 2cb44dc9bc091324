package zml.lib.regression.ols;

import java.util.List;

/**
 * The terms a regression model is built from.
 */
public enum ModelDesign {
	/** One linear term per feature. */
	LINEAR;

	/** The design of a plain linear model. */
	public static final List<ModelDesign> LINEAR_MODEL = List.of(LINEAR);
}
