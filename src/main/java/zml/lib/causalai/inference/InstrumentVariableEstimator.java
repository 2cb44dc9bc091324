package zml.lib.causalai.inference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.regression.ols.FitOLSRegression;
import zml.lib.regression.ols.ModelDesign;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;

/**
 * Class that will estimate the causal effect using instrument variables.
 * With a single instrument and a single treatment the vanilla instrument variable method is used
 * (Y ~ Z regression / X ~ Z regression); otherwise a two-stage least squares regression is used.
 */
public class InstrumentVariableEstimator {

	private int maxLag;
	private DataFrame data;
	private HashSet<Vertex> instrumentVariables;
	
	/**
	 * Constructor
	 * @param data
	 * @param instrumentVariables
	 * @param maxLag
	 */
	public InstrumentVariableEstimator(DataFrame data, HashSet<Vertex> instrumentVariables, int maxLag) {
		this.data = data;
		this.instrumentVariables = instrumentVariables;
		this.maxLag = maxLag;
	}

	/**
	 * Method will use instrument variable (contained in this class) to estimate the causal effect.
	 * @param treatmentSet
	 * @param outcomeSet
	 * @return HashMap containing "estimate" and "naiveEstimate"
	 * @throws ZMLException
	 */
	public HashMap<String, Double> estimateEffect(HashSet<Vertex> treatmentSet, HashSet<Vertex> outcomeSet) throws ZMLException {
		int instrumentVariableSetSize = instrumentVariables.size();	
		int treatmentSetSize = treatmentSet.size();

		// Two-stage least squares needs at least as many instruments as treatments; equal counts
		// are accepted.
		if(instrumentVariableSetSize < treatmentSetSize) {
			throw new ZMLException(4049, "Number of instrument variables is less than the number of treatments. "
					+ "Two-stage Least squares regression needs at least as many instruments as treatments");
		}
		
		HashMap<String, Double> estimate = new HashMap<>();
		//Y: Response
		double[] outcomeData = CausalEstimator.frameLaggedData(data, outcomeSet, false, maxLag)[0];
		
		// this approach only works for vanilla instrument variable estimation
		if(instrumentVariableSetSize == 1 && treatmentSetSize == 1){
			double[] treatmentData = CausalEstimator.frameLaggedData(data, treatmentSet, false, maxLag)[0]; 
			//Z: Instrument variable (take the first variable!)
			double[] instrumentData = CausalEstimator.frameLaggedData(data, instrumentVariables, false, maxLag)[0];
			double cov_y_z = 0.0;
			double cov_x_z = 0.0;
			double ivEstimate = Double.NaN;

			double[] uniqueInstrumentValues = Arrays.stream(instrumentData).distinct().toArray();
			int count = uniqueInstrumentValues.length;
			// An instrument with at most two distinct values is treated as binary. After sorting,
			// the larger value plays Z=1 and every other value Z=0; with values {3, 7}, rows at 7
			// form the Z=1 group. A single value leaves the Z=0 group empty.
			if (count <= 2) { // when the instrument variable is {0,1}(binary option)
				// (E[Y|Z=1] - E[Y|Z=0]) / (E[X|Z=1] - E[X|Z=0])
				Arrays.sort(uniqueInstrumentValues);
				double sumY1 = 0.0;
				double sumY0 = 0.0;
				double sumX1 = 0.0;
				double sumX0 = 0.0;
				// sample count E[Y|Z=1]
				int countY1 = 0;
				// sample count for E[Y|Z=0]
				int countY0 = 0;
				// sample count E[X|Z=1]
				int countX1 = 0;
				// sample count E[X|Z=0]
				int countX0 = 0;
				for (int i = 0; i < instrumentData.length; i++) {
					double eachOutcome = outcomeData[i];
					double eachTreatment = treatmentData[i];
					if (instrumentData[i] == uniqueInstrumentValues[count - 1]) {
						// Z=1
						sumY1 += eachOutcome;
						countY1++;
						sumX1 += eachTreatment;
						countX1++;
					} else {
						// Z=0
						sumY0 += eachOutcome;
						countY0++;
						sumX0 += eachTreatment;
						countX0++;
					}
				}

				// An empty group yields NaN, so the estimate becomes NaN.
				double y1_z = countY1 > 0 ? sumY1 / countY1 : Double.NaN; // E[Y|Z=1]
				double y0_z = countY0 > 0 ? sumY0 / countY0 : Double.NaN; // E[Y|Z=0]
				double x1_z = countX1 > 0 ? sumX1 / countX1 : Double.NaN; // E[X|Z=1]
				double x0_z = countX0 > 0 ? sumX0 / countX0 : Double.NaN; // E[X|Z=0]
				// Wald ratio, for example (5 - 3) / (0.8 - 0.4) = 5. Equal treatment means give
				// Infinity or NaN from double division, not an exception.
				ivEstimate = (y1_z - y0_z) / (x1_z - x0_z); 
			} else {
				// cov(y,z) / cov(x,z)
				cov_y_z = MathUtils.covariance(outcomeData, instrumentData);
				cov_x_z = MathUtils.covariance(treatmentData, instrumentData);
				// A zero cov(x,z) gives Infinity or NaN, not an exception.
				ivEstimate = cov_y_z / cov_x_z;
			}
			estimate.put("estimate", ivEstimate);
			double naiveEstimate = calculateNaiveEstimate(treatmentData, outcomeData);
			estimate.put("naiveEstimate", naiveEstimate);
		} else {
			// An intercept is fitted and comes first, so the prediction loop below pairs
			// firstStageParams[m + 1] with column m of z.
			FitOLSRegression fitOLS = new FitOLSRegression()
					.setRegressionModels(new LinkedHashSet<>(ModelDesign.LINEAR_MODEL))
					.setNoIntercept(false);
			//Z: Instrument variable
			double[][] z = CausalEstimator.frameLaggedData(data, instrumentVariables, true, maxLag);
			double[][] treatmentMatrix = CausalEstimator.frameLaggedData(data, treatmentSet, true, maxLag);
			// Rows of z and treatmentMatrix are both lagged samples and must line up row for row.
			int n=treatmentMatrix.length; 
			int k=treatmentMatrix[0].length;
			double[][] xhat=new double[n][k];
			// first stage: regress each treatment column on the instruments
			for(int j=0; j<k; j++) {
				double[] firstStageParams = fitOLS.fit(MatrixUtils.getColumn(treatmentMatrix,j),z).getCoefficients();
				//store the predicted data
				for(int i=0; i<n; i++) {
					double pred=firstStageParams[0];
					// Fitted value xhat[i][j] = intercept + z[i] · slopes.
					for(int m=0; m<z[0].length; m++) {
						pred+=z[i][m]*firstStageParams[m + 1];
					}
					xhat[i][j]=pred;
				}
			}
			// second stage: regress the outcome on the predicted treatments
			double[] coefficients = fitOLS.fit(outcomeData, xhat).getCoefficients(); 
			// The reported effect is the sum of all second-stage slopes (the intercept first is
			// skipped), i.e. every treatment raised by one unit at once; slopes [0.5, 1.2] give 1.7.
			double sum = coefficients[1];
			int coefficientSize = coefficients.length;
			if(coefficients.length > 2) 
				for (int eachCoefficient = 2; eachCoefficient < coefficientSize; eachCoefficient++){
					sum += coefficients[eachCoefficient];
				}
			estimate.put("estimate", sum);
			// The naive fit regresses the outcome on the raw treatments with the same intercept
			// model and sums its slopes the same way.
			double[] naiveCoefficients = fitOLS.fit(outcomeData, treatmentMatrix).getCoefficients();
			double naiveEstimate = naiveCoefficients[1];
			int naiveCoefficientSize = naiveCoefficients.length;
			if (naiveCoefficientSize > 2)
				for (int eachNaiveCoefficient = 2; eachNaiveCoefficient < naiveCoefficientSize; eachNaiveCoefficient++)
					naiveEstimate += naiveCoefficients[eachNaiveCoefficient];

			estimate.put("naiveEstimate", naiveEstimate);
		}
		return estimate;
	}

	/**
	 * Method will give a naive estimate using Inputs.
	 * ("Naive" here means the association of the outcome with the treatment,
	 * ignoring the instrument variables.)
	 * 
	 * @param treatmentData
	 * @param outcomeData
	 * @return the naive estimate
	 * @throws InputDataException
	 */
	private double calculateNaiveEstimate(double[] treatmentData, double[] outcomeData) throws InputDataException {
		double naiveEstimate;
		double[] uniqueValuesInTreatment = Arrays.stream(treatmentData).distinct().toArray();
		// A treatment with at most two distinct values is treated as binary: the larger sorted
		// value is X=1, all others X=0.
		if (uniqueValuesInTreatment.length <= 2) { 
			Arrays.sort(uniqueValuesInTreatment);
			double sumY1 = 0.0;
			double sumY0 = 0.0;
			int countY0 =0;
			int countY1 =0;
			for(int i=0;i<outcomeData.length;i++){
				if(treatmentData[i] == uniqueValuesInTreatment[uniqueValuesInTreatment.length - 1]) {
					// X=1
					sumY1 = sumY1 + outcomeData[i];
					countY1++;
				}
				else{
					// X=0
					sumY0 = sumY0 + outcomeData[i];
					countY0++;
				}
			}
			// An empty group gives NaN.
			double y1 = countY1 > 0 ? sumY1/countY1 : Double.NaN;
			double y0 =  countY0 > 0 ? sumY0/countY0 : Double.NaN;
			naiveEstimate = y1 - y0;
		}else{
			double treatmentVariance = MathUtils.basicStatistics(treatmentData)[1];
			// Slope cov(y,x) / var(x), with index 1 of basicStatistics used as the variance; zero
			// variance returns NaN instead of dividing.
			naiveEstimate = (treatmentVariance==0) ? Double.NaN : (MathUtils.covariance(outcomeData, treatmentData))/treatmentVariance;
		}
		return naiveEstimate;
	}
	
}
