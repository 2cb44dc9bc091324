package zml.lib.causalai.discovery.pcmci;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BinaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jgrapht.alg.cycle.CycleDetector;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

import zml.lib.causalai.conditionalindependence.ConditionalIndependenceTest;
import zml.lib.causalai.conditionalindependence.Significance;
import zml.lib.causalai.data.CutOff;
import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.discovery.CausalDiscovery;
import zml.lib.causalai.graph.CPDAG;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ZMLException;

/**
 * This class implements the constraint-based causal discovery from time series data using
 * the PCMCI algorithm.
 * <p>
 * It is based on (i) a condition-selection step (an adapted variant of
 * the PC-stable) that estimates a superset of the parents of all variables separately,
 * followed by (ii) a momentary conditional independence (MCI) step that tests all links
 * conditional on the parents of the links' endpoints.
 * </p>
 */
public class PCMCI extends CausalDiscovery<SignificantLink> {

    private static final Logger LOGGER = Logger.getLogger(PCMCI.class.getName());
    /**
     * Input data set
     **/
    private final DataFrame dataFrame;
    /**
     * Test of conditional independence
     **/
    private final ConditionalIndependenceTest conditionalIndependenceTest;
    /**
     * Optional lag assumptions
     **/
    private final LinkAssumptions linkAssumptions;
    /**
     * Cut-off option for lagged time-series
     **/
    private CutOff cutOff = CutOff.TWO_TAU_MAX;
    /**
     * Commonly analytic p-value or permutation p-value
     **/
    private Significance significance = Significance.ANALYTIC;
    /**
     * Number of threads, 0 or negative to use the common fork join pool, a fixed thread pool otherwise
     **/
    private int nThreads = 1;
    /**
     * Random seed for permutation, Monte carlo
     **/
    private Long randomSeed = null;
    /**
     * Logger identifier
     **/
    private String logIdentifier = "";
    /**
     * Thread identifier
     **/
    private String threadIdentifier = null;
    /**
     * Whether PC results should be accumulated
     **/
    private boolean accumulatePCResults = false;
    /**
     * Maximum links count retained by variable, -1 for no limit
     **/
    private int coverageCountByVariable = -1;
    /**
     * PC max pValues results
     **/
    private ConcurrentHashMap<Integer, Map<int[], Double>> maxPValue = null;
    /**
     * PC min tests results
     **/
    private ConcurrentHashMap<Integer, Map<int[], Double>> minValue = null;
    /**
     * PC parents results
     **/
    private ConcurrentHashMap<Integer, List<int[]>> pcParents = null;
    /**
     * MCI significant links
     **/
    private List<SignificantLink> significantLinks;
    /**
     * Minumum tested lag
     **/
    private int minLag;
    /**
     * Maximum tested lag
     **/
    private int maxLag;

    /**
     * Calls PCMCI({@link DataFrame}, {@link ConditionalIndependenceTest},{@link LinkAssumptions}),
     * with an empty {@link LinkAssumptions} object
     *
     * @param dataFrame                      Input data set
     * @param conditionalIndependenceTest Test of conditional independence
     * @throws ZMLException Exception thrown when the data frame cannot be set on the test
     */
    public PCMCI(DataFrame dataFrame, ConditionalIndependenceTest conditionalIndependenceTest) throws ZMLException {
        this(dataFrame, conditionalIndependenceTest, null);
    }

    /**
     * PCMCI algorithm constructor,
     *
     * @param dataFrame                      Input data set
     * @param conditionalIndependenceTest Test of conditional independence
     * @param linkAssumptions             Optional lag assumptions
     * @throws ZMLException Exception thrown when the data frame cannot be set on the test
     */
    public PCMCI(DataFrame dataFrame, ConditionalIndependenceTest conditionalIndependenceTest, LinkAssumptions linkAssumptions) throws ZMLException {
        this.dataFrame = dataFrame;
        // The object returned by setDataFrame is the test stored and used for all splits.
        this.conditionalIndependenceTest = conditionalIndependenceTest.setDataFrame(dataFrame);
        this.linkAssumptions = linkAssumptions == null ? new LinkAssumptions() : linkAssumptions;
    }

    /**
     * Core PCMCI processing, PC Stable and MCI
     *
     * @param parameters PCMCI algorithm parameters
     * @return same PCMCI object containing the extracted significant links
     * @throws ZMLException Exception thrown when PC Stable or MCI fails
     */
    public PCMCI runPCMCI(PCMCIParameters parameters) throws ZMLException {

        long coreTimetaken = System.currentTimeMillis();

        minLag = parameters.getMinLag();
        maxLag = parameters.getMaxLag();
        double[] pcAlpha = parameters.getPcAlpha();
        int maxConditions = parameters.getMaxConditions();
        if (maxConditions == -1) {
            // A value of -1 means no limit, so it is replaced by the total number of lagged
            // candidates. For example, 4 variables with lags 0..2 give 4 * 3 = 12.
            maxConditions = dataFrame.variableCount() * (maxLag - minLag + 1);
        }
        int maxCombinations = parameters.getMaxCombinations();
        double alpha = parameters.getAlpha();
        int maxParentConditions = parameters.getMaxParentConditions();
        if (maxParentConditions == -1) {
            maxParentConditions = dataFrame.variableCount() * (maxLag - minLag + 1);
        }
        int maxChildConditions = parameters.getMaxChildConditions();
        if (maxChildConditions == -1) {
            maxChildConditions = dataFrame.variableCount() * (maxLag - minLag + 1);
        }
        boolean unifyMCIConditions = parameters.isUnifyMCIConditions();
        double valueAbsThreshold = parameters.getValueAbsThreshold();

        // if a random seed is not set, generate a random one
        if (randomSeed == null) {
            // The generated seed is kept in the field, so getRandomSeed reports it and later runs
            // on this object reuse it.
            randomSeed = ThreadLocalRandom.current().nextLong();
        }
        // Set the random seed
        conditionalIndependenceTest.seed(randomSeed);

        // This logs the configured parameters, so a -1 limit appears here as -1 rather than the
        // derived value.
        LOGGER.log(Level.INFO, "PCMCI:{0} Run PCMCI using {1}, with parameters:[minLag: {2}, maxLag: {3}, pcAlpha: {4}, maxConditions: {5}, maxCombinations: {6}, alpha: {7}, maxParentConditions: {8}, maxChildConditions: {9}, valueAbsThreshold: {10}] for [variables: {11}, attributes: {12}] using {13} with seed {14}",
                new Object[]{
                        logIdentifier, nThreads <= 0 ? "Parallel Streams" :
                        String.format("Executor Service in %d thread%s", nThreads, nThreads > 1 ? "s" : ""),
                        minLag, maxLag, Arrays.toString(pcAlpha), parameters.getMaxConditions(), maxCombinations, alpha,
                        parameters.getMaxParentConditions(), parameters.getMaxChildConditions(), valueAbsThreshold,
                        dataFrame.variableCount(),
                        dataFrame.attributesCount(), conditionalIndependenceTest.getClass().getName(), randomSeed
                });

        // PC-Stable must finish for every variable before MCI starts. Each MCI task reads the PC
        // parents of its own variable and of every candidate parent's variable.
        long pcTime = runPCStable(minLag, maxLag, pcAlpha, maxConditions, maxCombinations, valueAbsThreshold);
        long mciTime = runMCI(minLag, maxLag, maxParentConditions, maxChildConditions, unifyMCIConditions, alpha, valueAbsThreshold);

        coreTimetaken = System.currentTimeMillis() - coreTimetaken;

        LOGGER.log(Level.INFO, "PCMCI:{0} Core processing time: PCStable: {1} ms, MCI: {2} ms, Total: {3} ms",
                new Object[]{
                        logIdentifier, pcTime, mciTime, coreTimetaken
                });

        return this;
    }

    /**
     * Runs PC Stable algorithm, first stage of PCMCI
     *
     * @param minLag                  Minimum tested lag
     * @param maxLag                  Maximum tested lag
     * @param pcAlpha                 Alpha value used in the independence tests
     * @param maxConditions           Maximum number of conditions in which the variable should be conditioned on.
     * @param maxCombinations         Maximum number of conditions combinations to be tested.
     * @param valueAbsThreshold       Absolute dependency measure value independence test threshold, may be negative
     *                                to consider both positive and negative dependency measures
     * @return Elapsed time in milli seconds
     * @throws ZMLException Exception thrown when pc stable algorithm fails
     */
    private long runPCStable(int minLag, int maxLag, double[] pcAlpha, int maxConditions, int maxCombinations, double valueAbsThreshold) throws ZMLException {
        LOGGER.log(Level.INFO, "PCMCI:{0} Run PC-Stable", new Object[]{logIdentifier});

        long startTime = System.currentTimeMillis();

        // More than one alpha switches on per-variable model selection. A single alpha is used
        // directly and never scored.
        boolean selectOptimalAlpha = pcAlpha.length != 1;
        // The PC stage never tests contemporaneous (lag 0) candidates, even when minLag is 0. Only
        // this local copy changes: runPCMCI passes the original minLag to MCI and keeps it in the
        // field.
        minLag = Math.max(1, minLag);

        // Results are rebuilt on every run. The accumulation maps are replaced only when
        // accumulation is on; otherwise they keep their earlier content, or stay null if never
        // enabled.
        pcParents = new ConcurrentHashMap<>();
        if (accumulatePCResults) {
            minValue = new ConcurrentHashMap<>();
            maxPValue = new ConcurrentHashMap<>();
        }

        try {

            runTasks(
                    pcStableTasks(
                            minLag, maxLag, pcAlpha, maxConditions, maxCombinations, valueAbsThreshold, selectOptimalAlpha
                    ),
                    "pc"
            );

        } catch (Exception exception) {
            // Only a ZMLException thrown directly here passes through unchanged. One thrown inside
            // a task reaches this point wrapped in an ExecutionException by Future.get, so it gets
            // the 4008 wrapper.
            if (exception instanceof ZMLException) {
                throw (ZMLException) exception;
            }
            throw new ZMLException(4008, "cannot run PC-Stable !", exception);
        }


        return System.currentTimeMillis() - startTime;
    }

    /**
     * Create PC stable tasks, a task is created for each variable,
     * callables are used to trigger PC stable execution, each callable is created using a lambda expression
     *
     * @param minLag                  Minimum tested lag
     * @param maxLag                  Maximum tested lag
     * @param pcAlpha                 PC alpha value used in the independence tests
     * @param maxConditions           Maximum number of conditions in which the variable should be conditioned on.
     * @param maxCombinations         Maximum number of conditions combinations to be tested.
     * @param valueAbsThreshold       Absolute dependency measure value independence test threshold, may be negative
     *                                to consider both positive and negative dependency measures
     * @param optimalPCAlpha          Whether to optimized the PC alpha value for each variable
     * @return List of PC Stable tasks
     * @throws ZMLException Thrown when cannot create tasks
     */
    private List<Callable<Void>> pcStableTasks(int minLag, int maxLag, double[] pcAlpha, int maxConditions,
                                               int maxCombinations, double valueAbsThreshold,
                                               boolean optimalPCAlpha) throws ZMLException {

        List<ConditionalIndependenceTest> splitTests = new ArrayList<>();

        for (int variable = 0; variable < dataFrame.variableCount(); variable++) {
            // Each variable's task gets its own split test. The splits are made here, on the
            // calling thread, before any task runs.
            splitTests.add(conditionalIndependenceTest.split());
        }

        return IntStream
                .range(0, dataFrame.variableCount())
                .mapToObj(variable -> (Callable<Void>) () -> runPCStableByVariable(
                        variable, minLag, maxLag, pcAlpha, maxConditions, maxCombinations,
                        valueAbsThreshold, optimalPCAlpha, splitTests.get(variable)))
                .collect(Collectors.toList());
    }

    /**
     * Run PC Stable for one variable against all the contemporaneous and lagged variables.
     * PC algorithm is run once for each PC alpha value.
     *
     * @param variable                    Variable to process
     * @param minLag                      Minimum tested lag
     * @param maxLag                      Maximum tested lag
     * @param pcAlpha                     The vector of pc stable algorithm alpha significance values
     *                                    if only one alpha value, then its the overall alpha, else the value
     *                                    with the lowest model selection criterion is retained
     * @param maxConditions               Maximum number of conditions in which the variable should be conditioned on.
     * @param maxCombinations             Maximum number of conditions combinations to be tested.
     * @param valueAbsThreshold           Absolute dependency measure value independence test threshold, may be negative
     * @param optimalPCAlpha              Whether an optimization of the alpha significance threshold for independence
     *                                    tests is done
     * @param conditionalIndependenceTest Test of conditional independence
     * @return Always null to conform to {@link Callable} functional interface without a checked exception
     * @throws ZMLException Exceptions wrapping any encountered error
     */
    private Void runPCStableByVariable(int variable, int minLag, int maxLag, double[] pcAlpha, int maxConditions,
                                       int maxCombinations, double valueAbsThreshold, boolean optimalPCAlpha,
                                       ConditionalIndependenceTest conditionalIndependenceTest) throws ZMLException {

        int nPCAlphas = pcAlpha.length;
        int optimalIndex = 0;
        // Starting at Double.MAX_VALUE means any finite score replaces it. If no score is lower,
        // or selection is off, the first alpha's result (index 0) is kept.
        double minScore = Double.MAX_VALUE;
        double score;
        PCResult[] results = new PCResult[nPCAlphas];

        for (int alphaIndex = 0; alphaIndex < nPCAlphas; alphaIndex++) {
            results[alphaIndex] = runPCStableSingle(
                    variable, minLag, maxLag, pcAlpha[alphaIndex],
                    maxConditions, maxCombinations, valueAbsThreshold, conditionalIndependenceTest
            );
            if (optimalPCAlpha) {
                score = conditionalIndependenceTest.getModelSelectionCriterion(
                        variable, results[alphaIndex].getParents(), maxLag
                );
                if (score < minScore) {
                    minScore = score;
                    optimalIndex = alphaIndex;
                }

            }
        }
        // Tasks write concurrently, but each task only writes the key of its own variable.
        pcParents.put(variable, results[optimalIndex].getParents());
        if (accumulatePCResults) {
            minValue.put(
                    variable, results[optimalIndex].getValMin());
            maxPValue.put(variable, results[optimalIndex].getpMax());

        }

        return null;
    }

    /**
     * Run PC Stable for one variable against all the contemporaneous and lagged variables,
     * with a single PC alpha value.
     *
     * @param variable                    Variable to process
     * @param minLag                      Minimum tested lag
     * @param maxLag                      Maximum tested lag
     * @param pcAlpha                     The pc stable algorithm alpha significance value
     * @param maxConditions               Maximum number of conditions in which the variable should be conditioned on.
     * @param maxCombinations             Maximum number of conditions combinations to be tested.
     * @param valueAbsThreshold           Absolute dependency measure value independence test threshold, may be negative
     * @param conditionalIndependenceTest Test of conditional independence
     * @return {@link PCResult} holding the retained parents, and the accumulated values if requested
     * @throws ZMLException Exceptions wrapping any encountered error
     */
    private PCResult runPCStableSingle(int variable, int minLag, int maxLag, double pcAlpha, int maxConditions,
                                       int maxCombinations, double valueAbsThreshold,
                                       ConditionalIndependenceTest conditionalIndependenceTest) throws ZMLException {

        // Candidate parents are int[] pairs of {variable, lag}. Maps and list lookups below match
        // them by array identity, so entries must be the same array objects carried through the
        // rounds.
        List<int[]> parents = linkAssumptions.links(variable, minLag, maxLag, dataFrame.variableCount());
        List<int[]> nonSignificantParents = new ArrayList<>();
        List<int[][]> combinations = null;
        Map<int[], Double> minValues = new HashMap<>();
        // It is null unless accumulation is on.
        Map<int[], Double> maxPValues = null;

        if (accumulatePCResults) {
            maxPValues = new HashMap<>();
        }
        double[] testResult;

        for (int conditionalDimension = 0; conditionalDimension < maxConditions; conditionalDimension++) {

            // The non-significant set is rebuilt for each conditioning dimension; removals only
            // apply within the round that found them.
            nonSignificantParents.clear();

            // not enough parents left to build conditions of this dimension
            if (parents.size() - 1 < conditionalDimension) {
                // A parent is conditioned only on the other remaining parents. With 3 parents
                // left, dimension 3 would need 3 others, and only 2 exist.
                break;
            }

            int nParents = parents.size();
            for (int parentIndex = 0; parentIndex < nParents; parentIndex++) {

                int[] parent = parents.get(parentIndex);
                // This copy keeps the shared parents list unchanged while the tested parent is
                // removed from its own conditioning domain.
                List<int[]> combinationsDomain = new ArrayList<>(parents);

                // the tested parent is excluded from its own conditions
                if (combinationsDomain.contains(parent)) {
                    combinationsDomain.remove(parent);
                }

                combinations = Combinations.combinations(
                        combinationsDomain.toArray(new int[combinationsDomain.size()][]), conditionalDimension, maxCombinations
                );
                for (int combinationIndex = 0; combinationIndex < combinations.size(); combinationIndex++) {

                    // The child is always the processed variable at lag 0.
                    int[] child = new int[]{variable, 0};
                    List<int[]> conditions = Arrays.stream(combinations.get(combinationIndex)).collect(Collectors.toList());

                    testResult = conditionalIndependenceTest.runTest(
                            parent, child, conditions,
                            maxLag, cutOff, significance, valueAbsThreshold
                    );

                    if (testResult != null) {
                        // min absolute dependency measure value
                        if (!Double.isNaN(testResult[0])) {
                            // The minimum absolute measure accumulates across all conditioning
                            // sets and all dimensions for this parent. It later drives the parent
                            // ordering.
                            minValues.put(
                                    parent,
                                    Math.min(
                                            Math.abs(testResult[0]),
                                            minValues.getOrDefault(parent, Double.MAX_VALUE)
                                    )
                            );
                        }
                        // max p-value by condition
                        if (accumulatePCResults) {
                            // Double.MIN_VALUE is the smallest positive double, so a p-value of
                            // exactly 0 is stored as that value.
                            maxPValues.put(
                                    parent,
                                    Math.max(
                                            testResult[1],
                                            maxPValues.getOrDefault(parent, Double.MIN_VALUE)
                                    )
                            );
                        }
                        // A p-value above pcAlpha means independence under this conditioning set.
                        // The parent is dropped, and no further combinations are tried for it in
                        // this round.
                        if (testResult[1] > pcAlpha) {
                            nonSignificantParents.add(parent);
                            break;
                        }
                    }
                }
            }

            // remove non-significant parents
            int nNonSignificantParents = nonSignificantParents.size();
            for (int parentIndex = 0; parentIndex < nNonSignificantParents; parentIndex++) {
                // The next parents list is rebuilt only from minValues keys. A parent with no
                // non-NaN measure in any test never gets an entry, so it drops out too.
                minValues.remove(nonSignificantParents.get(parentIndex));
            }

            // sort parents by decreasing absolute value, ties broken by variable index then by lag
            parents = minValues
                    .entrySet()
                    .stream()
                    .sorted((entry1, entry2) -> {
                        // Values were stored as absolute values. Stronger parents come first, so
                        // later limits on condition counts keep the strongest ones.
                        int comp = Double.compare(Math.abs(entry2.getValue()), Math.abs(entry1.getValue()));
                        if (comp != 0) {
                            return comp;
                        }
                        int[] key1 = entry1.getKey();
                        int[] key2 = entry2.getKey();
                        comp = Integer.compare(key1[0], key2[0]);
                        if (comp != 0) {
                            return comp;
                        }
                        return Integer.compare(key1[1], key2[1]);
                    })
                    .map(x -> x.getKey())
                    .collect(Collectors.toList());

        }

        // Without accumulation, only the parent list is returned. runPCStableByVariable then reads
        // neither value map.
        return accumulatePCResults ? new PCResult(parents, maxPValues, minValues) : new PCResult(parents, null, null);
    }

    /**
     * Run the momentary conditional independence (MCI) condition independence test
     *
     * @param minLag                  Minimum tested lag
     * @param maxLag                  Maximum tested lag
     * @param maxParentConditions     Maximum number of conditions to control for parents
     * @param maxChildConditions      Maximum number of conditions to control for child
     * @param unifyMCIConditions      Whether some parental conditions considered to control for the child are used
     *                                to control for the parent
     * @param alpha                   Significance threshold
     * @param valueAbsThreshold       Absolute dependency measure value independence test threshold, may be negative
     *                                to consider both positive and negative dependency measures
     * @return Time elapsed in creating and running MCI tasks in milliseconds
     * @throws ZMLException Thrown when cannot run MCI
     */
    private long runMCI(int minLag, int maxLag, int maxParentConditions, int maxChildConditions,
                        boolean unifyMCIConditions, double alpha, double valueAbsThreshold) throws ZMLException {

        LOGGER.log(Level.INFO, "PCMCI:{0} Run MCI", new Object[]{logIdentifier});

        long startTime = System.currentTimeMillis();
        significantLinks = new ArrayList<>();

        try {

            for (List<SignificantLink> significantLinksByVariable : runTasks(
                    mciTasks(minLag, maxLag, maxParentConditions, maxChildConditions,
                            unifyMCIConditions, alpha, valueAbsThreshold),
                    "mci")
                    ) {

                // invokeAll returns futures in task order, so links are appended variable by
                // variable, in index order.
                significantLinks.addAll(significantLinksByVariable);
            }

        } catch (Exception exception) {
            if (exception instanceof ZMLException) {
                throw (ZMLException) exception;
            }
            throw new ZMLException(4009, "cannot run MCI !", exception);

        }

        return System.currentTimeMillis() - startTime;
    }

    /**
     * Create MCI Callable tasks, callables are used to trigger MCI execution,
     * a task is created for each variable, each callable is created using a lambda expression
     *
     * @param minLag                  Minimum tested lag
     * @param maxLag                  Maximum tested lag
     * @param maxParentConditions     Maximum number of conditions to control for parents
     * @param maxChildConditions      Maximum number of conditions to control for child
     * @param unifyMCIConditions      Whether some parental conditions considered to control for the child are used
     *                                to control for the parent
     * @param alpha                   Significance threshold
     * @param valueAbsThreshold       Absolute dependency measure value independence test threshold, may be negative
     *                                to consider both positive and negative dependency measures
     * @return List of MCI Callable tasks
     * @throws ZMLException Thrown when cannot create MCI tasks
     */
    private List<Callable<List<SignificantLink>>> mciTasks(int minLag, int maxLag, int maxParentConditions,
                                                           int maxChildConditions, boolean unifyMCIConditions, double alpha,
                                                           double valueAbsThreshold) throws ZMLException {

        List<ConditionalIndependenceTest> splitTests = new ArrayList<>();
        for (int variable = 0; variable < dataFrame.variableCount(); variable++) {
            splitTests.add(conditionalIndependenceTest.split());
        }

        return IntStream
                .range(0, dataFrame.variableCount())
                .mapToObj(variable -> (Callable<List<SignificantLink>>) () -> runMCIByVariable(
                        variable, minLag, maxLag, maxParentConditions, maxChildConditions, unifyMCIConditions, alpha,
                        valueAbsThreshold, splitTests.get(variable)))
                .collect(Collectors.toList());
    }

    /**
     * Run the MCI tests between one variable and each of its candidate parents
     *
     * @param variable                    Variable to process
     * @param minLag                      Minimum tested lag
     * @param maxLag                      Maximum tested lag
     * @param maxParentConditions         Maximum number of conditions to control for parents
     * @param maxChildConditions          Maximum number of conditions to control for child
     * @param unifyMCIConditions          Whether some parental conditions considered to control for the child are used
     * @param alpha                       Significance threshold
     * @param conditionalIndependenceTest Test of conditional independence
     * @param valueAbsThreshold           Absolute dependency measure value independence test threshold, may be negative
     * @return List of {@link SignificantLink} representing the significant relations between each variable and its parents
     * @throws ZMLException Throw exceptions encountered by running the tests
     */
    private List<SignificantLink> runMCIByVariable(int variable, int minLag, int maxLag, int maxParentConditions,
                                                   int maxChildConditions, boolean unifyMCIConditions, double alpha,
                                                   double valueAbsThreshold,
                                                   ConditionalIndependenceTest conditionalIndependenceTest)
            throws ZMLException {

        List<int[]> parents = linkAssumptions.links(variable, minLag, maxLag, dataFrame.variableCount());
        ArrayList<SignificantLink> significantLinks = new ArrayList<>();

        int[] child = new int[]{variable, 0};
        double[] testResult;
        for (int[] parent : parents) {

            // get parental condition for parent and child at its respective lag
            List<int[]> parentConditions = pcParents.get(parent[0]);
            // The tested parent must not also appear as a condition on the child side.
            List<int[]> childConditions = pcParents.get(variable).stream()
                    // exclude parent
                    .filter(variableLag -> variableLag[0] != parent[0] ||
                            variableLag[1] != parent[1])
                    .collect(Collectors.toList());

            // fit the number of conditions to be considered in each parent set, need use of unifyMCIConditions
            int availableParentConditions = parentConditions.size();
            int availableChildConditions = childConditions.size();
            int parentConditionsSize = Math.min(availableParentConditions, maxParentConditions);
            int childConditionsSize = Math.min(availableChildConditions, maxChildConditions);

            // if unifyMCIConditions was requested, and remaining conditions require a reallocation
            if (unifyMCIConditions && parentConditionsSize + childConditionsSize <= maxParentConditions + maxChildConditions) {
                if (parentConditionsSize < availableParentConditions) {
                    parentConditionsSize += Math.min(
                            availableParentConditions - parentConditionsSize,
                            maxChildConditions + maxParentConditions - parentConditionsSize - childConditionsSize
                    );
                } else if (childConditionsSize < availableChildConditions) {
                    childConditionsSize += Math.min(
                            availableChildConditions - childConditionsSize,
                            maxChildConditions + maxParentConditions - parentConditionsSize - childConditionsSize
                    );
                }
            }

            // lag the parent conditions with the lag of the parent
            // keep only the required number of conditions
            List<int[]> lagShiftedParentConditions = parentConditions.stream().
                    limit(parentConditionsSize).
                    map(variableLag -> new int[]{variableLag[0],
                            variableLag[1] + parent[1]}).
                    collect(Collectors.toList());

            // keep only the required number of child conditions, excluding the parent
            List<int[]> conditions = childConditions.stream().
                    limit(childConditionsSize).
                    filter(variableLag -> variableLag[0] != parent[0] ||
                            variableLag[1] != parent[1])
                    .collect(Collectors.toList());

            // Arrays compare by identity, so duplicates are found by comparing variable and lag
            // values. A shifted parent condition already among the child conditions is not added
            // twice.
            for (int[] laggedPCParentOfParent : lagShiftedParentConditions) {
                if (
                        conditions.stream()
                                .filter(pcParentOfChild -> pcParentOfChild[0] == laggedPCParentOfParent[0] &&
                                        pcParentOfChild[1] == laggedPCParentOfParent[1])
                                .count() == 0) {

                    conditions.add(laggedPCParentOfParent);
                }
            }

            // run condition independence test

            testResult = conditionalIndependenceTest.runTest(
                    parent, child, conditions,
                    maxLag, cutOff, significance, valueAbsThreshold
            );

            // A link is kept only if it passes both the value threshold and alpha. A null result
            // means no link.
            if (testResult != null && Math.abs(testResult[0]) >= valueAbsThreshold && testResult[1] <= alpha) {

                // Result slots 2 and 3 carry attribute indices for the parent and child variables
                // and are truncated to int.
                significantLinks.add(new SignificantLink(
                        dataFrame.getVariableName(parent[0]),
                        dataFrame.getVariableAttributeName(parent[0], (int) testResult[2]),
                        dataFrame.getVariableName(variable),
                        dataFrame.getVariableAttributeName(variable, (int) testResult[3]),
                        parent[1],
                        testResult[0],
                        testResult[1]
                ));
            }
        }

        // With a coverage count set, only the strongest links by absolute value are kept for this
        // variable. The returned sublist is a view backed by the local list.
        if (!significantLinks.isEmpty() && coverageCountByVariable != -1) {
            significantLinks.sort((link1, link2) -> Double.compare(Math.abs(link2.getValue()), Math.abs(link1.getValue())));
            return significantLinks.subList(0, Math.min(significantLinks.size(), coverageCountByVariable));
        }

        return significantLinks;
    }

    /**
     * Run tasks in a thread pool, with a thread factory to name threads if provided
     *
     * @param tasks          Tasks to run, for each variable, one task is created
     * @param taskIdentifier String identifying the task, used to create the thread factory
     * @param <V>            Result of the task, as list elements
     * @return List of {@link Callable} execution results
     * @throws ZMLException         Exception thrown when execution fails
     * @throws InterruptedException Exception thrown when interrupted while waiting for the tasks
     * @throws ExecutionException   Exception thrown when task execution fails
     */
    private <V> List<V> runTasks(List<Callable<V>> tasks, String taskIdentifier)
            throws ZMLException, InterruptedException, ExecutionException {

        ExecutorService executorService = null;

        boolean shutdown = false;
        try {
            // 0 or negative thread count uses the common fork join pool
            if (nThreads >= 1) {
                shutdown = true;
                executorService = threadIdentifier != null ?
                        Executors.newFixedThreadPool(nThreads, new ThreadFactory() {
                            private int counter = 0;

                            @Override
                            public Thread newThread(Runnable runnable) {
                                // Threads are named prefix-task-n, for example "run-pc-1". The
                                // counter is per pool, so numbering restarts for each stage.
                                return new Thread(runnable, PCMCI.this.threadIdentifier + "-" + taskIdentifier + "-" + ++counter);
                            }
                        }) :
                        // let threads get default names
                        Executors.newFixedThreadPool(nThreads);
            } else {
                executorService = ForkJoinPool.commonPool();
            }

            List<V> results = new ArrayList<>();
            for (Future<V> callableTask :
                    executorService.invokeAll(tasks)) {
                // get blocks until each task finishes and rethrows a task failure as
                // ExecutionException. Results keep the order of the task list.
                results.add(callableTask.get());
            }
            return results;

        } finally {
            // shutdown only if a private executor service was created
            if (shutdown) {
                // The shutdown flag is set before the pool is built. If construction throws,
                // executorService is still null here.
                executorService.shutdown();
            }
        }
    }

    /**
     * If multiple links (between the same variables at different lags) are retained, returns
     * the link with the highest value
     *
     * @return The same PCMCI object
     */
    public PCMCI retainTopValuedLinks() {

        // keep the link with max value
        BinaryOperator<SignificantLink> pruningOperator = (link1, link2) -> link1.getValue() >= link2.getValue() ? link1 : link2;

        return mergeLinks(pruningOperator);
    }

    /**
     * If multiple links (between the same variables at different lags) are retained, returns
     * the link with the lowest p-Value
     *
     * @return The same PCMCI object
     */
    public PCMCI retainMostSignificantLinks() {

        // keep the link with min p-value
        BinaryOperator<SignificantLink> pruningOperator = (link1, link2) -> link1.getPValue() <= link2.getPValue()? link1 : link2;

        return mergeLinks(pruningOperator);
    }

    /**
     * If multiple links (between the same variables at different lags) are retained,
     * the link selected by the binary operator is retained.
     *
     * @param pruningOperator Binary operator applied on links with multi edges
     * @return The same PCMCI object
     */
    private PCMCI mergeLinks(BinaryOperator<SignificantLink> pruningOperator) {

        // Links are keyed by parent and child names only, so links at different lags between the
        // same variables collapse into one. toMap builds a HashMap, so the earlier list order is
        // lost; sort again afterwards if order matters.
        significantLinks = new ArrayList<>(
                significantLinks.stream().collect(Collectors.toMap(
                        link -> link.getParent() + "->" + link.getChild(),
                        link -> link,
                        pruningOperator))
                        .values());

        return this;
    }

    /**
     * Sort links by DESC absolute value
     *
     * @return The same PCMCI object
     */
    public PCMCI sortLinksByMaxValue() {

        // List.sort is stable, so links with equal absolute values keep their relative order.
        significantLinks.sort((link1, link2) -> Double.compare(Math.abs(link2.getValue()), Math.abs(link1.getValue())));
        return this;
    }

    /**
     * Sort links by ASC pValue
     *
     * @return The same PCMCI object
     */
    public PCMCI sortLinksByMinPValue() {

        significantLinks.sort(Comparator.comparingDouble(SignificantLink::getPValue));
        return this;
    }

    /**
     * Remove cyclic edges and self loops
     *
     * @return The same PCMCI object
     */
    public PCMCI discardCyclicLinks() {

        long cycleRemovalTime = System.currentTimeMillis();

        //sort links by decreasing values to avoid discarding high weight edges

        significantLinks.sort((link1, link2) -> Double.compare(
                Math.abs(link2.getValue()), Math.abs(link1.getValue())
        ));

        // Vertices are variable names without lags. A lagged link from a variable to itself
        // therefore counts as a self-loop.
        SimpleDirectedWeightedGraph<String, DefaultWeightedEdge> graph = new SimpleDirectedWeightedGraph<>(DefaultWeightedEdge.class);

        CycleDetector<String, DefaultWeightedEdge> cycleDetector = null;
        DefaultWeightedEdge edge = null;
        SignificantLink significantLink = null;
        String parent = null;
        String child = null;
        int nLinks = significantLinks.size();

        //remove cycles greedily, avoiding removing high weight edges
        for (int linkIndex = 0; linkIndex < nLinks; ) {

            significantLink = significantLinks.get(linkIndex);

            parent = significantLink.getParent();
            child = significantLink.getChild();

            if (!graph.containsVertex(parent)) {
                graph.addVertex(parent);
            }
            if (!graph.containsVertex(child)) {
                graph.addVertex(child);
            }

            try {

                // Links are added strongest first, so a link closing a cycle is always weaker than
                // the edges already in the graph. In a simple graph, a repeated parent-to-child
                // pair returns null here and adds no edge. No new cycle can then appear, so that
                // link is kept.
                edge = graph.addEdge(parent, child);

            } catch (IllegalArgumentException loopException) {

                // cycle detected with loop
                significantLinks.remove(linkIndex);
                --nLinks;
                continue;

            }

            // The detector is rebuilt after each insertion and checks the whole graph.
            cycleDetector = new CycleDetector<>(graph);

            if (cycleDetector.detectCycles()) {

                // The edge is removed from the graph as well, so later links are tested without
                // it.
                graph.removeEdge(edge);
                significantLinks.remove(linkIndex);
                --nLinks;

            } else {

                linkIndex += 1;
            }
        }

        cycleRemovalTime = System.currentTimeMillis() - cycleRemovalTime;
        LOGGER.log(Level.INFO, "PCMCI:{0} Cycle elimination time: {1} ms",
                new Object[]{
                        logIdentifier, cycleRemovalTime
                });

        return this;
    }

    /**
     * Returns the input dataframeDataset
     *
     * @return Input {@link DataFrame} dataframeDataset
     */
    public DataFrame getDataFrame() {
        return dataFrame;
    }

    /**
     * Returns the configured {@link ConditionalIndependenceTest}
     *
     * @return {@link ConditionalIndependenceTest} object
     */
    public ConditionalIndependenceTest getConditionalIndependenceTest() {
        return conditionalIndependenceTest;
    }

    /**
     * Returns the configured link assumptions
     *
     * @return {@link LinkAssumptions} object
     */
    public LinkAssumptions getLinkAssumptions() {
        return linkAssumptions;
    }

    /**
     * Returns the current {@link CutOff} value
     *
     * @return Current {@link CutOff} value
     */
    public CutOff getCutOff() {
        return cutOff;
    }

    /**
     * Set the {@link CutOff} value
     *
     * @param cutOff {@link CutOff} enumeration value
     * @return Same PCMCI object
     */
    public PCMCI setCutOff(CutOff cutOff) {
        this.cutOff = cutOff;
        return this;
    }

    /**
     * Returns the conditional independence test significance levels
     *
     * @return The significance analytic or permutations
     */
    public Significance getSignificane() {
        return significance;
    }

    /**
     * Sets the conditional independence test significance levels
     *
     * @param significance The significance analytic or permutations
     * @return Same PCMCI object
     */
    public PCMCI setSignificane(Significance significance) {
        this.significance = significance;
        return this;
    }

    /**
     * Returns the number of threads created. defaults:1
     *
     * @return Number of threads used for parallel tests runs
     */
    public int getThreads() {
        return nThreads;
    }

    /**
     * Set the number of threads created. defaults:1
     *
     * @param nThreads Number of threads
     * @return Same PCMCI object
     */
    public PCMCI setThreads(int nThreads) {
        this.nThreads = nThreads;
        return this;
    }

    /**
     * Returns the used random seed in permutation test, monte carlo
     *
     * @return Random seed
     */
    public Long getRandomSeed() {
        return randomSeed;
    }

    /**
     * Sets the used random seed in permutation test, monte carlo
     *
     * @param randomSeed Random seed
     * @return Same PCMCI object
     */
    public PCMCI setRandomSeed(Long randomSeed) {
        this.randomSeed = randomSeed;
        return this;
    }

    /**
     * Sets the execution identifier, used as thread identifier and log annotation
     *
     * @param executionIdentifier String identifying the algorithm execution
     * @return Same PCMCI object
     */
    public PCMCI setExecutionIdentifier(String executionIdentifier) {
        if (executionIdentifier != null) {
            // A null identifier leaves both identifiers unchanged. Otherwise, the log annotation
            // gets the same padding as setLogIdentifier.
            logIdentifier = " " + executionIdentifier + " :";
            threadIdentifier = executionIdentifier;
        }
        return this;
    }

    /**
     * Returns the used prefix for threads names
     *
     * @return Thread names prefix
     */
    public String getThreadIdentifier() {
        return threadIdentifier;
    }

    /**
     * Sets the used prefix for threads names
     *
     * @param threadIdentifier String used as prefix for names of threads used to execute the tests
     * @return Same PCMCI object
     */
    public PCMCI setThreadIdentifier(String threadIdentifier) {
        this.threadIdentifier = threadIdentifier;
        return this;
    }

    /**
     * Returns the log annotation
     *
     * @return Log annotation
     */
    public String getLogIdentifier() {
        return logIdentifier;
    }

    /**
     * Set the logger identifier
     *
     * @param logIdentifier String used to annotate log messages
     * @return Same PCMCI object
     */
    public PCMCI setLogIdentifier(String logIdentifier) {
        this.logIdentifier = " " + logIdentifier + " :";
        return this;
    }

    /**
     * Returns true if the partial dependency measure values and their p-values are retained.
     * Sets false by default
     *
     * @return True if the PC Stable should retain the dependency measures values
     */
    public boolean accumulatePCResults() {
        return accumulatePCResults;
    }

    /**
     * Set false to not retain the PC Stable dependency measures values. Sets false by default
     *
     * @param accumulatePCResults Whether the PC stable dependency measures should be retained
     * @return Same PCMCI object
     */
    public PCMCI doAccumulatePCResults(boolean accumulatePCResults) {
        this.accumulatePCResults = accumulatePCResults;
        return this;
    }

    /**
     * Returns the count of dependencies retained for each variable after MCI
     *
     * @return -1 to retain all links, the count of strongest dependencies otherwise
     */
    public int getCoverageCountByVariable() {
        return coverageCountByVariable;
    }

    /**
     * Limit the number of dependencies for each variable, sorted by decreasing absolute value,
     * defaults to -1, retains all dependencies
     *
     * @param coverageCountByVariable -1 to retain all links, the count of strongest dependencies otherwise
     * @return Same PCMCI object
     */
    public PCMCI setCoverageCountByVariable(int coverageCountByVariable) {
        this.coverageCountByVariable = coverageCountByVariable;
        return this;
    }

    /**
     * Returns a mapping of tested links with the maximum p-Value involing each variable
     *
     * @return A mapping of the variable index to the list conditional independence
     * tests maximum p-values
     */
    public ConcurrentHashMap<Integer, Map<int[], Double>> getMaxPValue() {
        // This is null unless accumulation was enabled before a run.
        return maxPValue;
    }

    /**
     * Returns a mapping of tested links with the minimum dependency measure involving each variable
     *
     * @return A mapping of the variable index to the list conditional independence
     * tests minimum absolute dependency measure values
     */
    public ConcurrentHashMap<Integer, Map<int[], Double>> getMinValues() {
        return minValue;
    }

    /**
     * Return a mapping of each variable with its respective list of most significant variable parent-lag identified in PC Stable
     *
     * @return Mapping of random variables to their respective parents-lag most significant conditions in PC Stable
     */
    public ConcurrentHashMap<Integer, List<int[]>> getPCParents() {
        return pcParents;
    }

    /**
     *  Convenience method returns the grouping of links to a mapping of each parent with the list of its childs
     *
     * @return Mapping of each parent with the list of its childs
     */
    public Map<String, List<SignificantLink>> getParentGroupedLinks() {

        // Each group lists links in their current list order.
        return significantLinks.stream().collect(Collectors.groupingBy(link -> link.getParent()));
    }

    /**
     * Convenience method returns the grouping of links to a mapping of each child with the list of its parents
     *
     * @return Mapping of each child with the list of its parents
     */
    public Map<String, List<SignificantLink>> getChildGroupedLinks() {

        return significantLinks.stream().collect(Collectors.groupingBy(link -> link.getChild()));
    }

    /**
     * Returns the retained {@link SignificantLink} list
     *
     * @return List of {@link SignificantLink} representing the PCMCI link results
     */
    @Override
    public List<SignificantLink> getLinks() {
        // This is the live list, so sorting or pruning calls made later also change what callers
        // hold.
        return significantLinks;
    }

    /**
     * Returns the graph representing the data
     *
     * @return {@link CPDAG} representing the significant dependencies
     */
    @Override
    public CPDAG getGraph() {

        // The vertex range comes from the minLag and maxLag fields set by runPCMCI. Before any
        // run, both are 0.
        CPDAG cpdag = new CPDAG();

        Vertex vertex;
        HashMap<String, Vertex> vertexMap = new HashMap<>();


        // parent vertices
        for (String variableName : dataFrame.getVariableNames()) {
            for (int lag = minLag; lag <= maxLag; lag++) {
                vertex = new Vertex(variableName, lag);
                cpdag.addVertex(vertex);
                // Vertex keys join the name and the lag, for example "x" and 2 give "x2". Edges
                // below look up vertices by the same key.
                vertexMap.put(variableName + lag, vertex);
            }
        }

        // contemporaneous vertices
        if (minLag > 0) {
            for (String variableName : dataFrame.getVariableNames()) {
                vertex = new Vertex(variableName, 0);
                cpdag.addVertex(vertex);
                vertexMap.put(variableName + 0, vertex);
            }
        }

        Vertex source;
        Vertex target;

        for (SignificantLink significantLink : significantLinks) {

            target = vertexMap.get(significantLink.getChild() + 0);

            // A lagged link is directed from the past parent vertex to the present child.
            if (significantLink.getLag() > 0) {
                source = vertexMap.get(significantLink.getParent() + significantLink.getLag());


                cpdag.addDirectedEdge(source, target, significantLink.getValue());
            } else {

                source = vertexMap.get(significantLink.getParent() + 0);

                // A contemporaneous link has no time order, so it becomes undirected. A pair
                // already linked is skipped.
                if (!cpdag.containsEdge(source, target)) {
                    cpdag.addUndirectedEdge(source, target, significantLink.getValue());
                }
            }
        }

        return cpdag;
    }
}
