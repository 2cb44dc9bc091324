package zml.lib.causalai.discovery.tsicd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;

import zml.lib.causalai.conditionalindependence.CachedPartialCorrelation;
import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.discovery.CausalDiscovery;
import zml.lib.causalai.discovery.TimeseriesCausalLink;
import zml.lib.causalai.graph.Edge;
import zml.lib.causalai.graph.Endpoint;
import zml.lib.causalai.graph.PAG;
import zml.lib.causalai.graph.Vertex;
import zml.lib.causalai.utils.CausalUtils;
import zml.lib.exception.ZMLException;

/**
 * Time-series causal discovery over a window of lagged copies of each variable.
 * nodesSetsList[t][j] is the node ID of variable j at step t, with step 0 the present and higher
 * steps further in the past. Node IDs are what the CI test, the separation set and the homology
 * shift receive.
 */
public class TSICD extends CausalDiscovery<TimeseriesCausalLink> {

    // Algorithm control flags
    private boolean isHomology = true;
    /**
     * When set, conditioning sets for sizes 2 and up are computed for all connected pairs before
     * each round, instead of inside each task.
     */
    private boolean isPreCalcPds = false;
    private boolean isSelectionBias = true;
    private boolean isTailCompleteness = true;
    private int threads = -1;

    // Core data structures
    private final PAG pag;
    private final OrientationRules rules;
    private final CachedPartialCorrelation ciTest;
    private final SeparationSet separationSet;
    private ExecutorService executor = null;

    // Time-lagged data structures
    private final int[][] nodesSetsList; // Array of node sets for each time step
    private final int timeWindowLen; // Length of the time window
    private final Map<Integer, Integer> node2Time = new HashMap<>(); // Maps node to its time step
    private final Map<Integer, Integer> node2Idx = new HashMap<>(); // Maps node to its index
    private final Map<Integer, Vertex> nodeIdToVertex = new HashMap<>(); // Maps node ID to Vertex
    private final Map<Vertex, Integer> vertexToNodeId = new HashMap<>(); // Maps Vertex to node ID

    // Edge management
    private List<Pair<Integer, Integer>> possibleCrossLagEdges; // Possible edges between different timeframes
    private List<Pair<Integer, Integer>> possibleContemporaneousEdges; // Possible edges within the same timeframe
    private final Set<Pair<Integer, Integer>> fixedDirected = new HashSet<>(); // Fixed directed edges
    private final Map<Pair<Integer, Integer>, Set<Set<Integer>>> precomputedCondSets = new HashMap<>();

    /**
     * Constructor for TSICD algorithm
     * 
     * @param dataFrame The time series data
     * @param lagWindow The maximum lag to consider
     * @param lagSteps Steps in the lag model
     * @param ciTest The conditional independence testing object
     * @throws ZMLException If there's an error during initialization
     */
    public TSICD(DataFrame dataFrame, int lagWindow, int lagSteps, CachedPartialCorrelation ciTest) throws ZMLException {
        // Initialize nodes sets and time window
        this.nodesSetsList = CausalUtils.nodesSetsList(lagWindow, dataFrame.variableCount());
        this.timeWindowLen = nodesSetsList.length;

        // Initialize conditional independence test
        this.ciTest = ciTest;
        // The correlation matrix must exist before any condIndep call. It is built here from the
        // lagged data, newest sample first so column block t is step t, and lagSteps is used
        // nowhere else.
        this.ciTest.initializeCorrelationMatrix(CausalUtils.formLaggedTemporalDataArray(dataFrame.getData(true), 
            lagWindow, lagSteps, true));

        // Initialize graph
        this.pag = new PAG();

        // Build vertices and initial edges
        buildVerticesAndInitialEdges(dataFrame.getVariableNames());

        // Initialize orientation rules
        this.rules = new OrientationRules(pag);

        // Initialize separation set
        int[] flattened = CausalUtils.flattenNodesSets(nodesSetsList);
        this.separationSet = new SeparationSet(flattened);
    }

    /**
     * Builds the initial vertices and edges for the causal graph
     * 
     * @param variableNames Array of variable names
     */
    private void buildVerticesAndInitialEdges(String[] variableNames) {
        // Create vertices for each node in each time step
        for (int t = 0; t < nodesSetsList.length; t++) {
            for (int j = 0; j < nodesSetsList[t].length; j++) {
                int nodeId = nodesSetsList[t][j];
                // variableNames needs at least as many entries as any step has nodes, or this
                // throws ArrayIndexOutOfBoundsException.
                Vertex v = new Vertex(variableNames[j], t);
                node2Time.put(nodeId, t);
                node2Idx.put(nodeId, j);
                nodeIdToVertex.put(nodeId, v);
                vertexToNodeId.put(v, nodeId);
                pag.addVertex(v);
            }
        }

        // Store fixed arrowheads (directed edges from past to future)
        for (int tFuture = 0; tFuture < timeWindowLen - 1; tFuture++) {
            for (int tPast = tFuture + 1; tPast < timeWindowLen; tPast++) {
                for (int nodePast : nodesSetsList[tPast]) {
                    for (int nodeFuture : nodesSetsList[tFuture]) {
                        Vertex vPast = nodeIdToVertex.get(nodePast);
                        Vertex vFuture = nodeIdToVertex.get(nodeFuture);
                        Edge e = pag.addDirectedEdge(vPast, vFuture);
                        // Kept as past, future: enforceFixedOrientations orients the pair that way.
                        if (e != null) fixedDirected.add(Pair.of(nodePast, nodeFuture));
                    }
                }
            }
        }

        // Build complete graph for the present time step (contemporaneous edges)
        int[] present = nodesSetsList[0];
        for (int i = 0; i < present.length; i++) {
            for (int j = i + 1; j < present.length; j++) {
                Vertex vi = nodeIdToVertex.get(present[i]);
                Vertex vj = nodeIdToVertex.get(present[j]);
                pag.addUnorientedEdge(vi, vj);
            }
        }
    }

    /**
     * Orders a pair of integers in ascending order
     * 
     * @param a First integer
     * @param b Second integer
     * @return Pair with first element less than or equal to second
     */
    private Pair<Integer, Integer> orderPair(int a, int b) {
        return a < b ? Pair.of(a, b) : Pair.of(b, a);
    }

    /**
     * Generates all possible edges between variables
     * Contemporaneous edges are just from present timestep to present timestep
     * Cross-lag edges are from present to past
     */
    private void generatePossibleEdges() {
        // Get nodes from current time step (index 0)
        int[] presentNodes = nodesSetsList[0];

        // Get all nodes from past time steps (indices 1 to timeWindowLen-1)
        int[] pastNodes = Arrays.stream(nodesSetsList).skip(1).flatMapToInt(Arrays::stream).toArray();

        // Initialize thread-safe collections
        possibleCrossLagEdges = new CopyOnWriteArrayList<>();
        possibleContemporaneousEdges = new CopyOnWriteArrayList<>();

        try {
            // Process cross-lag edges in parallel
            List<Future<Void>> tasks = new ArrayList<>();

            // Generate present-to-past edges (each from present node to all past nodes)
            for (int eachPresentNode : presentNodes) {
                tasks.add(executor.submit(() -> {
                    for (int eachPastNode : pastNodes) {
                        possibleCrossLagEdges.add(Pair.of(eachPresentNode, eachPastNode));
                    }
                    return null;
                }));
            }

            // Wait for cross-lag edge generation to complete
            for (Future<Void> f : tasks) f.get();

            // Reset the task list for contemporaneous edge generation
            tasks.clear();

            // Generate contemporaneous edges (between different variables at same time)
            for (int eachPresentIndex = 0; eachPresentIndex < presentNodes.length; eachPresentIndex++) {
                final int idxI = eachPresentIndex;
                final int nodeI = presentNodes[eachPresentIndex];

                tasks.add(executor.submit(() -> {
                    for (int j = idxI + 1; j < presentNodes.length; j++) {
                        possibleContemporaneousEdges.add(Pair.of(nodeI, presentNodes[j]));
                    }
                    return null;
                }));
            }

            // Wait for contemporaneous edge generation to complete
            for (Future<Void> f : tasks) f.get();

            // Tasks add their pairs in any order. Sorting gives the order of one thread, so later
            // steps test the pairs in the same order whatever the number of threads.
            possibleCrossLagEdges.sort(null);
            possibleContemporaneousEdges.sort(null);

        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("Error generating possible edges", e);
        }
    }

    /**
     * Main method to learn causal relationships between time series
     * Uses a constraint-based approach with three-phase algorithm
     * 
     * @throws ZMLException If an error occurs during learning
     */
    public void learnCausalGraph() throws ZMLException {
        // Set up thread pool for parallel processing
        executor = threads <= 0 ? ForkJoinPool.commonPool() : Executors.newFixedThreadPool(threads);

        try {
            // Generate all possible edges
            generatePossibleEdges();

            // Process conditioning set sizes incrementally
            boolean done = false;
            int condSetSize = 0;

            // Size 0 never ends the loop. From size 1 on, a round ends it only when it tests
            // nothing or removes nothing. A later round that is not done has deleted at least one
            // edge, so the number of edges bounds the rounds.
            while (!done) {
                switch (condSetSize) {
                    case 0 -> baseStep0();
                    case 1 -> done = baseStep1();
                    default -> {
                        // Optional pre-calculation for efficiency
                        if (isPreCalcPds) preCalcConditioning(condSetSize);

                        // Run incremental step for larger conditioning sets
                        done = incrementalStep(condSetSize);
                    }
                }
                condSetSize++;
            }

        } finally {
            // Clean up resources
            if (threads > 0) executor.shutdown();
        }
    }

    /**
     * First phase of causal discovery: Test individual edges with empty conditioning sets
     * 
     * @throws ZMLException If an error occurs during testing
     */
    private void baseStep0() throws ZMLException {
        // Test all possible edges with empty conditioning sets
        for (Pair<Integer, Integer> edge : possibleCrossLagEdges) testEdgeAndRemoveInHomology(edge.getLeft(), edge.getRight(), Collections.emptySet());
        for (Pair<Integer, Integer> edge : possibleContemporaneousEdges) testEdgeAndRemoveInHomology(edge.getLeft(), edge.getRight(), Collections.emptySet());

        // Orient the remaining edges
        orientGraph(false);
    }

    /**
     * Second phase: Test edges with conditioning sets of size 1
     * 
     * @return true if no conditioning sets were left to test (algorithm can terminate)
     * @throws ZMLException If an error occurs during testing
     */
    private boolean baseStep1() throws ZMLException {
        // Stays true only if no connected pair had any other neighbour to condition on. This round
        // then ends the loop and orients with the longer pass limit.
        boolean done = true;

        // Process cross-lag edges
        for (Pair<Integer, Integer> edge : possibleCrossLagEdges) {
            int a = edge.getLeft(), b = edge.getRight();
            if (!areConnected(a, b)) continue;

            // Get potential conditioning nodes from adjacent nodes
            Set<Integer> potA = adjacentNodeIds(a);
            // adjacentNodeIds builds a new set, so removing the partner does not touch the graph.
            potA.remove(b);
            Set<Integer> potB = adjacentNodeIds(b);
            potB.remove(a);

            // Generate and test conditioning sets of size 1
            List<Set<Integer>> condSets = generateConditioningSets(potA, potB, 1);

            for (Set<Integer> cond : condSets) {
                done = false;
                if (testEdgeAndRemoveInHomology(a, b, cond)) break;
            }
        }

        // Process contemporaneous edges
        for (Pair<Integer, Integer> edge : possibleContemporaneousEdges) {
            int a = edge.getLeft(), b = edge.getRight();
            if (!areConnected(a, b)) continue;

            // Get potential conditioning nodes from adjacent nodes
            Set<Integer> potA = adjacentNodeIds(a);
            potA.remove(b);
            Set<Integer> potB = adjacentNodeIds(b);
            potB.remove(a);

            // Generate and test conditioning sets of size 1
            List<Set<Integer>> condSets = generateConditioningSets(potA, potB, 1);

            for (Set<Integer> cond : condSets) {
                done = false;
                if (testEdgeAndRemoveInHomology(a, b, cond)) break;
            }
        }

        // Orient the graph after testing
        orientGraph(done);
        
        return done;
    }

    /**
     * Incremental step for conditioning sets larger than 1
     * 
     * @param condSetSize Current size of conditioning sets to test
     * @return true if no edges were removed (algorithm can terminate)
     * @throws ZMLException If an error occurs during testing
     */
    private boolean incrementalStep(int condSetSize) throws ZMLException {
        // Process cross-lag and contemporaneous edges
        boolean done1 = processEdgesIncremental(condSetSize, possibleCrossLagEdges);
        boolean done2 = processEdgesIncremental(condSetSize, possibleContemporaneousEdges);
        boolean done = done1 && done2;

        // Orient the graph after testing
        orientGraph(done);
        
        return done;
    }

    /**
     * Process edges for incremental steps with larger conditioning sets
     * 
     * @param condSetSize Size of conditioning sets to test
     * @param edges List of edges to process
     * @return true if no edges were removed
     * @throws ZMLException If an error occurs during testing
     */
    private boolean processEdgesIncremental(int condSetSize, List<Pair<Integer, Integer>> edges) throws ZMLException {
        boolean done = true;
        List<Future<Boolean>> futures = new ArrayList<>();

        // Process each edge in list order. The tasks change the PAG and read the skeleton the
        // earlier ones left, so they run one after another on this thread and the result does not
        // depend on the number of threads.
        for (Pair<Integer, Integer> edge : edges) {
            // Each task stops at its first separating set and returns false only after finding
            // independence. The step is therefore done when every edge was either already gone or
            // survived all its sets.
            FutureTask<Boolean> task = new FutureTask<>(() -> {
                int l = edge.getLeft(), r = edge.getRight();
                if (!areConnected(l, r)) return true;

                // Get conditioning sets either from precomputed sets or compute new ones
                Set<Set<Integer>> condSets = isPreCalcPds ? 
                    precomputedCondSets.getOrDefault(orderPair(l, r), Collections.emptySet()) : 
                        getPdsepRangeSets(l, r, condSetSize);

                // Test each conditioning set
                for (Set<Integer> cond : condSets) if (testEdgeAndRemoveInHomology(l, r, cond)) return false;
                return true;
            });
            task.run();
            futures.add(task);
        }

        // Collect results
        try {
            // Results are combined with &=, so every future is awaited. This list finishes before
            // the next list or the orientation starts.
            for (Future<Boolean> f : futures) done &= f.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new ZMLException(4032, "Error during edge processing", e);
        }

        return done;
    }

    /**
     * Pre-calculate conditioning sets for efficiency when pre-calc is enabled
     * 
     * @param condSetSize Size of conditioning sets to pre-calculate
     * @throws ZMLException If an error occurs during calculation
     */
    private void preCalcConditioning(int condSetSize) throws ZMLException {
        List<Future<Void>> futures = new ArrayList<>();
        List<Pair<Integer, Integer>> all = new ArrayList<>();

        // Combine all edges to process
        all.addAll(possibleCrossLagEdges);
        all.addAll(possibleContemporaneousEdges);

        // Calculate conditioning sets for each edge in parallel
        for (Pair<Integer, Integer> eachPair : all) {
            futures.add(executor.submit(() -> {
                int l = eachPair.getLeft(), r = eachPair.getRight();
                // Sets are computed from the skeleton as it stands before this round removes
                // anything. Without pre-calculation, each task computes its sets from the graph as
                // the tasks before it in the list leave it.
                if (areConnected(l, r)) {
                    Set<Set<Integer>> cs = getPdsepRangeSets(l, r, condSetSize);
                    synchronized (precomputedCondSets) {
                        precomputedCondSets.put(orderPair(l, r), cs);
                    }
                }
                return null;
            }));
        }

        // Wait for all calculations to complete
        try {
            for (Future<Void> f : futures) f.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new ZMLException(4033, "Error during conditioning set calculation", e);
        }
    }

    /**
     * Gets all possible conditioning sets for testing conditional independence between two nodes
     * 
     * @param nodeI First node in the pair
     * @param nodeJ Second node in the pair
     * @param condSetSize Size of conditioning sets to generate
     * @return Set of conditioning sets to test
     * @throws ZMLException If an error occurs during calculation
     */
    private Set<Set<Integer>> getPdsepRangeSets(int nodeI, int nodeJ, int condSetSize) throws ZMLException {
        // Create PDS trees for both nodes
        var pdsI = createPdsTree(nodeI, null, condSetSize);
        var pdsJ = createPdsTree(nodeJ, null, condSetSize);

        // Get possible d-separation nodes from both trees
        Set<Integer> possibleDSepI = pdsI.getLeft().getSubsetsList(pdsI.getRight(), condSetSize).stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());
        Set<Integer> possibleDSepJ = pdsJ.getLeft().getSubsetsList(pdsJ.getRight(), condSetSize).stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());

        // Combine the possible d-separation nodes
        Set<Integer> combined = new HashSet<>(possibleDSepI);
        combined.addAll(possibleDSepJ);
        // The pair itself is never part of its own conditioning set.
        combined.remove(nodeI);
        combined.remove(nodeJ);

        // Generate all possible conditioning sets of the required size
        Set<Set<Integer>> condSetsSet = new HashSet<>();
        // With 5 combined candidates and size 2, this yields 10 candidate sets before filtering.
        // Only sets that pass nodeI's tree are kept.
        for (var subset : CausalUtils.combinationsSet(combined, condSetSize)) {
            if (pdsI.getLeft().isLegalCondSet(subset)) condSetsSet.add(subset);
        }

        return condSetsSet;
    }

    /**
     * Creates a Possible D-Separation (PDS) tree rooted at a specific node
     * Used to identify potential confounders between two nodes
     * 
     * @param nodeRoot The root node for the tree
     * @param enNodes Optional set of enabled nodes (null to use all)
     * @param maxDepth Maximum depth of the tree
     * @return Pair containing the PDS tree and potential d-separation nodes
     * @throws ZMLException If an error occurs during tree creation
     */
    private Pair<PDSTree, Set<Integer>> createPdsTree(int nodeRoot, Set<Integer> enNodes, Integer maxDepth) throws ZMLException {
        // Validate input parameters
        if (enNodes != null) {
            Set<Integer> all = Arrays.stream(nodesSetsList).flatMapToInt(Arrays::stream).boxed().collect(Collectors.toSet());
            if (!all.contains(nodeRoot) || !all.containsAll(enNodes)) throw new ZMLException(4034, "Invalid enNodes or nodeRoot!");
        }

        // Initialize PDS tree and get skeleton graph
        PDSTree pdsTree = new PDSTree(nodeRoot);
        SimpleGraph<Integer, DefaultEdge> adjGraph = getSkeletonGraph(enNodes);

        // Get direct neighbors of the root
        List<Integer> neighbors = adjGraph.edgesOf(nodeRoot).stream()
                .map(e -> adjGraph.getEdgeSource(e).equals(nodeRoot) ?
                        adjGraph.getEdgeTarget(e) : adjGraph.getEdgeSource(e)
                ).collect(Collectors.toList());

        // Initialize BFS queues
        List<Integer> secondNodes = new ArrayList<>(neighbors);
        List<Integer> firstNodes = new ArrayList<>(Collections.nCopies(secondNodes.size(), nodeRoot));
        // pdsNodes collects every node reached. There is no visited check, so a node may be
        // reached along several paths, and only maxDepth bounds the search.
        Set<Integer> pdsNodes = new HashSet<>(neighbors);

        // Remove direct edges to create the PDS tree
        for (int n : neighbors) adjGraph.removeEdge(nodeRoot, n);

        // Set default max depth if not specified
        if (maxDepth == null) maxDepth = adjGraph.vertexSet().size() - 1;

        List<PDSTree> secondTrees = new ArrayList<>();

        // Add direct neighbors to the tree
        // In queue order, so each queued neighbour is paired with its own branch
        for (int n : neighbors) {
            pdsTree.addBranch(n);
            secondTrees.add(pdsTree.getChildBranch(n));
        }

        // Breadth-first search to build the rest of the tree
        while (!secondNodes.isEmpty()) {
            // remove(0) makes these lists FIFO queues, so the tree grows level by level.
            int node1 = firstNodes.remove(0);
            int node2 = secondNodes.remove(0);
            PDSTree node2Tree = secondTrees.remove(0);

            // Skip if at max depth
            if (node2Tree.getDepthLevel() >= maxDepth) continue;

            // Get neighbors of the current node
            List<Integer> neighbors2 = adjGraph.edgesOf(node2).stream()
                    .map(e -> adjGraph.getEdgeSource(e).equals(node2) ?
                            adjGraph.getEdgeTarget(e) : adjGraph.getEdgeSource(e)
                    ).collect(Collectors.toList());

            // Check each neighbor to see if it forms an unshielded collider
            for (int node3 : neighbors2) {
                if (isPossibleCollider(node1, node2, node3)) {
                    firstNodes.add(node2);
                    secondNodes.add(node3);
                    pdsNodes.add(node3);
                    node2Tree.addBranch(node3);
                    PDSTree added = node2Tree.getChildBranch(node3);
                    secondTrees.add(added);
                }
            }
        }

        // Remove root from potential d-separation nodes
        pdsNodes.remove(nodeRoot);

        return Pair.of(pdsTree, pdsNodes);
    }

    /**
     * Creates an undirected skeleton graph from the current PAG
     * 
     * @param enNodes Optional set of enabled nodes (null to use all)
     * @return SimpleGraph representing the skeleton
     */
    private SimpleGraph<Integer, DefaultEdge> getSkeletonGraph(Set<Integer> enNodes) {
        SimpleGraph<Integer, DefaultEdge> graph = new SimpleGraph<>(DefaultEdge.class);

        // Get all nodes
        Set<Integer> allNodes = Arrays.stream(nodesSetsList).flatMapToInt(Arrays::stream).boxed().collect(Collectors.toSet());

        // Add all nodes to the graph
        for (int eachNode : allNodes) graph.addVertex(eachNode);

        // Add edges where connections exist
        for (int eachNode : allNodes) {
            for (int eachOtherNode : allNodes) {
                if (eachNode < eachOtherNode && areConnected(eachNode, eachOtherNode)) { // Avoid duplicate edges
                    graph.addEdge(eachNode, eachOtherNode);
                }
            }
        }

        // Filter nodes if enNodes is specified
        if (enNodes != null) {
            Set<Integer> toRemove = new HashSet<>(graph.vertexSet());
            toRemove.removeAll(enNodes);
            for (int n : toRemove) graph.removeVertex(n);
        }

        return graph;
    }

    /**
     * Checks if three nodes form a potential collider structure
     * A collider is where two arrowheads point into a middle node
     * 
     * @param node1 First node
     * @param node2 Middle node
     * @param node3 Third node
     * @return true if the nodes form a collider structure
     */
    private boolean isPossibleCollider(int node1, int node2, int node3) {
        // Check if node1 and node3 are already connected
        if (areConnected(node1, node3)) return false;

        // Check if there are arrowheads pointing into node2
        return hasArrowInto(node1, node2) && hasArrowInto(node3, node2);
    }

    /**
     * Checks if there's an arrowhead from fromNode into toNode
     * 
     * @param fromNode Source node
     * @param toNode Target node
     * @return true if there's an arrowhead from source to target
     */
    private boolean hasArrowInto(int fromNode, int toNode) {
        Vertex vf = nodeIdToVertex.get(fromNode);
        Vertex vt = nodeIdToVertex.get(toNode);
        // An edge stored from fromNode to toNode counts when it is directed, partially oriented or
        // bidirected. An edge stored the other way counts only when it is bidirected.
        Edge edge = pag.getEdge(vf, vt);

        // Check for direct edges with arrows
        if (edge != null) {
            if (edge.isDirected() || edge.isPartiallyOriented()) return true;
            else if (edge.isBidirected()) return true;
        }

        // Check for reverse edges with bidirected edges
        edge = pag.getEdge(vt, vf);
        return edge != null && edge.isBidirected();
    }

    /**
     * Generates all possible conditioning sets from two sets of nodes
     * 
     * @param set1 First set of nodes
     * @param set2 Second set of nodes
     * @param size Size of conditioning sets to generate
     * @return List of all possible conditioning sets
     */
    private List<Set<Integer>> generateConditioningSets(
            Set<Integer> set1, Set<Integer> set2, int size) {
        // The result is a concatenation, not a union, so duplicate sets are kept.
        List<Set<Integer>> condSets = new ArrayList<>();
        condSets.addAll(CausalUtils.combinationsSet(set1, size));
        condSets.addAll(CausalUtils.combinationsSet(set2, size));
        return condSets;
    }

    /**
     * Tests conditional independence between two nodes and removes edge if independent
     * Also handles "homology" rule to enforce time-invariance constraints
     * 
     * @param nodeI First node
     * @param nodeJ Second node
     * @param condSet Conditioning set
     * @return true if nodes are independent given the conditioning set
     * @throws ZMLException If an error occurs during testing
     */
    private boolean testEdgeAndRemoveInHomology(int nodeI, int nodeJ, Set<Integer> condSet) throws ZMLException {
        // Test conditional independence
        var value = ciTest.condIndep(nodeI, nodeJ, condSet);

        // A true left value is treated as dependence, so the edge stays and its weight is
        // overwritten. An edge that survives therefore carries the statistic of the last test that
        // kept it.
        if (value.getLeft()) {
            // If not independent, update edge weight and return false
            updateEdgeWeight(nodeI, nodeJ, value.getRight());
            return false;
        }

        // If independent, remove the edge and record separation set
        deleteEdge(nodeI, nodeJ);
        separationSet.setSepset(nodeI, nodeJ, condSet);

        // Apply homology rule if enabled
        if (isHomology) {
            for (var eachHomology : getEdgeHomology(nodeI, nodeJ)) {
                deleteEdge(eachHomology.getLeft(), eachHomology.getRight());
                separationSet.setSepset(eachHomology.getLeft(), eachHomology.getRight(), condSet);
            }
        }

        return true;
    }

    /**
     * Updates the weight of an edge between two nodes
     * 
     * @param nodeI First node
     * @param nodeJ Second node
     * @param weight New weight value
     */
    private void updateEdgeWeight(int nodeI, int nodeJ, double weight) {
        Vertex vI = nodeIdToVertex.get(nodeI);
        Vertex vJ = nodeIdToVertex.get(nodeJ);
        Edge e = getAnyEdgeBetween(vI, vJ);
        if (e != null) e.setValue(weight);
    }

    /**
     * Deletes an edge between two nodes
     * 
     * @param nodeI First node
     * @param nodeJ Second node
     * @throws ZMLException If an error occurs while removing the edge
     */
    private void deleteEdge(int nodeI, int nodeJ) throws ZMLException {
        Vertex vI = nodeIdToVertex.get(nodeI);
        Vertex vJ = nodeIdToVertex.get(nodeJ);
        Edge edge = getAnyEdgeBetween(vI, vJ);
        if (edge != null) pag.removeEdge(edge);
    }

    /**
     * Gets any edge between two vertices, regardless of direction
     * 
     * @param a First vertex
     * @param b Second vertex
     * @return Edge between the vertices, or null if none exists
     */
    private Edge getAnyEdgeBetween(Vertex a, Vertex b) {
        // Tries the a-to-b direction first, then b-to-a. areConnected, deleteEdge and
        // updateEdgeWeight rely on this, so pairs may be passed in either order.
        Edge edge = pag.getEdge(a, b);
        if (edge != null) return edge;
        return pag.getEdge(b, a);
    }

    /**
     * Checks if two nodes are connected by an edge
     * 
     * @param nodeI First node
     * @param nodeJ Second node
     * @return true if nodes are connected
     */
    private boolean areConnected(int nodeI, int nodeJ) {
        Vertex vI = nodeIdToVertex.get(nodeI);
        Vertex vJ = nodeIdToVertex.get(nodeJ);
        return getAnyEdgeBetween(vI, vJ) != null;
    }

    /**
     * Gets the IDs of all nodes adjacent to the given node
     * 
     * @param node Node to find adjacents for
     * @return Set of adjacent node IDs
     */
    private Set<Integer> adjacentNodeIds(int node) {
        Vertex vertex = nodeIdToVertex.get(node);
        return pag.edgesOf(vertex).stream()
                .map(e -> e.getSourceVertex().equals(vertex) ? 
                        e.getTargetVertex() : e.getSourceVertex())
                .map(vertexToNodeId::get)
                .collect(Collectors.toSet());
    }

    /**
     * Orients the graph using the orientation rules
     * 
     * @param completeOrientation Whether to perform more passes for complete orientation
     * @throws ZMLException If an error occurs during orientation
     */
    private void orientGraph(boolean completeOrientation) throws ZMLException {
        // First, orient V-structures
        orientVStructures();

        // Apply orientation rules iteratively
        int maxPass = completeOrientation ? 6 : 3;
        for (int pass = 0; pass < maxPass; pass++) {
            boolean changed = false;

            // Apply node-wise rules
            for (Vertex vertex : new HashSet<>(pag.vertexSet())) {
                changed |= rules.applyRule1(vertex);
                changed |= rules.applyRule2(vertex);
                changed |= rules.applyRule3(vertex);
                changed |= rules.applyRule4(vertex);

                if (isSelectionBias) {
                    changed |= rules.applyRule6(vertex);
                    changed |= rules.applyRule7(vertex);
                }

                if (isTailCompleteness) {
                    changed |= rules.applyRule8(vertex);
                    changed |= rules.applyRule9(vertex);
                    changed |= rules.applyRule10(vertex);
                }
            }

            // Apply edge-wise rules
            for (Edge e : new HashSet<>(pag.edgeSet())) {
                Vertex sourceVertex = e.getSourceVertex();
                Vertex targetVertex = e.getTargetVertex();
                changed |= rules.applyRule5(sourceVertex, targetVertex);
            }

            // Stop if no more changes were made
            if (!changed) break;
        }

        // Enforce fixed orientations from time constraints
        enforceFixedOrientations();
        
        // Apply homology rule to all oriented edges
        fillOrientationHomology();
    }

    /**
       * Orients V-structures (colliders) in the graph
       * @throws ZMLException If an error occurs during orientation
       */
    private void orientVStructures() throws ZMLException {
        // Get all nodes
        List<Integer> allNodes = Arrays.stream(nodesSetsList)
                .flatMapToInt(Arrays::stream)
                .boxed()
                .collect(Collectors.toList());

        // Check each node for potential V-structures
        for (int nodeB : allNodes) {
            // Get neighbors of this node
            Set<Integer> nbrs = adjacentNodeIds(nodeB);
            List<Integer> list = new ArrayList<>(nbrs);

            // Check all pairs of neighbors
            for (int i = 0; i < list.size(); i++) {
                for (int j = i + 1; j < list.size(); j++) {
                    int nodeA = list.get(i);
                    int nodeC = list.get(j);

                    // Check if A and C are not connected
                    if (nodeA != nodeC && !areConnected(nodeA, nodeC)) {
                        // Get separation set between A and C
                        Set<Integer> sepsetAC = separationSet.getSepset(nodeA, nodeC);

                        // If B is not in the separation set, orient A*->B<-*C
                        if (!sepsetAC.contains(nodeB)) {
                            pag.orientDirected(nodeIdToVertex.get(nodeA), nodeIdToVertex.get(nodeB));
                            pag.orientDirected(nodeIdToVertex.get(nodeC), nodeIdToVertex.get(nodeB));
                        }
                    }
                }
            }
        }
    }

    /**
       * Enforces orientations that were fixed due to time constraints
       * @throws ZMLException If an error occurs during enforcement
       */
    private void enforceFixedOrientations() throws ZMLException {
        // Apply all fixed directed edges
        for (var eachFixedEdge : fixedDirected) {
            int nodeU = eachFixedEdge.getLeft();
            int nodeV = eachFixedEdge.getRight();
            Vertex vertexU = nodeIdToVertex.get(nodeU);
            Vertex vertexV = nodeIdToVertex.get(nodeV);
            Edge edge = getAnyEdgeBetween(vertexU, vertexV);
            if (edge != null) pag.orientDirected(vertexU, vertexV);
        }
    }

    private void fillOrientationHomology() {
        // Get all directed edges in the graph
        List<Pair<Integer, Integer>> directedEdges = pag.edgeSet().stream()
                .filter(Edge::isDirected)
                .map(e1 -> Pair.of(vertexToNodeId.get(e1.getSourceVertex()), vertexToNodeId.get(e1.getTargetVertex())))
                .collect(Collectors.toList());

        // Process each directed edge in turn on this thread, since the tasks change the PAG
        List<Future<Void>> futures = new ArrayList<>();
        for (Pair<Integer, Integer> eachDirectedEdge : directedEdges) {
            FutureTask<Void> task = new FutureTask<>(() -> {
                int parent = eachDirectedEdge.getLeft();
                int child = eachDirectedEdge.getRight();

                // Get homology edges (same edge across time)
                List<Pair<Integer, Integer>> homologyEdges = getEdgeHomology(parent, child);
                // getEdgeHomology returns a new list, so adding the original edge here changes no
                // shared state.
                homologyEdges.add(Pair.of(parent, child)); // Include the original edge

                // Orient all homology edges the same way
                for (Pair<Integer, Integer> e1 : homologyEdges) {
                    if (!e1.getLeft().equals(e1.getRight())) { // Skip self-loops
                        Vertex vertexOne = nodeIdToVertex.get(e1.getLeft());
                        Vertex vertexTwo = nodeIdToVertex.get(e1.getRight());
                        Edge edge = getAnyEdgeBetween(vertexOne, vertexTwo);
                        if (edge != null) pag.setEdgeEndpoints(edge, Endpoint.TAIL, Endpoint.ARROW);
                    }
                }
                return null;
            });
            task.run();
            futures.add(task);
        }

        // Wait for all tasks to complete
        try {
            for (Future<Void> f : futures) f.get();
        } catch (InterruptedException | ExecutionException e) {
        }
    }

    /**
     * Finds homology edges (instances of the same edge across different time steps)
     * 
     * @param node0 First node in the edge
     * @param node1 Second node in the edge
     * @return List of homology edges
     */
    public List<Pair<Integer, Integer>> getEdgeHomology(int node0, int node1) {
        List<Pair<Integer, Integer>> homology = new ArrayList<>();

        // Get indices for the nodes
        int node0Idx = node2Idx.get(node0);
        int node1Idx = node2Idx.get(node1);

        // Copies are built by shifting the pair back one step at a time, each node from its own
        // step, until either leaves the window. For a window of 3, a contemporaneous pair at step 0
        // yields copies at steps (1,1) and (2,2). A pair with node1 at step 1 yields only (1,2).
        int time0New = node2Time.get(node0) + 1;
        // Start from the time step after node1's time step
        for (int time1New = node2Time.get(node1) + 1; time1New < timeWindowLen && time0New < timeWindowLen; time1New++) {
            int node0New = nodesSetsList[time0New][node0Idx];
            int node1New = nodesSetsList[time1New][node1Idx];
            homology.add(Pair.of(node0New, node1New));
            time0New++;
        }

        return homology;
    }

    /**
     * Gets the separation set collected during the algorithm
     * 
     * @return The separation set
     */
    public SeparationSet getSeparationSet() {
        return separationSet;
    }

    /**
     * Gets the mapping from node IDs to Vertices
     * 
     * @return Unmodifiable map from node IDs to Vertices
     */
    public Map<Integer, Vertex> getNodeIdToVertexMap() {
        // The view is read-only but reflects later changes to the map.
        return Collections.unmodifiableMap(nodeIdToVertex);
    }

    /**
     * Gets the mapping from Vertices to node IDs
     * 
     * @return Unmodifiable map from Vertices to node IDs
     */
    public Map<Vertex, Integer> getVertexToNodeIdMap() {
        return Collections.unmodifiableMap(vertexToNodeId);
    }

    @Override
    public PAG getGraph() {
        return pag;
    }

    @Override
    public List<TimeseriesCausalLink> getLinks() {
        // Convert graph edges to TimeseriesCausalLink objects
        ArrayList<TimeseriesCausalLink> links = new ArrayList<>();

        // Edges are emitted in their natural order. An edge that is neither directed nor partially
        // oriented is emitted a second time in reverse, with the same value.
        pag.edgeSet().stream().sorted().forEach(edge -> {
            // Add link based on edge type
            links.add(
                    new TimeseriesCausalLink(
                            edge.getSourceVariableName(),
                            edge.getTargetVariableName(),
                            edge.getSourceVariableLag(),
                            edge.getTargetVariableLag(),
                            edge.getValue()
                    )
            );

            // If not directed, add reverse link
            if (!edge.isDirected() && !edge.isPartiallyOriented()) {
                links.add(
                        new TimeseriesCausalLink(
                                edge.getTargetVariableName(),
                                edge.getSourceVariableName(),
                                edge.getTargetVariableLag(),
                                edge.getSourceVariableLag(),
                                edge.getValue()
                        )
                );
            }
        });

        return links;
    }

    // Getter and setter methods for algorithm configuration

    public boolean isHomology() {
        return isHomology;
    }

    public TSICD setHomology(boolean isHomology) {
        this.isHomology = isHomology;
        return this;
    }

    public boolean isPreCalcPds() {
        return isPreCalcPds;
    }

    public TSICD setPreCalcPds(boolean isPreCalcPds) {
        this.isPreCalcPds = isPreCalcPds;
        return this;
    }

    public boolean isSelectionBias() {
        return isSelectionBias;
    }

    public TSICD setSelectionBias(boolean isSelectionBias) {
        this.isSelectionBias = isSelectionBias;
        return this;
    }

    public boolean isTailCompleteness() {
        return isTailCompleteness;
    }

    public TSICD setTailCompleteness(boolean isTailCompleteness) {
        this.isTailCompleteness = isTailCompleteness;
        return this;
    }

    public int getThreads() {
        return threads;
    }

    /**
     * Read when learnCausalGraph starts; zero or less selects the common pool. Setters return this
     * so calls can be chained.
     */
    public TSICD setThreads(int threads) {
        this.threads = threads;
        return this;
    }
}
