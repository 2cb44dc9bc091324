package zml.lib.causalai.discovery.directlingam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.discovery.CausalDiscovery;
import zml.lib.causalai.discovery.CausalLink;
import zml.lib.causalai.graph.DAG;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.regression.ols.FitOLSRegression;
import zml.lib.regression.ols.ModelDesign;
import zml.lib.regression.ols.OLSRegressionResult;
import zml.lib.scaler.minmax.MinMaxScaler;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;

/**
 * Implementation of the Direct LiNGAM (Linear Non-Gaussian Acyclic Model) causal discovery algorithm.
 * This class provides functionality to discover causal relationships between variables in a dataset,
 * and construct a directed acyclic graph (DAG) representing these relationships.
 */
public class DirectLiNGAM extends CausalDiscovery<CausalLink> {
	
	// Logger instance for logging purposes
	private static final Logger LOGGER = Logger.getLogger(DirectLiNGAM.class.getName());
	
	/**
	 * Different measures that can be used for independence measures:
	 * PWLING (pairwise measure) and KERNEL (kernel-based measure).
	 */
	public enum Measure {
		PWLING, KERNEL
	}
	
	// Prior knowledge matrix, where each element [i][j] represents the prior causal relationship
	private double[][] priorKnowledge = null;
	
	// Input data matrix
	private double[][] inputMatrix = null;
	
	// Feature names (for labeling the output)
	private String[] featureNames = null;
	
	// Causal order of variables (initialized to null)
	private int[] causalOrder = null;
	
	// Adjacency matrix that represents the derived causal links between variables
	public double[][] adjacencyMatrix = null;

	// Number of threads for parallel execution (if any)
	private int threads = -1;
	
	// List to track indices of columns with zero variance
	private ArrayList<Integer> zeroVarianceIndices = null;
	
	/**
	 * When set, this executor runs the causal-order search, and it takes precedence over threads.
	 */
	private ThreadPoolExecutor threadPoolExecutorService = null;
	
	// Regression models used for adjacency matrix estimation
	FitOLSRegression fitOLS  = new FitOLSRegression()
								  .setRegressionModels(new LinkedHashSet<>(ModelDesign.LINEAR_MODEL));
	Lasso4JRegression lassoReg = new Lasso4JRegression();
	
	/**
	 * Constructs a DirectLiNGAM object with given parameters. 
	 *
	 * @param dataFrame 					The input dataset in the form of a DataFrame.
	 * @param normalize 					Whether to normalize the data.
	 * @param preCheckedZeroVariance 		Flag indicating if zero-variance columns are pre-checked. If false, the data is checked 
	 * 										for columns with zero variance and these are removed. Otherwise, the check is skipped.
	 * @throws InputDataException 			If the number of samples is less than the number of features.
	 */
	public DirectLiNGAM(final DataFrame dataFrame, final boolean normalize, final boolean preCheckedZeroVariance) throws InputDataException 
	{
		// -1 leaves threads unset, so the order search uses a parallel stream.
		this(dataFrame,normalize,preCheckedZeroVariance,-1);
	}
	
	/**
	 * Constructs a DirectLiNGAM object with given parameters.
	 *
	 * @param dataFrame 					The input dataset in the form of a DataFrame.
	 * @param normalize 					Whether to normalize the data.
	 * @param preCheckedZeroVariance 		Flag indicating if zero-variance columns are pre-checked. If false, the data is checked 
	 * 										for columns with zero variance and these are removed. Otherwise, the check is skipped.
	 * @param threads 						Number of threads to use for parallel execution.
	 * @throws InputDataException 			If the number of samples is less than the number of features.
	 */
	public DirectLiNGAM(final DataFrame dataFrame, final boolean normalize, 
			final boolean preCheckedZeroVariance, final int threads) throws InputDataException 
	{
		this(normalize, preCheckedZeroVariance, dataFrame);
		// Set the number of threads for parallel processing
		this.threads = threads;
	}
	
	/**
	 * Constructs a DirectLiNGAM object with given parameters.
	 *
	 * @param dataFrame 					The input dataset in the form of a DataFrame.
	 * @param normalize 					Whether to normalize the data.
	 * @param preCheckedZeroVariance 		Flag indicating if zero-variance columns are pre-checked. If false, the data is checked 
	 * 										for columns with zero variance and these are removed. Otherwise, the check is skipped.
	 * @param threadPoolExecutor 			ThreadPoolExecutor instance of java.util.concurrent used for parallel execution.
	 * @throws ZMLException 				If the number of samples is less than the number of features
	 * 										or the ThreadPoolExecutor is null.
	 */
	public DirectLiNGAM(final DataFrame dataFrame, final boolean normalize, 
			final boolean preCheckedZeroVariance, final ThreadPoolExecutor threadPoolExecutor) throws ZMLException 
	{
		this(normalize, preCheckedZeroVariance, dataFrame);
		if (threadPoolExecutor == null) {
			throw new ZMLException(4029,"ThreadPoolExecutor cannot be null !");
		}
		// Set the executor used for parallel processing
		this.threadPoolExecutorService = threadPoolExecutor;
	}
	
	/**
	 * Private constructor to process the input data.
	 *
	 * @param normalize 					Whether to normalize the data.
	 * @param preCheckedZeroVariance 		Flag indicating if zero-variance columns are pre-checked. If false, the data is checked 
	 * 										for columns with zero variance and these are removed. Otherwise, the check is skipped.
	 * @param dataFrame 					The input dataset.
	 * @throws InputDataException 			If the data is inconsistent or invalid.
	 */
	private DirectLiNGAM(final boolean normalize, final boolean preCheckedZeroVariance, final DataFrame dataFrame) 
			throws InputDataException 
	{
		// Counts are checked before zero-variance removal, so they use the full number of
		// features.
		int numSamples = dataFrame.sampleCount();
		int numFeat = dataFrame.variableCount();
		
		// Ensure the number of samples is not less than the number of features
		if(numSamples < numFeat)
		{
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
					"NumSamples less than NumFeatures !!");
		}
		
		// Until the transpose below, each row of this matrix is one feature and each column one
		// sample.
		double[][] inputMatrix = dataFrame.getData();
		// Check for columns with zero variance and remove them from consideration
		if(!preCheckedZeroVariance)
		{
			ArrayList<Integer> foundZeroVarianceIndices = new ArrayList<>();
			// Index 2 of basicStatistics is read as the standard deviation here and in
			// diffMutualInfo, so a constant feature gives exactly 0. This check runs on the rows
			// of getData, where each row is one feature.
			for(int eachFeature = 0;eachFeature<numFeat;eachFeature++)
			{
				// If the feature has zero variance, add its index to the list
				if(MathUtils.basicStatistics(inputMatrix[eachFeature])[2] == 0)
				{
					foundZeroVarianceIndices.add(eachFeature);
				}
			}
			
			// If there are columns with zero variance, remove them from the input data
			if(foundZeroVarianceIndices.size() > 0)
			{
				// Indices stay in the original numbering and are later used to reinsert zero rows
				// and columns.
				zeroVarianceIndices = foundZeroVarianceIndices;
				inputMatrix = MatrixUtils.removeRows(foundZeroVarianceIndices, inputMatrix);
				numFeat -= foundZeroVarianceIndices.size();
			}
		}
		
		// Normalize the data if specified
		if(normalize)
		{
			// Constant features are removed before this loop, so, when the check ran, none of them
			// reach MinMaxScaler.
			for(int eachFeature = 0;eachFeature<numFeat;eachFeature++)
			{
				MinMaxScaler scaler = new MinMaxScaler(inputMatrix[eachFeature]);
				inputMatrix[eachFeature] = scaler.transform(inputMatrix[eachFeature]);
			}
		}
		
		// Transpose the final input matrix
		this.inputMatrix = MatrixUtils.transpose(inputMatrix);
		// This keeps every name, including removed zero-variance features. The names line up with
		// adjacencyMatrix only after estimateAdjacencyMatrix reinserts their zero rows and
		// columns.
		featureNames = dataFrame.getVariableNames();
	}
	
	/**
	 * Calculates the causal links between variables based on the top k links.
	 *
	 * @param links The number of causal links to retain.
	 * @return The current DirectLiNGAM object with updated causal links.
	 */
	public DirectLiNGAM calculateCausalLinks(final int links) throws ZMLException
	{
		// Order and matrix are computed once and then reused, so pruning compounds. Calling with 3
		// and then with 5 still leaves at most 3 links per row.
		if(this.causalOrder == null)
		{
			this.causalOrder = calculateCausalOrder();
		}
		if(this.adjacencyMatrix == null)
		{
			this.adjacencyMatrix = estimateAdjacencyMatrix(inputMatrix, priorKnowledge);
		}		
		// A value of links that is 0 or less leaves every coefficient in place.
		if(links > 0)
		{
			// Each row is one child. Only its largest coefficients by absolute value are kept and
			// the rest become 0. Example: with links=2, the row [0.5, -2, 0, 1] becomes [0, -2, 0,
			// 1].
			double[][] finalTopOrderAdjacencyMatrix = new double[adjacencyMatrix.length][adjacencyMatrix[0].length];
			// For each feature/variable
			for(int eachArray=0;eachArray<adjacencyMatrix.length;eachArray++)
			{
				// Get the indexed values of a single row which represents the links of the feature
				double[][] indexedValues = new double[adjacencyMatrix[eachArray].length][2];
				double[][] result;
				double[] finalTopOrderLinks;
				int eachLinkIndex;
				int eachTopIndex;
				for(eachLinkIndex=0;eachLinkIndex<adjacencyMatrix[eachArray].length;eachLinkIndex++)
				{
					// Get and store the absolute values of each link
					indexedValues[eachLinkIndex][0] = Math.abs(adjacencyMatrix[eachArray][eachLinkIndex]);
					indexedValues[eachLinkIndex][1] = eachLinkIndex;
				}
				// Sort the links according to its absolute values
				Arrays.sort(indexedValues,Comparator.comparingDouble((double[] a)->a[0]).reversed());
				
				// Get the sorted values in descending order
				result = new double[Math.min(links, indexedValues.length)][2];
				
				// Arrays.sort on object arrays is stable, so equal magnitudes keep the lower
				// column first. Zero entries are skipped, so a row can keep fewer than links
				// entries.
				int count = 0;
				for(int i=0;i<indexedValues.length && count < links;i++)
				{
					if(indexedValues[i][0] != 0.0)
					{
						result[count][0] = indexedValues[i][0];
						result[count][1] = indexedValues[i][1];
						count++;
					}
				}
				finalTopOrderLinks=new double[adjacencyMatrix[eachArray].length];
				for(eachTopIndex=0;eachTopIndex<count;eachTopIndex++)
				{
					// Return the value which is present in the adjacency matrix
					finalTopOrderLinks[(int)result[eachTopIndex][1]]=adjacencyMatrix[eachArray][(int)result[eachTopIndex][1]];
				}
				finalTopOrderAdjacencyMatrix[eachArray] = finalTopOrderLinks;
			}
			adjacencyMatrix = finalTopOrderAdjacencyMatrix;
		}
		return this;
	}
	
	/**
	 * Calculates the causal order of variables, using an executor service if one is
	 * configured or a thread count is given, otherwise a parallel stream.
	 *
	 * @return The causal order as an array of integers.
	 * @throws ZMLException 
	 */
	private int[] calculateCausalOrder() throws ZMLException
	{
		int [] causalOrder = null;
		MatrixUtils.validateRectangularMatrix(inputMatrix);
		
		double[][] inputMatrix = this.inputMatrix;
		int noOfRows = inputMatrix.length;
		int noOfFeatures = inputMatrix[0].length;
		// Columns of this copy are overwritten with residuals during the search. this.inputMatrix
		// must stay untouched because the regressions in estimateAdjacencyMatrix use it.
		double[][] X_ = new double[noOfRows][noOfFeatures];
		for (int i = 0; i < noOfRows; i++) {
			System.arraycopy(inputMatrix[i], 0, X_[i], 0, noOfFeatures);			
		}
	    int [] u = IntStream.range(0, noOfFeatures).toArray();
	    
	    Map<Integer, double[]> xiStdCache = null; 
	    Map<Integer, double[]> xiStdBSCache = null; 
	    Map<Integer, Double> entropyCache = null;
	    
	    // A supplied executor takes precedence over a thread count. With neither, the parallel
	    // stream runs on the common fork-join pool.
	    if(threadPoolExecutorService != null)
	    {
	    	causalOrder = causalOrderByExecutorService(X_, u, noOfFeatures, 
	    			xiStdCache, xiStdBSCache, entropyCache);
	    }
	    else if(threads > 0)
	    {
	    	// A pool created here is owned by this call and shut down after it. The cast relies on
	    	// newFixedThreadPool returning a ThreadPoolExecutor.
	    	threadPoolExecutorService = (ThreadPoolExecutor)Executors.newFixedThreadPool(threads);
	    	try {
	    		causalOrder = causalOrderByExecutorService(X_, u, noOfFeatures, xiStdCache, 
	    				xiStdBSCache, entropyCache);
	    	} finally {
	    		threadPoolExecutorService.shutdown();
	    	}
	    }
	    else {
	    	causalOrder = causalOrderByParallelStream(X_, u, noOfFeatures, xiStdCache, 
	    			xiStdBSCache, entropyCache);
	    }
	    this.causalOrder = causalOrder;
	    return causalOrder;
	}
	
	/**
	 * Determines causal order using a parallel stream approach.
	 */
	private int[] causalOrderByParallelStream(double[][] matrix, int[] u, int noOfFeatures,
			Map<Integer, double[]> xiStdCache, Map<Integer, double[]> xiStdBSCache, Map<Integer, Double> entropyCache) throws ZMLException
	{
		// One column joins K per round and leaves u, so after noOfFeatures rounds K holds every
		// column exactly once.
		List<Integer> K = new ArrayList<>();
		for (int eachFeature = 0; eachFeature < noOfFeatures; eachFeature++) {
        	// Caches are rebuilt every round because the columns change after each residual
        	// update.
        	xiStdCache = new HashMap<>();
        	xiStdBSCache = new HashMap<>();
        	entropyCache = new HashMap<>();
        	// With one candidate left there is nothing to compare, so it is taken directly.
        	int m = u.length == 1 ? u[0] : searchCausalOrderByParallelStream(matrix, u, xiStdCache, xiStdBSCache, entropyCache);
        	
        	// Column m is copied before the parallel update and is never written (i != m), so
        	// every task regresses on the same values.
        	double[] X_mCol = MatrixUtils.getColumn(matrix, m);
        	
        	double[] X_mColBS = MathUtils.basicStatistics(X_mCol);
        	// Every other column, including ones already placed in K, is replaced by its residual
        	// on m. Each task reads and writes only its own column.
        	IntStream.range(0, noOfFeatures).parallel()
        		.forEach((i) -> {
        			if(i != m) {
        				try {
        					double[] X_iCol = MatrixUtils.getColumn(matrix, i);
        					MatrixUtils.setColumn(matrix, residual(X_iCol, X_mCol, X_mColBS), i);
        				} catch (ZMLException e) {
        					// A failed update is logged, and that column keeps its previous values
        					// for later rounds.
        					LOGGER.log(Level.SEVERE, e.getMessage(), e);
        				}
        			}
        		});
        	
        	K.add(m);
        	u = Arrays.stream(u).parallel()
        			.filter(value -> value != m)
        			.toArray();
        }
		return K.stream().mapToInt(Integer::intValue).toArray();
	}
	
	/**
	 * Determines causal order using an executor service for parallel execution.
	 */
	private int[] causalOrderByExecutorService(double[][] matrix, int[] u, int noOfFeatures,
			Map<Integer, double[]> xiStdCache, Map<Integer, double[]> xiStdBSCache, Map<Integer, Double> entropyCache) throws ZMLException {
        List<Integer> K = new ArrayList<>();
        for (int eachFeature = 0; eachFeature < noOfFeatures; eachFeature++) {
        	xiStdCache = new HashMap<>();
        	xiStdBSCache = new HashMap<>();
        	entropyCache = new HashMap<>();
        	int m = u.length == 1 ? u[0] : searchCausalOrderByExecutorService(matrix, u, 
        			xiStdCache, xiStdBSCache, entropyCache, this.threadPoolExecutorService);
            
            // update samples
        	double[] X_mCol = MatrixUtils.getColumn(matrix, m);
        	double[] X_mColBS = MathUtils.basicStatistics(X_mCol);
        	ArrayList<Callable<Void>> eachResidualList = new ArrayList<>();
        		
        	// One task is created per column. The task for m returns without work so that task
        	// positions match column indices.
        	IntStream.range(0, noOfFeatures).forEach(i ->{
            	eachResidualList.add(() -> {
            		if(i != m) {
            			try {
            				double[] X_iCol = MatrixUtils.getColumn(matrix, i);
            				MatrixUtils.setColumn(matrix, residual(X_iCol, X_mCol, X_mColBS), i);
            			} catch (ZMLException e) {
            				LOGGER.log(Level.SEVERE, e.getMessage(), e);
            			}
            		}
					return null;
            	});
            });
        	
        	try {
        		// get() rethrows any task failure. Any exception, including interruption, ends the
        		// whole search as ZMLException 4030.
        		for(Future<Void> eachResidual:threadPoolExecutorService.invokeAll(eachResidualList))
        			eachResidual.get();
        	}catch(Exception e) {
        		throw new ZMLException(4030,"Cannot calculate causal order !",e);
        	}
        	K.add(m);
        	u = Arrays.stream(u).filter(value -> value != m)
            	.toArray();
        }
        return K.stream().mapToInt(Integer::intValue).toArray();
	}
	
	/**
	 * Searches for the most exogenous variable among u using the executor service.
	 */
	private int searchCausalOrderByExecutorService(final double[][] x, final int[] u, Map<Integer, double[]> xiStdCache, Map<Integer, double[]> xiStdBSCache, Map<Integer, Double> entropyCache, ThreadPoolExecutor threadPoolExecutor) throws ZMLException 
    {
        int[] Vj = {};
        // The caches must be completely filled before the tasks start, because the tasks only read
        // them concurrently.
        fetchStatisticsCache(x, u, xiStdCache, xiStdBSCache, entropyCache);
        List<Callable<Double>> mListCallableArray = new ArrayList<>();
        ArrayList<Double> mListArray = new ArrayList<>();
        IntStream.range(0, u.length).forEach((index) ->{
        	// The forEach is sequential, so index always equals the current size. invokeAll
        	// returns futures in task order, which keeps mListArray aligned with u.
        	mListCallableArray.add(index, () -> {
            	return fetchMList(index, u, Vj, xiStdCache, xiStdBSCache, entropyCache);
            });	
        });
        
        try {
            for(Future<Double> eachFuture:threadPoolExecutor.invokeAll(mListCallableArray)) {
            	mListArray.add(eachFuture.get());
            }
        }catch(InterruptedException | ExecutionException e) {
        	throw new ZMLException(4030,"Cannot calculate causal order !",e);
        }
        // argmax uses a strict comparison, so on a tie the candidate earliest in u wins.
        return u[argmax(mListArray)];
    }
	
	
	/**
	 * Searches for the most exogenous variable among u using a parallel stream approach.
	 */
	private int searchCausalOrderByParallelStream(final double[][] x, final int[] u, Map<Integer, double[]> xiStdCache, Map<Integer, double[]> xiStdBSCache, Map<Integer, Double> entropyCache) throws ZMLException 
    {
        int[] vj = {};
        double[] mList = new double[u.length];
        fetchStatisticsCache(x, u, xiStdCache, xiStdBSCache, entropyCache);
        		
        IntStream.range(0, u.length).parallel()
        	.forEach(index -> {
            	// Each index writes only its own slot of mList.
            	mList[index] = fetchMList(index, u, vj, xiStdCache, xiStdBSCache, entropyCache);
            });
        
        return u[argmax(mList)];
    }
	
	/**
	 * Fetches the M-list for a variable.
	 */
	private double fetchMList(int index, int[] u, int[] vj, Map<Integer, double[]> xiStdCache, Map<Integer, double[]> xiStdBSCache, Map<Integer, Double> entropyCache) {
		// Scores candidate u[index] against every other remaining variable. The returned value is
		// never positive, and 0 means no pair counted against it.
		int i = u[index];
		double m = 0.0;
		double[] xiStd = xiStdCache.get(i);
		double[] xiStdBS = xiStdBSCache.get(i);
		double entropyXi = entropyCache.get(i);

		for(int j:u) {
			if(i!=j) {
				try {
					double[] xjStd = xiStdCache.get(j);
					double[] xjStdBS = xiStdBSCache.get(j);
					double entropyXj = entropyCache.get(j);
					
					double[] ri_j,ri_jBS;
					if(Arrays.stream(vj).anyMatch(value -> value == i) && Arrays.stream(u).anyMatch(value -> value == j)) {
						ri_j = xiStd;
						ri_jBS = xiStdBS;
					}
					else {
						ri_j = residual(xiStd, xjStd, xjStdBS);
						ri_jBS = MathUtils.basicStatistics(ri_j);
					}
					
					double[] rj_i,rj_iBS;
					if(Arrays.stream(u).anyMatch(value -> value == i) && Arrays.stream(vj).anyMatch(value -> value == j)) {
						rj_i = xjStd;
						rj_iBS = xjStdBS;
					}
					else {
						rj_i = residual(xjStd, xiStd, xiStdBS);
						rj_iBS = MathUtils.basicStatistics(rj_i);
					}
					
					// Only negative differences add a penalty. Example: differences of -0.2 and
					// 0.3 give m = 0.04, and the method returns -0.04.
					m+=Math.pow(Math.min(0.0, diffMutualInfo(entropyXi, entropyXj, ri_j, rj_i, ri_jBS, rj_iBS)),2.0);
				}catch(ZMLException e) {
					// A failing pair is logged and adds nothing to the penalty.
					LOGGER.log(Level.SEVERE,"Error in search causal order",e);
				}
			}
		}
		// The penalty is negated so that argmax picks the candidate with the smallest penalty.
		return -m;
	}
	
	/**
	 * Fetches all xiStd, xiStdBS and entropy values for the variables in u
	 * and stores them in the given caches.
	 * @throws InputDataException
	 */
	private void fetchStatisticsCache(double[][] x, int[] u, Map<Integer, double[]> xiStdCache, Map<Integer, double[]> xiStdBSCache, Map<Integer, Double> entropyCache) throws InputDataException {
		for(int i:u) {
			// Statistics come from the current, already residualized columns, after standardizing
			// them.
			double[] xiStd = MathUtils.standardize(MatrixUtils.getColumn(x, i));
			xiStdCache.put(i, xiStd);
			xiStdBSCache.put(i, MathUtils.basicStatistics(xiStd));
			entropyCache.put(i, entropy(xiStd));
		}
	}
	
	/**
	 * Estimates the adjacency matrix using regression.
	 *
	 * @param inputMatrix The input data matrix.
	 * @param priorKnowledge Optional prior knowledge matrix.
	 * @return The adjacency matrix.
	 * @throws ZMLException 
	 */
	private double[][] estimateAdjacencyMatrix(final double[][] inputMatrix, final double[][] priorKnowledge) throws ZMLException
	{
		int matrixSize = inputMatrix[0].length;
		double[][] adjacencyMatrix = new double[matrixSize][matrixSize];
		if (priorKnowledge != null)
		{
			double[][] pk = Arrays.copyOf(priorKnowledge, priorKnowledge.length);
			for (int i = 0; i < pk.length; i++) {
				pk[i][i] = 0.0;
			}
		}
		int [] predictors;
		int[] rowIndex = IntStream.range(0, inputMatrix.length).toArray();
		// The loop starts at 1 because the first variable in the order has no predecessors, so its
		// row stays all zero. Each row holds coefficients only on variables earlier in the order,
		// so the links cannot form a cycle.
		for (int i = 1; i < causalOrder.length; i++)
		{
			final int target = causalOrder[i];
			predictors = Arrays.copyOfRange(causalOrder, 0, i);
			if (priorKnowledge != null)
			{
				// priorKnowledge is indexed [target][predictor] in the retained-feature numbering.
				// A 0 entry excludes that predictor.
				predictors = Arrays.stream(predictors)
					.filter(p -> priorKnowledge[target][p] != 0.0)
					.toArray();
			}
			// When no predictor remains, the target's row stays all zero.
			if(predictors.length != 0) {
				adjacencyMatrix[target] = predictLasso4j(inputMatrix, predictors, target, rowIndex);
			}
		}
		if(zeroVarianceIndices != null) {
			// If there are zero-variance indices, we need to adjust the adjacency matrix
			// to include these indices in the correct positions.
			zeroVarianceIndices.sort(Comparator.naturalOrder());
			// Ascending order is required so each insertion index is already in the original
			// numbering. Example: with 5 features and zero-variance {1,3}, the retained columns
			// 0,1,2 stand for 0,2,4. Inserting at 1 shifts the order to 0,2,3, and inserting at 3
			// then gives 0,2,4. The matrix grows from 3x3 to 4x4 to 5x5.
			int sizeOfZeroVarianceFeatures = zeroVarianceIndices.size();
			double[] zeroArray = null;
			for(int eachZeroVarianceIndex=0;eachZeroVarianceIndex<sizeOfZeroVarianceFeatures;eachZeroVarianceIndex++)
			{
				int zeroVarianceIndex = zeroVarianceIndices.get(eachZeroVarianceIndex);
				// Every order entry at or above the inserted index moves up by one, so causalOrder
				// ends up in the same numbering as featureNames.
				for(int eachCausalOrderIndex = 0;eachCausalOrderIndex<causalOrder.length;eachCausalOrderIndex++)
				{
					if(causalOrder[eachCausalOrderIndex] >= zeroVarianceIndex)
					{
						causalOrder[eachCausalOrderIndex] = causalOrder[eachCausalOrderIndex] + 1;
					}
				}
				zeroArray = new double[adjacencyMatrix.length];
				adjacencyMatrix = MatrixUtils.addRow(adjacencyMatrix, zeroArray, zeroVarianceIndex);
				// addRow added a row, so the new column needs one more entry than the array built
				// for the row.
				zeroArray = new double[adjacencyMatrix.length];
				adjacencyMatrix = MatrixUtils.addColumn(adjacencyMatrix, zeroArray, zeroVarianceIndex);
			}
		}
		return adjacencyMatrix;
	}
	
	/**
	 * Predicts the target variable using Lasso or Ordinary Least Squares (OLS) regression
	 *
	 * @param inputMatrix  The input dataset with columns representing variables and rows representing samples.
	 * @param predictors   An array of column indices specifying the predictor variables.
	 * @param target       The column index specifying the target variable.
	 * @param rowIndex     The row indices of the samples to use.
	 * @return A double array containing the regression coefficients at the predictor indices and zeros elsewhere.
	 * @throws ZMLException If an error occurs during regression computation.
	 */
	private double[] predictLasso4j(final double[][] inputMatrix, final int[] predictors, 
			final int target, int[] rowIndex) throws ZMLException
	{
		double[] lassoCoef = null;
		// A single predictor is fitted with OLS. Two or more go to lassoReg.
		if(predictors.length == 1)
		{
			OLSRegressionResult olsResult = fitOLS.fit(MatrixUtils.getColumn(inputMatrix, target), 
					MatrixUtils.getSubMatrix(inputMatrix, rowIndex, predictors));
			// getCoefficients() has the intercept first, so only the slope is handed on.
			lassoCoef = Arrays.copyOfRange(olsResult.getCoefficients(), 1, 2);
		}
		else
		{
			lassoCoef = lassoReg.computeLasso(MatrixUtils.getSubMatrix(inputMatrix, rowIndex, predictors), 
					MatrixUtils.getColumn(inputMatrix, target));
		}
		
		double[] coef = new double[inputMatrix[0].length];
		// setValuesInArray reads only the first predictors.length coefficients, so coefficient k
		// must belong to predictors[k]. coef spans all retained features, with zeros at
		// non-predictors.
		setValuesInArray(coef, lassoCoef, predictors);
		return coef;
	}
	
	/**
	 * Returns the calculated causal order of the variables.
	 * @return The causal order array.
	 */
	public int[] getCausalOrder() {
		// This is null until calculateCausalLinks has run. After it, indices are in the original
		// numbering even when zero-variance features were removed.
		return causalOrder;
	}
	
	/**
     * Groups links by their child nodes in a HashMap where the key is the child and values 
     * are a list of parent links.
     * 
     * @return A HashMap with child nodes as keys and their corresponding parent links as values.
     */
	public HashMap<String, List<CausalLink>> getChildGroupedLinks()
	{
		// adjacencyMatrix is null until calculateCausalLinks has run. Every feature gets a key,
		// even one with an empty list. If two features share a name, the later list replaces the
		// earlier one.
		HashMap<String, List<CausalLink>> childGroupedLinks = new HashMap<>();
		for(int childIndex=0;childIndex<adjacencyMatrix.length;childIndex++)
		{
			List<CausalLink> links = new ArrayList<>();
			for(int parentIndex=0;parentIndex<adjacencyMatrix[0].length;parentIndex++)
			{
				if(adjacencyMatrix[childIndex][parentIndex] != 0.0)
				{
					links.add(new CausalLink(featureNames[parentIndex], featureNames[childIndex], 
							adjacencyMatrix[childIndex][parentIndex]));
				}
			}
			childGroupedLinks.put(featureNames[childIndex], links);
		}
		return childGroupedLinks;	 
	}
	
	/**
     * Groups links by their parent nodes in a HashMap where the key is the parent and values 
     * are a list of child links.
     * 
     * @return A HashMap with parent nodes as keys and their corresponding child links as values.
     */
	public HashMap<String, List<CausalLink>> getParentGroupedLinks()
	{
		// As in getChildGroupedLinks, every feature gets a key, and a duplicate name keeps only
		// the later list.
		HashMap<String, List<CausalLink>> parentGroupedLinks = new HashMap<>();
		for(int parentIndex=0;parentIndex<adjacencyMatrix[0].length;parentIndex++)
		{
			List<CausalLink> links = new ArrayList<>();
			for(int childIndex=0;childIndex<adjacencyMatrix.length;childIndex++)
			{
				if(adjacencyMatrix[childIndex][parentIndex] != 0.0)
				{
					links.add(new CausalLink(featureNames[parentIndex], featureNames[childIndex],
							adjacencyMatrix[childIndex][parentIndex]));
				}
			}
			parentGroupedLinks.put(featureNames[parentIndex], links);
		}
		return parentGroupedLinks;
	}
	
	/**
	 * Retrieves a list of all causal links in the form of CausalLink objects.
	 * 
	 */
	@Override
	public List<CausalLink> getLinks()
	{
		List<CausalLink> causalLinks = new ArrayList<>();
		for(int childrenIndex = 0; childrenIndex < adjacencyMatrix.length; childrenIndex++)
		{
			for(int parentIndex = 0; parentIndex < adjacencyMatrix[0].length; parentIndex++)
			{
				if(adjacencyMatrix[childrenIndex][parentIndex] != 0.0)
				{
					causalLinks.add(new CausalLink(featureNames[parentIndex],
							featureNames[childrenIndex], adjacencyMatrix[childrenIndex][parentIndex]));
				}
			}
		}
		return causalLinks;
	}
	
	/**
     * Sets the values of an array based on specified indices and values.
     *
     * @param array        The array to be modified.
     * @param values       The values to be set at specified indices.
     * @param predictors   The indices where values should be set in the array.
     * @return The modified array with values set at specified indices.
     */
	private static double[] setValuesInArray(double[] array, double[] values, int[] predictors) 
	{
        for (int eachValue=0;eachValue<predictors.length;eachValue++)
        {
        	int index = predictors[eachValue];
            array[index] = values[eachValue];
        }
        return array;
    }
	
	/**
     * Calculates the difference of mutual information between two variables.
     *
     * @param entropyXi Entropy of variable Xi.
     * @param entropyXj Entropy of variable Xj.
     * @param ri_j      Residual of Xi after regressing Xj.
     * @param rj_i      Residual of Xj after regressing Xi.
     * @return The mutual information difference.
     * @throws InputDataException If input data is inconsistent.
     */
	private static double diffMutualInfo(final double entropyXi, final double entropyXj, 
			final double[] ri_j, final double[] rj_i, final double[] ri_jBS, final double[] rj_iBS) throws InputDataException
	{
		// Both residuals are divided by their own standard deviation (index 2) so entropy sees
		// unit-scale data.
		double ri_j_StdDev = ri_jBS[2];
		double rj_i_StdDev = rj_iBS[2];
		
		double ri_j_Std[] = new double[ri_j.length];
		double rj_i_Std[] = new double[rj_i.length];
		
		for(int eachIndex=0;eachIndex<ri_j_Std.length;eachIndex++)
		{
			ri_j_Std[eachIndex] = ri_j[eachIndex] / ri_j_StdDev;
            rj_i_Std[eachIndex] = rj_i[eachIndex] / rj_i_StdDev;
		}
		
		// A positive value counts for the first variable; fetchMList penalizes only negative
		// values.
		return (entropyXj + entropy(ri_j_Std)) - (entropyXi + entropy(rj_i_Std));
	}
	
	/**
     * Computes the entropy of a variable.
     *
     * @param u Data points for the variable.
     * @return The calculated entropy of the variable.
     */
	private static double entropy(final double[] u)
	{
		double k1 = 79.047;
		double k2 = 7.4129;
		double gamma = 0.37457;
		double meanLogCosh = 0.0;
		double meanExp = 0.0;
		double mean = 0.0;
		int arrayLength = u.length; 
		for(int eachIndex = 0;eachIndex<arrayLength;eachIndex++)
		{
			mean += u[eachIndex];
			meanExp += Math.exp(-(u[eachIndex]*u[eachIndex])/2.0) * u[eachIndex];
			meanLogCosh += Math.log(Math.cosh(u[eachIndex]));
		}
		mean /= arrayLength;
		meanExp /= arrayLength;
		meanLogCosh /= arrayLength;
		
		// Both k terms are non-negative, so the result never exceeds (1 + ln 2π) / 2, about 1.419.
		double entropy = ((1+Math.log(Math.PI * 2.0))/2.0) - k1*Math.pow(meanLogCosh - gamma, 2.0) - k2*Math.pow(meanExp, 2.0);
		return entropy;
	}
	
	/**
     * Finds the index of the maximum element in an array.
     *
     * @param array Array of doubles.
     * @return Index of the maximum element.
     * @throws ZMLException If the input array is empty.
     */
	private static int argmax(final double[] array) throws ZMLException {
        if (array.length == 0) {
            throw new ZMLException(4031,"Input array is empty",null);
        }

        int maxIndex = 0;
        double maxValue = array[0];

        // A strict comparison keeps the first index when values tie.
        for (int eachValue=1;eachValue<array.length;eachValue++) {
            if(array[eachValue] > maxValue)
            {
            	maxIndex = eachValue;
            	maxValue = array[eachValue];
            }
        }
        return maxIndex;
    }
	
	/**
     * Finds the index of the maximum element in an ArrayList of Doubles.
     *
     * @param list ArrayList of Double values.
     * @return The index of the maximum element in the ArrayList.
     * @throws ZMLException If the input ArrayList is empty.
     */
    private static int argmax(final ArrayList<Double> list) throws ZMLException 
    {
        int size = list.size();
        
        if (size == 0) {
            throw new ZMLException(4031,"Input list is empty",null);
        }
        
        int maxIndex = 0;
        double maxValue = list.get(0);
        double currentValue=-1.0;
        
        for (int eachValue=1;eachValue<size;eachValue++) {
        	currentValue = list.get(eachValue);
            if (currentValue > maxValue) {
            	maxIndex = eachValue;
            	maxValue = currentValue;
            }
        }
        
        return maxIndex;
    }
	
	/**
     * Calculates the residual of Xi after regressing it on Xj.
     *
     * @param xi        Data points for variable Xi.
     * @param xj        Data points for variable Xj.
     * @param xBS       Basic statistics of Xj (index 1 holds the variance).
     * @return The residuals of the variables.
     * @throws ZMLException If input data is inconsistent.
     */
	private static double[] residual(final double[] xi, final double[] xj, final double[] xBS) throws ZMLException
	{
		double[] residual = new double[xi.length];
		double covariance = MathUtils.covariance(xi,xj);
		// Index 1 of xBS is read as the variance of xj. The residual removes factor = cov(xi, xj)
		// / var(xj) times xj.
		double variance = xBS[1];
		double factor = covariance/variance;
		for(int eachValue=0;eachValue<xi.length;eachValue++)
		{
			residual[eachValue] = xi[eachValue] - (factor * xj[eachValue]);
		}
		return residual;
	}
	
	@Override
	public DAG getGraph()
	{
		// Every feature becomes a vertex. Each non-zero entry [child][parent] becomes an edge from
		// parent to child, weighted by the coefficient.
		DAG dag = new DAG();
		 HashMap<String, Vertex> vertexMap = new HashMap<>();
		 for (String featureName : featureNames) {
	            Vertex vertex = new Vertex(featureName);
	            dag.addVertex(vertex);
	            vertexMap.put(featureName, vertex);
	        }

	        // Add directed edges based on the adjacency matrix
	        for (int childIndex = 0; childIndex < adjacencyMatrix.length; childIndex++) {
	            for (int parentIndex = 0; parentIndex < adjacencyMatrix[0].length; parentIndex++) {
	                if (adjacencyMatrix[childIndex][parentIndex] != 0) {
	                    // If there is a causal link, add the edge
	                    dag.addDirectedEdge(
	                        vertexMap.get(featureNames[parentIndex]),
	                        vertexMap.get(featureNames[childIndex]),
	                        adjacencyMatrix[childIndex][parentIndex] // Weight of the edge
	                    );
	                }
	            }
	        }
		return dag;
	}
	
}
