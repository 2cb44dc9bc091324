/*
 * Fits y on x with Apache Commons Math's OLSMultipleLinearRegression. Before the fit it checks
 * that only the linear design is requested and that the sample counts agree. A new library object
 * is made on each call, so the only state is the two settings, and these must be set before fit.
 * Library argument errors come out as a ZMLException with code 3011 that keeps the cause.
 */
package zml.lib.regression.ols;

import java.util.LinkedHashSet;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

/**
 * Ordinary least squares regression. A configured instance holds no data, so it can be reused for
 * fits of any width.
 */
public class FitOLSRegression {

	/**
	 * The default already equals the linear design, so fit works without calling
	 * setRegressionModels.
	 */
	private LinkedHashSet<ModelDesign> regressionModels = new LinkedHashSet<>(ModelDesign.LINEAR_MODEL);
	private boolean noIntercept;

	public FitOLSRegression setRegressionModels(LinkedHashSet<ModelDesign> regressionModels) {
		this.regressionModels = regressionModels;
		return this;
	}

	public FitOLSRegression setNoIntercept(boolean noIntercept) {
		this.noIntercept = noIntercept;
		return this;
	}

	/**
	 * @param y the response, one value per sample
	 * @param x the features, samples by features
	 * @return the coefficients, the intercept first unless noIntercept is set
	 */
	public OLSRegressionResult fit(double[] y, double[][] x) throws ZMLException {
		// Sets are compared by their contents. A set holding only LINEAR passes; any other set,
		// including an empty one, is refused with code 3010.
		if (!regressionModels.equals(new LinkedHashSet<>(ModelDesign.LINEAR_MODEL))) {
			throw new ParameterException(3010, "only the linear model design is supported !");
		}
		// Checked here so that a length mismatch gets INPUT_DATA_INCOMPATIBLE instead of a library
		// error.
		if (x.length != y.length) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
					"response and features must have the same number of samples !");
		}
		OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
		regression.setNoIntercept(noIntercept);
		try {
			regression.newSampleData(y, x);
			// The library puts the intercept first unless noIntercept is set, which is the layout
			// that ComputePredictions.estimateLinear reads.
			return new OLSRegressionResult(regression.estimateRegressionParameters());
		} catch (MathIllegalArgumentException e) {
			throw new ZMLException(3011, "ordinary least squares fit failed: " + e.getMessage(), e);
		}
	}
}
