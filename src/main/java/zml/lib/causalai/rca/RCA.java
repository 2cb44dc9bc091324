/*
 * Finds likely root causes of one or more query features in a DataFrame that is not multivariate.
 * run validates and cleans the data, finds causal links with PCMCI using partial-correlation
 * tests, and turns the kept links into a directed graph whose edges point from effect to cause.
 * From each query feature, a depth-first search collects scored causal trails into the rca map. A
 * breadth-first pass then finds features that at least two query features reach, scores them over
 * Yen k-shortest paths, and stores the best in commonCauses. Thread count, identifier and seed
 * must be set before run, because they are passed to PCMCI; results are read through the getters
 * afterwards.
 */
package zml.lib.causalai.rca;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jgrapht.alg.shortestpath.YenShortestPathIterator;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;
import org.jgrapht.traverse.BreadthFirstIterator;

import zml.lib.causalai.conditionalindependence.ConditionalIndependenceTest;
import zml.lib.causalai.conditionalindependence.PartialCorrelation;
import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.discovery.pcmci.LinkAssumptions;
import zml.lib.causalai.discovery.pcmci.PCMCI;
import zml.lib.causalai.discovery.pcmci.PCMCIParameters;
import zml.lib.causalai.discovery.pcmci.SignificantLink;
import zml.lib.causalai.graph.GraphTrail;
import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;

/**
 * run writes the result fields without synchronization, and each call replaces them, so the
 * getters only describe the latest run on this instance.
 */
public class RCA {
    private static final Logger LOGGER = Logger.getLogger(RCA.class.getName());

    /**
     * run checks this bound after zero-variance columns are removed, or before noise is added when
     * variance is forced.
     */
    private static final int MIN_FEATURES = 3;
    private static final int MIN_SAMPLES = 10;

    /**
     * Passed to PCMCI as its thread count; both the constructor and setThreads write it.
     */
    private int threads = 1;

    private String identifier = null;
    private Long randomSeed = null;

    /**
     * Maps each query feature name to its trails, sorted by descending score. Each completed
     * traversal step builds a new map, but run does not clear this field at its start, so a run
     * that throws keeps the previous result here.
     */
    private HashMap<String, List<GraphTrail<String, Double, Double>>> rca = null;
    /**
     * Reset to null at the start of every run; maps a feature name to its combined common-cause
     * score.
     */
    private LinkedHashMap<String, Double> commonCauses = null;

    /**
     * Names of the zero-variance columns the last run dropped; null when variance was forced or no
     * column was constant.
     */
    private Set<String> invalidFeatures = null;

    public RCA() {

    }

    public RCA(int threads) {
        this.threads = threads;
    }

    /**
     * Steps run in this order: validation, variance handling, link assumptions, PCMCI, graph
     * building, trail search, common-cause scoring. An inclusion entry maps a feature to the only
     * features allowed in its link list, and an exclusion entry to the features left out of it.
     * Bad data raises InputDataException, and a feature that is a key in both maps raises
     * ParameterException. Returns this, so callers can chain the getters.
     */
    public RCA run(DataFrame dataFrame, RCAParameters parameters, String[] queryFeatures, final HashMap<String, HashSet<String>> featureInclusions, 
            final HashMap<String, HashSet<String>> featureExclusions) throws ZMLException {
        commonCauses = null;
        invalidFeatures = null;

        if(dataFrame.isMultivariate()) {
            throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "DataFrame instance should be of uni-variate type !");
        }

        if(dataFrame.sampleCount() < MIN_SAMPLES) {
            throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, String.format("Atleast %d samples are needed !", MIN_SAMPLES));
        }

        // Column names as they were before any zero-variance removal; every existence check below
        // runs against this set.
        final HashSet<String> features = new HashSet<>(Arrays.asList(dataFrame.getVariableNames()));

        for(int featureIndex = 0; featureIndex < queryFeatures.length; featureIndex++) {
            if(!features.contains(queryFeatures[featureIndex])) {
                throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, 
                        String.format("DataFrame does not contain data for query feature: %s !", queryFeatures[featureIndex]));
            }
        }

        // Every key and value in both maps must name a column. A key present in both maps is
        // rejected because the link-assumption step below would apply only its inclusion list.
        if(featureExclusions != null || featureInclusions != null) {
            final HashSet<String> featuresFromInclAndExcl = new HashSet<>();
            final HashSet<String> featuresWithInclusions = new HashSet<>();

            if(featureInclusions != null) {
                featuresWithInclusions.addAll(featureInclusions.keySet());

                for(final String feature: featuresWithInclusions) {
                    featuresFromInclAndExcl.addAll(featureInclusions.get(feature));
                }
            }

            if(featureExclusions != null) {
                for(final Map.Entry<String, HashSet<String>> featureAndExclusions: featureExclusions.entrySet()) {
                    if(featuresWithInclusions.contains(featureAndExclusions.getKey())) {
                        throw new ParameterException(4027, "Same feature cannot be present in both inclusions and exclusions !");
                    }

                    featuresFromInclAndExcl.add(featureAndExclusions.getKey());
                    featuresFromInclAndExcl.addAll(featureAndExclusions.getValue());
                }
            }

            for(final String feature: featuresFromInclAndExcl) {
                if(!features.contains(feature)) {
                    throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, 
                            String.format("DataFrame does not data for feature: %s from domain input !", feature));
                }
            }
        }

        // With forced variance, constant columns are kept and each of their samples gets uniform
        // noise in [0, errorFactor), so the independence tests see data that is not constant. No
        // copy is made here, so the passed DataFrame itself is the one updated.
        if(parameters.getForceVariance()) {
            if(dataFrame.variableCount() < MIN_FEATURES) {
                throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, String.format("Atleast %d features are needed !", MIN_FEATURES));
            }

            final ThreadLocalRandom random = ThreadLocalRandom.current();
            final double errorFactor = parameters.getErrorFactor();

            dataFrame.updateVariablesIf(featureData -> {
                try {
                    return new BasicStatistics(featureData).isZeroVariance();
                } catch (InputDataException exception) {
                    throw new RuntimeException();
                }
            }, sample -> sample + random.nextDouble() * errorFactor);
        } else {
            // Without forced variance, constant columns are dropped. Their indices are collected
            // first so that all checks pass before the single removal call.
            final List<Integer> zeroVarianceFeatures = new ArrayList<>();

            for(int featureIndex = 0; featureIndex < dataFrame.variableCount(); featureIndex++) {
                if(new BasicStatistics(dataFrame.getVariable(featureIndex)).isZeroVariance()) {
                    zeroVarianceFeatures.add(featureIndex);
                }
            }

            if(!zeroVarianceFeatures.isEmpty()) {
                if(zeroVarianceFeatures.size() == dataFrame.variableCount()) {
                    throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "DataFrame does not contain any valid featues !");
                }

                // Example: 5 columns with 3 constant leaves 2 valid ones, which is below 3, so the
                // run is rejected.
                if((dataFrame.variableCount()-zeroVarianceFeatures.size()) < MIN_FEATURES) {
                    throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, String.format("Atleast %d valid features are needed !", MIN_FEATURES));
                }

                invalidFeatures = zeroVarianceFeatures.stream().map(featureIndex -> dataFrame.getVariableName(featureIndex)).collect(Collectors.toSet());

                final List<String> queryFeaturesList = Arrays.stream(queryFeatures).collect(Collectors.toList());

                // At least one query feature must survive. Constant query features are dropped
                // without an error and show up only through invalidFeatures.
                if(invalidFeatures.containsAll(queryFeaturesList)) {
                    throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Atleast 1 valid query feature is required !");
                }

                // queryFeaturesList comes from Collectors.toList, which in practice returns a
                // mutable list, so removeAll works on it.
                queryFeaturesList.removeAll(invalidFeatures);
                queryFeatures = queryFeaturesList.toArray(new String[0]);

                dataFrame.removeVariables(zeroVarianceFeatures);
                LOGGER.log(Level.INFO, "Removed {0} features with zero variance !", zeroVarianceFeatures.size());
            } else if(dataFrame.variableCount() < MIN_FEATURES) {
                throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, String.format("Atleast %d valid features are needed !", MIN_FEATURES));
            }
        }

        final ConditionalIndependenceTest condIndTest = new PartialCorrelation();

        final LinkAssumptions linkAssumptions = new LinkAssumptions().excludeSelfDependency(true);
        // Names and count are read after removal, so every feature index from here on refers to
        // the reduced DataFrame.
        final String[] featureNames = dataFrame.getVariableNames();
        final int nFeatures = dataFrame.variableCount();

        // A feature with an inclusion set gets the indices of the included names. A feature with
        // only an exclusion set gets every index that is not excluded, itself included. A feature
        // with neither gets no entry. Example: for names [a,b,c], inclusions {a:[b]} give a→[1],
        // and exclusions {b:[a]} give b→[1,2]. Names dropped for zero variance match no index.
        if(featureInclusions != null || featureExclusions != null) {
            final HashMap<Integer, List<Integer>> linkAssumptionsMap = new HashMap<>();

            for(int featureIndex = 0; featureIndex < nFeatures; featureIndex++) {
                final String featureName = featureNames[featureIndex];
                final boolean hasInclusions = featureInclusions != null && featureInclusions.containsKey(featureName);

                final HashSet<String> inclusionOrExclusions = hasInclusions? featureInclusions.get(featureName): 
                    (featureExclusions != null? featureExclusions.get(featureName): null);

                // This predicate is built even when the set is null, but it is only evaluated
                // under the null check below.
                final IntPredicate predicate = hasInclusions? index -> inclusionOrExclusions.contains(featureNames[index]): 
                    index -> !inclusionOrExclusions.contains(featureNames[index]);

                if(inclusionOrExclusions != null) {
                    linkAssumptionsMap.put(featureIndex, IntStream.range(0, nFeatures).filter(predicate).boxed().collect(Collectors.toList()));
                }
            }

            linkAssumptions.setLinkAssumptions(linkAssumptionsMap);
        }

        final PCMCIParameters pcmciParameters = new PCMCIParameters()
                .setMinLag(0).setMaxLag(parameters.getMaxLag()).setMinLag(parameters.getMinLag()).setAlpha(parameters.getSignificance())
                .setValueAbsThreshold(parameters.getThreshold());

        // The neighbour coverage limit comes from getMaxNeighbours; after PCMCI runs, only the
        // links kept by retainTopValuedLinks become graph edges.
        final PCMCI pcmci = new PCMCI(dataFrame, condIndTest, linkAssumptions)
                .setCoverageCountByVariable(parameters.getMaxNeighbours()).setThreads(threads)
                .setRandomSeed(randomSeed).setExecutionIdentifier(identifier)
                .runPCMCI(pcmciParameters)
                .retainTopValuedLinks();

        final List<SignificantLink> causalLinks = pcmci.getLinks();

        LOGGER.log(Level.INFO, "RCA: Create graph with {0} features and {1} edges", new Object[] { nFeatures, causalLinks.size() });

        // Names are mapped to indices in the reduced DataFrame; invalid query features were
        // already removed from queryFeatures above.
        final int[] queryFeatureIndices = Arrays.asList(queryFeatures).stream().mapToInt(featureName -> dataFrame.getVariableIndex(featureName)).toArray();

        long graphCreationTime = System.currentTimeMillis();
        final SimpleDirectedWeightedGraph<Integer, Edge> graph = createGraph(causalLinks, featureNames, nFeatures);
        graphCreationTime = System.currentTimeMillis() - graphCreationTime;

        long rcaTime = System.currentTimeMillis();
        rca(graph, featureNames, queryFeatureIndices, parameters.getWeightedTraversalStep(), parameters.getMaxDepth(), parameters.getMaxPaths());

        rcaTime = System.currentTimeMillis() - rcaTime;

        long commonCauseTime = System.currentTimeMillis();
        commonCauses(graph, featureNames, nFeatures, queryFeatureIndices, queryFeatures.length, 
            parameters.getWeightedTraversalStep(), parameters.getMaxDepth(), 
            parameters.getCommonCauseCandidatePaths(), parameters.getPathScoreScale(), parameters.getPathCountAndCoverageScale(), parameters.getDepthScale(), 
            parameters.getMaxCommonCauses());

        commonCauseTime = System.currentTimeMillis() - commonCauseTime;

        LOGGER.log(Level.INFO, "RCA: TimeTaken [graphCreation: {0} ms, rca: {1} ms, commonCause: {2} ms]", new Object[] { graphCreationTime, rcaTime, commonCauseTime });

        return this;
    }

    /**
     * Creates one vertex per feature index, in the range 0 to nFeatures-1, and one edge per
     * significant link.
     */
    private SimpleDirectedWeightedGraph<Integer, Edge> createGraph(List<SignificantLink> causalLinks, final String[] featureNames, final int nFeatures) {
        final SimpleDirectedWeightedGraph<Integer, Edge> graph = new SimpleDirectedWeightedGraph<>(Edge.class);
        final HashMap<String, Integer> featureNameIndexMap = new HashMap<>();

        for(int featureIndex = 0; featureIndex < nFeatures; featureIndex++) {
            graph.addVertex(featureIndex);
            featureNameIndexMap.put(featureNames[featureIndex], featureIndex);
        }

        for(final SignificantLink causalLink: causalLinks) {
            final double causalStrength = causalLink.getValue();

            // Each edge runs from child to parent, so following outgoing edges walks from an
            // effect toward its causes. The edge weight is never set, so every edge keeps
            // JGraphT's default of 1.0. In a simple graph a second link for the same ordered pair
            // is not added, so the first such link in PCMCI's list wins.
            graph.addEdge(featureNameIndexMap.get(causalLink.getChild()), featureNameIndexMap.get(causalLink.getParent()), 
                new Edge(Math.abs(causalStrength), causalStrength < 0? -1: 1));
        }

        return graph;
    }

    private void rca(final SimpleDirectedWeightedGraph<Integer, Edge> graph, final String[] featureNames, final int[] queryFeatureIndices, 
            final int weightedTraversalSteps, final int maxDepth, final int maxPaths) {
        rca = new HashMap<>();

        // Every query feature is barred as a trail endpoint, so a trail from one symptom never
        // ends at another.
        final Set<Integer> disallowedRootVertices = IntStream.of(queryFeatureIndices).boxed().collect(Collectors.toSet());

        for(int queryFeatureIndexPos = 0; queryFeatureIndexPos < queryFeatureIndices.length; queryFeatureIndexPos++) {
            final int queryFeatureIndex = queryFeatureIndices[queryFeatureIndexPos];
            final List<GraphTrail<String, Double, Double>> graphTrails = pathsTraversal(graph, featureNames, 
                queryFeatureIndex, disallowedRootVertices, weightedTraversalSteps, maxDepth, maxPaths);

            rca.put(featureNames[queryFeatureIndex], graphTrails);
        }
    } 

    /**
     * Iterative depth-first search from source along outgoing edges. leveledEdgeStack keeps one
     * deque of pending edges per depth. vertexList and edgeList hold the current path without the
     * source, and visitedVertices holds that path's vertices, so trails stay simple. A trail is
     * emitted each time the path cannot grow. The search returns at most maxPaths trails, sorted
     * by descending score.
     */
    private ArrayList<GraphTrail<String, Double, Double>> pathsTraversal(final SimpleDirectedWeightedGraph<Integer, Edge> graph, final String[] featureNames, 
            final Integer source, final Set<Integer> disallowedRootVertices, final int weightedTraversalSteps, final int maxDepth, final int maxPaths) {
        final ArrayList<GraphTrail<String, Double, Double>> graphTrails = new ArrayList<>();

        final ArrayDeque<ArrayDeque<Edge>> leveledEdgeStack = new ArrayDeque<>();
        ArrayList<Edge> outgoingEdgeList = new ArrayList<>();
        final ArrayList<Integer> vertexList = new ArrayList<>();
        final ArrayList<Double> edgeList = new ArrayList<>();
        final double[] traversalValues = new double[2]; //[value, weight]
        final HashSet<Integer> visitedVertices = new HashSet<>();

        outgoingEdgeList.addAll(graph.outgoingEdgesOf(source));

        if(!outgoingEdgeList.isEmpty()) {
            // The deque is sorted ascending and popped from its end, so the strongest edge at each
            // level is explored first.
            outgoingEdgeList.sort(Comparator.comparingDouble(edge -> edge.absCausalStrength));
            leveledEdgeStack.addLast(new ArrayDeque<>(outgoingEdgeList));
        }

        visitedVertices.add(source);
        int depth = 1;

        // At the top of the loop, the path holds depth-1 vertices. A level is pushed only while
        // depth < maxDepth, so paths never exceed maxDepth edges, and a maxDepth below 1 yields no
        // trails.
        while(!leveledEdgeStack.isEmpty() && graphTrails.size() < maxPaths && depth <= maxDepth) {
            final ArrayDeque<Edge> edgeStack = leveledEdgeStack.peekLast();

            if(edgeStack.isEmpty()) { // no more outgoing edges in the source vertex
                leveledEdgeStack.removeLast(); // last level edge stack removed
                depth -= 1;

                // When backtracking, the decremented depth puts the vertex that owned the
                // exhausted level at index depth-1. Its edge is then taken back with the same
                // weight it was added with.
                if(depth > 0) { //not at source vertex of current path
                    visitedVertices.remove(vertexList.remove(depth-1));

                    final double causalStrength = edgeList.remove(depth-1);
                    final int currentWeight = Math.max(1, weightedTraversalSteps+1-depth);

                    traversalValues[0] -= currentWeight * Math.abs(causalStrength);
                    traversalValues[1] -= currentWeight;
                }

                continue;
            }

            final Edge currentEdge = edgeStack.removeLast(); //remove edge from same stack
            final Integer nextVertex = graph.getEdgeTarget(currentEdge);

            // Only edges popped from the source level can reach here with a visited target,
            // because deeper levels are filtered when they are pushed.
            if(visitedVertices.contains(nextVertex)) {
                continue;
            }

            final double absCausalStrength = currentEdge.absCausalStrength;

            vertexList.add(nextVertex);
            visitedVertices.add(nextVertex);

            // Edges near the query feature count more. With weightedTraversalSteps 3, depths 1 to
            // 4 weigh 3, 2, 1, 1, so strengths 0.8, 0.5, 0.2 score (2.4+1.0+0.2)/6 = 0.6.
            final int currentWeight = Math.max(1, weightedTraversalSteps+1-depth);

            traversalValues[0] += currentWeight * absCausalStrength;
            traversalValues[1] += currentWeight;

            // The stored strength keeps the sign of the PCMCI value; the score always uses its
            // absolute value.
            edgeList.add(currentEdge.relation * absCausalStrength);
            outgoingEdgeList = new ArrayList<>(graph.outgoingEdgesOf(nextVertex));

            outgoingEdgeList.removeIf(edge -> visitedVertices.contains(graph.getEdgeTarget(edge)));
            outgoingEdgeList.sort(Comparator.comparingDouble(edge -> edge.absCausalStrength));

            // The path becomes a trail only when no unvisited cause remains or the next level
            // would pass maxDepth.
            if(!outgoingEdgeList.isEmpty() && depth < maxDepth) {
                leveledEdgeStack.addLast(new ArrayDeque<>(outgoingEdgeList));
                depth += 1;
                continue;
            }

            GraphTrail<String, Double, Double> newTrail = null;

            // Example: path A, B, Q2, with Q2 a query feature, is cut to A, B and rescored without
            // Q2's edge. A path made only of query features yields no trail.
            if(disallowedRootVertices.contains(vertexList.get(depth-1))) {
                // drop trailing query features, which cannot be root causes
                double[] correctedTraversalValues = Arrays.copyOf(traversalValues, 2);
                int correctedDepth = depth;
                int correctedIndex = depth;

                do {
                    correctedIndex--;

                    // correctedDepth tracks the depth at which each trailing edge was added, so
                    // the same weight is subtracted.
                    final int correctedWeight = Math.max(1, weightedTraversalSteps+1-correctedDepth);

                    correctedTraversalValues[0] -= correctedWeight * Math.abs(edgeList.get(correctedIndex));
                    correctedTraversalValues[1] -= correctedWeight;

                    correctedDepth -= 1;
                } while(correctedIndex > 0 && disallowedRootVertices.contains(vertexList.get(correctedIndex-1)));

                if(correctedIndex > 0) {
                    newTrail = new GraphTrail<>(featureNames[source], vertexList.subList(0, correctedIndex).stream().map(index -> featureNames[index])
                        .collect(Collectors.toCollection(ArrayList::new)), new ArrayList<>(edgeList.subList(0, correctedIndex)), 
                        correctedTraversalValues[0]/correctedTraversalValues[1]);
                }
            } else {
                newTrail = new GraphTrail<>(featureNames[source], vertexList.stream().map(index -> featureNames[index])
                    .collect(Collectors.toCollection(ArrayList::new)), new ArrayList<>(edgeList), traversalValues[0]/traversalValues[1]);
            }  

            // Duplicates are merged according to GraphTrail.containsTrail. A new trail covered by
            // a kept one is skipped, and kept trails covered by the new one are removed, so the
            // list can shrink and the maxPaths check sees the smaller size.
            if(newTrail != null) {
                final Iterator<GraphTrail<String, Double, Double>> accumulatedTrailIterator = graphTrails.iterator();
                boolean accumulateTrail = true; 

                while(accumulatedTrailIterator.hasNext()) {
                    final GraphTrail<String, Double, Double> accumulatedTrail = accumulatedTrailIterator.next();

                    if(accumulatedTrail.equals(newTrail) || accumulatedTrail.containsTrail(newTrail)) {
                        accumulateTrail = false;
                        break;
                    } else if(newTrail.containsTrail(accumulatedTrail)) {
                        accumulatedTrailIterator.remove();
                    }
                }

                if(accumulateTrail) {
                    graphTrails.add(newTrail);
                }
            }

            // The leaf just handled is popped so the next edge at this level can be tried. depth
            // is unchanged because no level was pushed for it.
            vertexList.remove(depth-1);
            visitedVertices.remove(nextVertex);
            edgeList.remove(depth-1);

            traversalValues[0] -= currentWeight * absCausalStrength;
            traversalValues[1] -= currentWeight;
        }

        // Orders trails by descending score, the value/weight ratio passed as the trail payload.
        graphTrails.sort((trail1, trail2) -> Double.compare(trail2.getTraversalPayload(), trail1.getTraversalPayload()));
        return graphTrails;
    }

    /**
     * Each common feature's score mixes three parts, each scaled by its parameter: the mean
     * weighted path strength, the average of its path count relative to the busiest feature and
     * its share of query features reached, and one minus its mean path depth over maxDepth.
     */
    private void commonCauses(final SimpleDirectedWeightedGraph<Integer, Edge> graph, final String[] featureNames, final int nFeatures, 
            final int[] queryFeatureIndices, final int nQueryFeatures, final int weightedTraversalSteps, final int maxDepth, 
            final int maxCommonCauseCandidatePaths, final double pathScoreScale, final double pathCountAndCoverageScale, 
            final double depthScale, final int maxCommonCauses) {
        final HashMap<Integer, HashSet<Integer>> commonFeaturesByQueryFeatures = new HashMap<>();
        // Fills commonFeaturesByQueryFeatures as it runs; the returned list is in ascending index
        // order until it is sorted by score below.
        final List<Integer> commonFeatures = commonFeatures(graph, queryFeatureIndices, nFeatures, maxDepth, commonFeaturesByQueryFeatures);

        if(!commonFeatures.isEmpty()) {
            double[] pathScoreSum = new double[nFeatures];
            int[] commonPathCounts = new int[nFeatures];
            int[] commonQueryFeaturesCount = new int[nFeatures];
            int[] depthSum = new int[nFeatures];
            int pathWeightSum = 0;

            for(final int queryFeatureIndex: queryFeatureIndices) {
                final HashSet<Integer> commonFeatureOfQueryFeature = commonFeaturesByQueryFeatures.get(queryFeatureIndex);

                for(int commonFeature: commonFeatureOfQueryFeature) {
                    // Yen lists simple paths from the query feature to the common feature in order
                    // of total weight. Because every edge weighs 1.0, shorter paths come first; at
                    // most maxCommonCauseCandidatePaths paths are scored for each pair.
                    final YenShortestPathIterator<Integer, Edge> yenShortestPathIterator = new YenShortestPathIterator<>(graph, queryFeatureIndex, commonFeature);
                    int eachPath = 0;

                    while(eachPath < maxCommonCauseCandidatePaths && yenShortestPathIterator.hasNext()) {
                        final List<Edge> edgeList = yenShortestPathIterator.next().getEdgeList();
                        final int pathDepth = edgeList.size();

                        // Each path is scored with the same depth weighting as the trails, then
                        // summed into this feature's totals.
                        pathWeightSum = 0;
                        double pathStrengthSum = 0;

                        for(int depth = 1; depth <= pathDepth; depth++) {
                            final int currentWeight = Math.max(1, weightedTraversalSteps+1-depth);

                            pathStrengthSum += currentWeight * edgeList.get(depth-1).absCausalStrength;
                            pathWeightSum += currentWeight;
                        }

                        pathScoreSum[commonFeature] += pathStrengthSum/pathWeightSum;

                        commonPathCounts[commonFeature] += 1;
                        depthSum[commonFeature] += pathDepth;

                        eachPath += 1;
                    }   

                    // Added once for each query feature that reaches this feature within maxDepth,
                    // however many paths were scored.
                    commonQueryFeaturesCount[commonFeature] += 1;
                }
            }

            final double[] commonCauseScores = new double[nFeatures];
            // The maximum runs over all features; features that are not common stay at 0 and do
            // not affect it.
            final double maxCommonPathsCount = Arrays.stream(commonPathCounts).max().getAsInt();

            for(int commonFeature: commonFeatures) {
                // Example: 4 paths with scores summing to 2.4, a busiest feature with 5 paths, 2
                // of 3 query features reached, a depth sum of 8 and maxDepth 4. That gives 0.6,
                // then (0.8+0.667)/2 ≈ 0.733, then 1-2/4 = 0.5. With all scales at 1 the score is
                // about 1.833.
                final double averagePathScore = pathScoreSum[commonFeature]/commonPathCounts[commonFeature];
                final double pathCountScore = commonPathCounts[commonFeature]/maxCommonPathsCount;
                final double coverageScore = (double) commonQueryFeaturesCount[commonFeature]/nQueryFeatures;
                final double pathCountAndCoverageScore = (pathCountScore+coverageScore)/2;
                final double depthScore = 1.0-((double) depthSum[commonFeature]/commonPathCounts[commonFeature])/maxDepth;

                commonCauseScores[commonFeature] = pathScoreScale*averagePathScore 
                    + pathCountAndCoverageScale*pathCountAndCoverageScore + depthScale*depthScore;
            }

            commonFeatures.sort((first, second) -> Double.compare(commonCauseScores[second], commonCauseScores[first]));

            // commonCauses stays null when no common feature exists. It is ordered by descending
            // score and capped at maxCommonCauses.
            commonCauses = new LinkedHashMap<>();
            final int resultingCommonFeatures = Math.min(commonFeatures.size(), maxCommonCauses);

            for(int commonFeatureIndexPos = 0; commonFeatureIndexPos < resultingCommonFeatures; commonFeatureIndexPos++) {
                final int commonFeatureIndex = commonFeatures.get(commonFeatureIndexPos);

                commonCauses.put(featureNames[commonFeatureIndex], commonCauseScores[commonFeatureIndex]);
            }
        }
    }

    /**
     * Runs a breadth-first search from each query feature and keeps the features within maxDepth
     * hops. A feature is common when at least two traversals reach it. It returns those features,
     * minus the query features, and trims each per-query reachable set to the common ones.
     */
    private ArrayList<Integer> commonFeatures(final SimpleDirectedWeightedGraph<Integer, Edge> graph, final int[] queryFeatureIndices, final int nFeatures, final int maxDepth,
            HashMap<Integer, HashSet<Integer>> commonFeaturesByQueryFeatures) {
        final int[] featureOccurrences = new int[nFeatures];

        for(final int queryFeatureIndex: queryFeatureIndices) {
            final BreadthFirstIterator<Integer, Edge> breadthFirstIterator = new BreadthFirstIterator<>(graph, queryFeatureIndex);
            final HashSet<Integer> commonFeatureOfQueryFeature = new HashSet<>();
            final int[] depthArray = new int[nFeatures];

            while(breadthFirstIterator.hasNext()) {
                final Integer currentFeature = breadthFirstIterator.next();
                final Integer parentFeature = breadthFirstIterator.getParent(currentFeature);

                // A vertex's depth is its BFS parent's depth plus one; the start vertex has no
                // parent and gets depth 0.
                final int currentVertexDepth = parentFeature == null? 0: (depthArray[parentFeature]+1);

                // Breadth-first order visits vertices by nondecreasing depth, so the first vertex
                // past maxDepth means every later one is too.
                if(currentVertexDepth > maxDepth) break;

                commonFeatureOfQueryFeature.add(currentFeature);
                // Each traversal visits a vertex once, so a feature is counted at most once per
                // query feature.
                featureOccurrences[currentFeature] += 1;
                depthArray[currentFeature] = currentVertexDepth;
            }

            commonFeaturesByQueryFeatures.put(queryFeatureIndex, commonFeatureOfQueryFeature);
        }

        final ArrayList<Integer> commonFeatures = new ArrayList<>();
        final HashSet<Integer> uncommonFeatures = new HashSet<>();

        for(int featureIndex = 0; featureIndex < nFeatures; featureIndex++) {
            if(featureOccurrences[featureIndex] > 1) {
                commonFeatures.add(featureIndex);
            } else {
                uncommonFeatures.add(featureIndex);
            }
        }

        final List<Integer> queryFeatureIndexList = Arrays.stream(queryFeatureIndices).boxed().collect(Collectors.toList());

        // Query features are never common causes. Adding them to uncommonFeatures also removes
        // each query feature's own depth-0 entry from its set.
        commonFeatures.removeAll(queryFeatureIndexList);
        uncommonFeatures.addAll(queryFeatureIndexList);

        for(final int queryFeatureIndex: queryFeatureIndices) {
            commonFeaturesByQueryFeatures.get(queryFeatureIndex).removeAll(uncommonFeatures);
        }

        return commonFeatures;
    }

    /**
     * Graph edge that splits PCMCI's link value into a magnitude and a sign; zero and positive
     * values get +1, negative values -1.
     */
    private static class Edge extends DefaultWeightedEdge {
        private static final long serialVersionUID = 1L;

        private final double absCausalStrength;
        /**
         * Multiplies absCausalStrength to rebuild the signed strength stored in trails.
         */
        private final double relation;

        private Edge(final double absCausalStrength, final int relation) {
            this.absCausalStrength = absCausalStrength;
            this.relation = relation;
        }
    }

    public int getThreads() {
        return threads;
    }

    /**
     * Only read when run builds PCMCI, so it must be set before run.
     */
    public RCA setThreads(final int threads) {
        this.threads = threads;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Passed to PCMCI as its execution identifier.
     */
    public RCA setIdentifier(final String identifier) {
        this.identifier = identifier;
        return this;
    }

    public Long getRandomSeed() {
        return randomSeed;
    }

    /**
     * Passed to PCMCI unchanged, including null.
     */
    public RCA setRandomSeed(final Long randomSeed) {
        this.randomSeed = randomSeed;
        return this;
    }

    // =================
    // RCA OUTPUT
    // =================

    public HashMap<String, List<GraphTrail<String, Double, Double>>> getRCA() {
        // null until a run first reaches the trail search; a later run that throws earlier keeps
        // the last map.
        return rca;
    }

    public LinkedHashMap<String, Double> getCommonCauses() {
        return commonCauses;
    }

    /**
     * Set only by runs without forced variance that dropped constant columns.
     */
    public Set<String> getInvalidFeatures() {
        return invalidFeatures;
    }
}
