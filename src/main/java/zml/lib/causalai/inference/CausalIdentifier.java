package zml.lib.causalai.inference;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jgrapht.GraphPath;

import zml.lib.causalai.graph.DAG;
import zml.lib.causalai.graph.Edge;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

/*********************************************************************
 * CausalIdentifier 
 * 
 *  Identifies various estimands and adjustment sets
 *  
 *********************************************************************/

public class CausalIdentifier {
	private CausalInference model;
	
	/**
	 * This counts candidate combinations tested within one findValidAdjustmentSet call, across all
	 * sizes.
	 */
	static final int MAX_ITERATIONS = 10000;

	// constructor
	protected CausalIdentifier(CausalInference model) throws ParameterException {
		this.model = model;
		// Every instance has at least one directed treatment-to-outcome path; otherwise code 4042
		// is thrown here.
		boolean hasDirectedPath= model.graph.hasDirectedPath(model.treatmentSet, model.outcomeSet);
		if (!hasDirectedPath)
			throw new ParameterException(4042, "No direct path from treatment to outcome node, so causal estimate is zero !" );
		
	}
	
	protected HashMap<String, HashSet<Vertex>> identifyEffect() throws ZMLException {
		return identifyATEeffect(model.treatmentSet, model.outcomeSet);	
	}
	
	// fetch estimands for the average treatment effect
	private HashMap<String, HashSet<Vertex>> identifyATEeffect(HashSet<Vertex> treatmentSet, HashSet<Vertex> outcomeSet) throws ZMLException {
		HashMap<String, HashSet<Vertex>> identifiedEstimand = new HashMap<String, HashSet<Vertex>>();

		// d-separation algorithm used for all estimands
		DseparationAlgorithm dSeparationAlgo = DseparationAlgorithm.DEFAULT;
		
		// back door
		HashSet<Vertex> backDoorSet = backDoorIdentification(treatmentSet, outcomeSet, dSeparationAlgo);
		// getDefaultBackDoorSet returns null for an empty list, which leaves the key out; an empty
		// set means no adjustment is needed and is kept.
		if (backDoorSet != null)
			identifiedEstimand.put("backDoor", backDoorSet);
		
		// instrument
		HashSet<Vertex> instrumentVariables = model.fetchInstruments();
		if (instrumentVariables != null && !instrumentVariables.isEmpty())
			identifiedEstimand.put("instrument", instrumentVariables);

		// front door
		HashSet<Vertex> frontDoorVariables = frontDoorIdentification(treatmentSet, outcomeSet, dSeparationAlgo);
		if (frontDoorVariables != null && !frontDoorVariables.isEmpty())
		{
			identifiedEstimand.put("frontDoor", frontDoorVariables);
			// first stage front door confounders
			HashSet<Vertex> firstStageConfounders = identifyMediationFirstStageConfounders(treatmentSet, frontDoorVariables, BackdoorMethods.BACKDOOR_DEFAULT, dSeparationAlgo);
			// Both confounder entries are added whenever a front-door set is found, and their
			// values may be null when no back-door set exists. Readers must look up the keys
			// exactly as spelled here.
			identifiedEstimand.put("firstStageConfounders", firstStageConfounders);
			// second stage front door confounders
			HashSet<Vertex> secondStageConfounders = identifyMediationSecondStageConfounders(frontDoorVariables, outcomeSet, BackdoorMethods.BACKDOOR_DEFAULT, dSeparationAlgo);
			identifiedEstimand.put("secondStageCondounders", secondStageConfounders);
		}
		
		// effect modifier
		HashSet<Vertex> effectModifiers = model.fetchEffectmodifiers();
		if (effectModifiers != null && !effectModifiers.isEmpty())
			identifiedEstimand.put("effectModifier", effectModifiers);

		return identifiedEstimand;
	}

	// find the valid back-door sets and pick the default one
	private HashSet<Vertex> backDoorIdentification(HashSet<Vertex> treatmentVariable, HashSet<Vertex> outcomeVariable, DseparationAlgorithm dSeparationAlgo) throws ZMLException {
		// find a valid backdoor variable set
		List<HashSet<Vertex>> backDoorSets = identifyBackDoor(treatmentVariable, outcomeVariable, dSeparationAlgo, BackdoorMethods.BACKDOOR_DEFAULT);
		// find default back door set
		return getDefaultBackDoorSet(backDoorSets);
	}

	private List<HashSet<Vertex>> identifyBackDoor(
			HashSet<Vertex> treatmentSet, 
			HashSet<Vertex> outcomeSet, 
			DseparationAlgorithm dSeparationAlgo, 
			BackdoorMethods method) throws ZMLException {
		
		// set list of valid backdoor paths
		List<HashSet<Vertex>>  backDoorSets = new ArrayList<HashSet<Vertex>>();
		
		// Separation Algorithm
			// back door path naive   
			ArrayList<ArrayList<Vertex>> backDoorPaths = null;
			DAG bDoorGraph = null; 
			// if naive algorithm is used
			if (dSeparationAlgo.equals(DseparationAlgorithm.NAIVE)) {	
				backDoorPaths = fetchBackDoorPaths(treatmentSet, outcomeSet);
			}
			else // not naive algorithm
			{
				// All edges between treatment variable and children are discarded
				bDoorGraph = model.graph.clone();
				for(Vertex eachTreatmentVariable: treatmentSet) {
					// removeOutgoingEdges of each treatment
					bDoorGraph.removeOutgoingEdges(eachTreatmentVariable);
				}
			}			
		
		
		// criterion 0
		// condition if an empty backdoor set
		HashSet<Vertex> emptySet = new HashSet<Vertex>();
		// check if backdoor criterion is valid
		boolean checkIfDseparated = checkValidBackDoorSet(treatmentSet, 
													outcomeSet, 
													emptySet, 
													backDoorPaths,
													bDoorGraph,
													dSeparationAlgo);
		
		// The empty set is tried first, so when no adjustment is needed it sits at the head of the
		// list. MIN stops right here.
		if (checkIfDseparated) {
			backDoorSets.add(emptySet);
			// if we need only a minimal set
			if (method.equals(BackdoorMethods.MIN)) 
				return backDoorSets;
		}
		
		// process eachCandidateSet
		// add all variables in the graph
		HashSet<Vertex> eligibleVariables = new HashSet<Vertex>(model.graph.vertexSet());

		//eliminate outcome and treatment nodes
		eligibleVariables.removeAll(treatmentSet);
		// The back-door criterion forbids treatment and outcome nodes and treatment descendants in
		// the adjustment set. This also keeps isDSeparated below from throwing on overlapping
		// sets.
		eligibleVariables.removeAll(outcomeSet);
		
		//eliminate descendants of treatment
		eligibleVariables.removeAll(model.graph.getDescendants(treatmentSet));
		
		// criterion 1 : filter eligible variables for each treatment + outcome
		HashSet<Vertex> filterEligibleVariables = new HashSet<Vertex>();

		// A variable marginally d-separated from both treatment and outcome cannot affect any
		// back-door path, so dropping it shrinks the combination search.
		for (Vertex eachEligibleVariable : eligibleVariables) {
			HashSet<Vertex> eligibleSet = new HashSet<Vertex>();
			eligibleSet.add(eachEligibleVariable);
			// check which of the eligible variables is d-separated from the treatment variables
			boolean dSepTreatVariable = isDSeparated(model.graph, treatmentSet, eligibleSet, new HashSet<Vertex>());
			// check which of the eligible variables is d-separated from the outcome variables
			boolean dSepOutVariable = isDSeparated(model.graph, outcomeSet, eligibleSet, new HashSet<Vertex>());
			// a variable d-separated from both treatment and outcome is dropped,
			// all others are retained
			if ( dSepOutVariable && dSepTreatVariable ) 
				continue;
			
			filterEligibleVariables.add(eachEligibleVariable);
		}
		
		// process eachCandidateSet
		// add combinations of the filtered variables that meet the back-door criterion
		// to back Door Sets
		boolean foundValidAdjustment = findValidAdjustmentSet(	treatmentSet, 
																outcomeSet, 
																backDoorPaths, 
																bDoorGraph, 
																backDoorSets, 
																filterEligibleVariables, 
																dSeparationAlgo,
																method);

		// find Min i.e., minimal Back Door set if Default method is needed
		if ((method.equals(BackdoorMethods.DEFAULT)) && foundValidAdjustment) {
			// This second pass appends its hits to the same list as the first pass, so the list
			// can hold sets from both passes, including duplicates. getDefaultBackDoorSet later
			// favours the smaller ones.
			findValidAdjustmentSet(treatmentSet, 
									outcomeSet, 
									backDoorPaths, 
									bDoorGraph, 
									backDoorSets, 
									filterEligibleVariables, 
									dSeparationAlgo,
									BackdoorMethods.MIN);
		}
		
		return backDoorSets;
	}

		// pick the back-door set with the fewest instruments, then the smallest size
		private HashSet<Vertex> getDefaultBackDoorSet(List<HashSet<Vertex>> backDoorSets) {
			HashSet<Vertex> instrumentVariables = model.fetchInstruments();
	
			// Starting at MAX_VALUE guarantees that the first set is taken.
			int minIvCount = Integer.MAX_VALUE; // Start with a high number
			int minSetSize = Integer.MAX_VALUE; // Start with a high number
			HashSet<Vertex> defaultBackDoorSet = null;
			for (HashSet<Vertex> backdoorSet : backDoorSets) {
				// Count how many elements in the backdoor set are also in the instrument set
				HashSet<Vertex> intersection = new HashSet<Vertex>(backdoorSet);
				intersection.retainAll(instrumentVariables);
				int ivCount = intersection.size();
				
				// Optimization Criteria:
				// 1. Prioritize sets with the FEWEST instruments
				// 2. Tie-break with the SMALLEST total size
				if (ivCount < minIvCount || (ivCount == minIvCount && backdoorSet.size() < minSetSize)) {
					minIvCount = ivCount;
					minSetSize = backdoorSet.size();
					// The result is copied, so it does not share the list's set.
					defaultBackDoorSet = new HashSet<Vertex>(backdoorSet);
				}
			}
			
			return defaultBackDoorSet;
		}
		
		// search candidate adjustment sets by size and collect those meeting the back-door criterion
		private boolean findValidAdjustmentSet(HashSet<Vertex> treatmentVariable, 
												HashSet<Vertex> outcomeVariable, 
												ArrayList<ArrayList<Vertex>> backDoorPaths, 
												DAG bDoorGraph, 
												List<HashSet<Vertex>> backDoorSets, 
												HashSet<Vertex> filterEligibleVariables, 
												DseparationAlgorithm dSeparationAlgo, 
												BackdoorMethods method) throws ZMLException 
		{
			int iterations = 0;
			boolean foundValidAdjustmentSet = false;
	
			int [] setSizes = null;
			
			// For n=3 filtered variables, MIN tries sizes {1,2,3} and the others {3,2,1}. When n=0
			// the array is empty and the method returns false.
			int eligibleSetSize = filterEligibleVariables.size();			
			// for the Min method
			if (method.equals(BackdoorMethods.MIN))
				// min methods : process from SMALLEST to LARGEST eligible items 
				setSizes = IntStream.rangeClosed(1, eligibleSetSize).toArray();
			else {
				//  all other methods : process from LARGEST to SMALLEST
				setSizes = new int [eligibleSetSize];
				for (int i=0; i< eligibleSetSize;i++) {
					setSizes[i] = eligibleSetSize - i;
				}
			}
			
			for (int eachCandidateSetSize: setSizes)
			{
				// get all combinations of eligible values by size "candidateSetSize"
				List<HashSet<Vertex>> allCombinations = combinations(filterEligibleVariables, eachCandidateSetSize);
				// for each combination of candidate set...
				for (HashSet<Vertex> eachCombination: allCombinations)
				{
					// check if combination meets backdoor criterion
					boolean isDSeparated = checkValidBackDoorSet(treatmentVariable, 
																outcomeVariable, 
																eachCombination, 
																backDoorPaths,
																bDoorGraph,
																dSeparationAlgo);
					if (isDSeparated) {
						// add combination to list of separated variable sets
						backDoorSets.add(eachCombination);
						foundValidAdjustmentSet = true;
					}
			
					// increment the iterations and break if exceeded threshold 
					iterations++;
					// The cap ends only the inner loop, and only for EXHAUSTIVE. The check at the
					// end of the size loop then returns once the count is over the cap.
					if (method.equals(BackdoorMethods.EXHAUSTIVE) && (iterations>MAX_ITERATIONS)) {
						break;
					}
				}
		
				// DEFAULT and MAX return after the first size they try, found or not. Since they
				// run from largest to smallest, they only ever test the full filtered set. MIN
				// returns at the first size that yields a hit. EXHAUSTIVE keeps going through all
				// sizes until the iteration cap is passed.
				if ( (method.equals(BackdoorMethods.DEFAULT) ||
						method.equals(BackdoorMethods.MAX) ||
						method.equals(BackdoorMethods.MIN) ) && foundValidAdjustmentSet) {
					return foundValidAdjustmentSet;
				} 
				else if (method.equals(BackdoorMethods.DEFAULT) ||
							method.equals(BackdoorMethods.MAX) || 
							iterations>MAX_ITERATIONS) {
					return foundValidAdjustmentSet;
				}
			} // end of setSizes
			
			return foundValidAdjustmentSet;
		}

		// check valid backDoorSet
		private boolean checkValidBackDoorSet(HashSet<Vertex> treatmentVariable, 
									HashSet<Vertex> outcomeVariable, 
									HashSet<Vertex> conditioningSet, 
									ArrayList<ArrayList<Vertex>> backDoorPaths, 
									DAG bDoorGraph, 
									DseparationAlgorithm dSeparationAlgo) throws ZMLException {

			// flag set to true if the candidateSet separates the treatment and outcome
			boolean dSeparated = true;
			
			// Every algorithm other than DEFAULT uses path blocking. The reassignment below is
			// local, so a null list is fetched again on every call.
			if (!dSeparationAlgo.equals(DseparationAlgorithm.DEFAULT)) {
				// non-default algorithms: check each back-door path for blocking
				// fetch backdoorpaths if needed
				if (backDoorPaths == null)
					backDoorPaths = fetchBackDoorPaths(treatmentVariable, outcomeVariable);
				
				// perform the check on each backpath
				for (int eachPathIndex = 0; eachPathIndex < backDoorPaths.size(); eachPathIndex++) {
					// check if the candidate set blocks the path
					// if it does NOT block the path, exit the loop with dSeparated as false
					boolean isBlocked = isBlocked(backDoorPaths.get(eachPathIndex), conditioningSet);
					if (!isBlocked) {
						dSeparated = false;
						return dSeparated;
					}
				}
			} // end of path blocking separation
			else { // if default separation
				// The same holds for a null graph: it is rebuilt on each call. This is what
				// happens for the front-door checks, which pass null.
				if (bDoorGraph == null) {
					bDoorGraph = model.graph.clone();
					for (Vertex eachVertex : treatmentVariable) {
						bDoorGraph.removeOutgoingEdges(eachVertex);
					}
				}
				// d-separation on the graph without the treatment's outgoing edges
				dSeparated = isDSeparated(bDoorGraph, treatmentVariable, outcomeVariable, conditioningSet);
			} // end of default separation algo
			return dSeparated;
		}
		
		// collect back-door paths between the two node sets
		private ArrayList<ArrayList<Vertex>> fetchBackDoorPaths(HashSet<Vertex> nodes1, HashSet<Vertex> nodes2) {
			ArrayList<ArrayList<Vertex>> paths = new ArrayList<ArrayList<Vertex>>();
			
			// join nodes1 & nodes2
			Set<Vertex> nodes12 = new HashSet<Vertex>(nodes1);
			nodes12.addAll(nodes2);
			
			
			for (Vertex node1 : nodes1) {
				for (Vertex node2 : nodes2) {
					List<GraphPath<Vertex, Edge>> undirectedPaths = model.graph.allPaths(node1, node2);
					ArrayList<ArrayList<Vertex>> backDoorPaths =  undirectedPaths.stream()
																	.map(i -> i.getVertexList().stream().collect(Collectors.toCollection(ArrayList::new)))
																	// drop paths whose first edge points away from the start node
																	.filter(j -> !model.graph.hasDirectedEdge(j.get(0), j.get(1)))
																	// drop paths passing through any other node of nodes1 or nodes2
																	.filter(k -> k.subList(1, k.size()-1).stream()
																									.noneMatch(nodes12::contains))
																	.collect(Collectors.toCollection(ArrayList::new));
	
					// add to paths 
					paths.addAll(backDoorPaths);
				}
			}
			
			return paths;
		}
	
	
	// front door
	protected HashSet<Vertex> frontDoorIdentification(HashSet<Vertex> treatmentVariable, 
														HashSet<Vertex> outcomeVariable, 
														DseparationAlgorithm dSeparationAlgo) throws ZMLException {
		
		List<List<Vertex>> frontDoorPaths = null; 
		HashSet<Vertex> frontDoorVariables =  new HashSet<Vertex> ();
		DAG conditional1Graph = null;
		// naive algorithm : collect the front door paths
		if (dSeparationAlgo.equals(DseparationAlgorithm.NAIVE)) {
			// front dooor path one treatment node 
			if (treatmentVariable.size()>1 || outcomeVariable.size()>1)
				throw new ParameterException(4044, "Only single node can be given for treatment and outcome for FrontDoor identification");
			
			// all directed paths from T to Y
			frontDoorPaths = model.graph.allDirectedPaths(treatmentVariable.iterator().next(),outcomeVariable.iterator().next())
																	  .stream()
																	  .map(i -> i.getVertexList().stream().collect(Collectors.toCollection(ArrayList::new)))
																	  .collect(Collectors.toCollection(ArrayList::new));
		}
		else {
			// Default Algorithm : remove the incoming edges of each treatment variable
			conditional1Graph = model.graph.clone();
			for(Vertex eachTreatmentVariable: treatmentVariable) {
				// for each treatment variable remove parents
				conditional1Graph.removeIncomingEdges(eachTreatmentVariable);
			}
		}
			
		// front door variables : descendants of treatment that are neither the outcome nor its descendants
		HashSet<Vertex> eligibleVariables = new HashSet<Vertex>(model.graph.getDescendants(treatmentVariable));

		eligibleVariables.removeAll(outcomeVariable);
		eligibleVariables.removeAll(model.graph.getDescendants(outcomeVariable));
		// for each candidateSize : 1 to number of frontDoor Variables, stopping at the first (smallest) valid set
		for (int eachCandidateSize = 1; eachCandidateSize <= eligibleVariables.size() && frontDoorVariables.isEmpty(); eachCandidateSize++) {
			// get all combinations of eligible values by size "candidateSetSize"
			List<HashSet<Vertex>> allCombinations = combinations(eligibleVariables, eachCandidateSize);
			
			// for each combination of candidate set...
			for (HashSet<Vertex> eachConditioningSet: allCombinations) {
				// each candidate set is frontdoor variables
				// condition 1 : candidate set + T d-separates Y 
				// All directed paths from treatment to outcome have to pass via the conditioning set M
				boolean cond1 = checkValidFrontDoorSet( model.graph, 
														treatmentVariable, 
														outcomeVariable, 
														eachConditioningSet, 
														frontDoorPaths, 
														conditional1Graph,
														dSeparationAlgo );
				// Failing conditions skip the rest early, which avoids cloning the graph for
				// condition 3.
				if (!cond1)
					continue;
				
				// condition 2 : no back_door path from treatment to conditioning variables
				boolean cond2 = checkValidBackDoorSet(treatmentVariable, 
														eachConditioningSet, 
														new HashSet<Vertex>(), 
														null, 
														null, 
														dSeparationAlgo);
				if (!cond2)
					continue;
				
				// condition 3 : all back-door path from M to Y are blocked by T
				// remove any outgoing edges from the eachConditioningSet
				DAG bDoorGraph = model.graph.clone();
				for (Vertex eachCandidate: eachConditioningSet) {
					bDoorGraph.removeOutgoingEdges(eachCandidate);
				}

				boolean cond3 = checkValidBackDoorSet(eachConditioningSet, 
														outcomeVariable, 
														treatmentVariable, 
														null, 
														bDoorGraph,
														dSeparationAlgo);

				//check for frontDoor Criterion 
				if (cond1 && cond2 && cond3) {
					frontDoorVariables = eachConditioningSet;
					break;
				}
			}
		}

			return frontDoorVariables;
	}
	
	private boolean checkValidFrontDoorSet( DAG graph, 
											HashSet<Vertex> treatmentVariable, 
											HashSet<Vertex> outcomeVariable, 
											HashSet<Vertex> conditioningSet, 
											List<List<Vertex>> frontDoorPaths, 
											DAG conditionalGraph, 
											DseparationAlgorithm dSeparationAlgo) throws ZMLException 
	{
		// As for the back door, DEFAULT tests d-separation and NAIVE tests path blocking.
		if (dSeparationAlgo.equals(DseparationAlgorithm.DEFAULT)) {
			// DEFAULT passes the graph without the treatment's incoming edges; a null graph falls
			// back to the model graph.
			if (conditionalGraph==null)
				conditionalGraph= model.graph;
			// use the d-separation check directly
			return isDSeparated(conditionalGraph, treatmentVariable, outcomeVariable, conditioningSet);
		}
		
		// NAIVE takes a single treatment and outcome node (4044), so the first element of each set
		// is that node.
		if (frontDoorPaths == null)
			frontDoorPaths = graph.allDirectedPaths(treatmentVariable.iterator().next(),outcomeVariable.iterator().next())
									  .stream()
									  .map(i -> i.getVertexList().stream().collect(Collectors.toCollection(ArrayList::new)))
									  .collect(Collectors.toCollection(ArrayList::new)); 
			
		// perform the check on each front door path
		for (List<Vertex> path: frontDoorPaths) {
			// check if the candidate set blocks the path
			boolean isBlocked = isBlocked(path, conditioningSet);
			// if it does NOT block the path, the candidate set is not valid
			if (!isBlocked) {
				return false;
			}
					
		} // end of front door paths

		return true;
	}

	// confounders between the front door variables and the outcome
	protected HashSet<Vertex> identifyMediationSecondStageConfounders(	HashSet<Vertex> frontDoorVariables, 
																		HashSet<Vertex> outcomeVariable, 
																		BackdoorMethods backdoorMethod, 
																		DseparationAlgorithm dSeparationAlgo) throws ZMLException 
	{	
		List<HashSet<Vertex>> backDoorSets = identifyBackDoor(frontDoorVariables, outcomeVariable, dSeparationAlgo, backdoorMethod);
		// get default backdoorset
		return getDefaultBackDoorSet(backDoorSets);
	}		
		
	// confounders between the treatment and the front door variables
protected  HashSet<Vertex>  identifyMediationFirstStageConfounders(	HashSet<Vertex> treatmentSet, 
																	HashSet<Vertex> frontDoorSet, 
																	BackdoorMethods backdoorMethod, 
																	DseparationAlgorithm algorithm) throws ZMLException {		
		// find a valid backdoor variable set
		List<HashSet<Vertex>> backDoorSets = identifyBackDoor(treatmentSet, frontDoorSet, algorithm, backdoorMethod);
		
		return getDefaultBackDoorSet(backDoorSets);
	}
	
	// HELPER FUNCTIONS
		// create combinations of items 
		private static List<HashSet<Vertex>> combinations(HashSet<Vertex> nodes, int size) {
			List<HashSet<Vertex>> result = new ArrayList<HashSet<Vertex>>();
			// The combination order follows the HashSet iteration order, which decides which valid
			// set the callers meet first.
			List<Vertex> nodesList = new ArrayList<Vertex>(nodes);
			combinationHelper(nodesList, size, 0, new HashSet<Vertex>(), result);
			return result;
		}
		
		/**
		 * This is backtracking over a shared set. Each node is added, recursed past, then removed
		 * to restore the set for the next index. Size 0 yields one empty set. Four nodes at size 2
		 * yield 6 sets.
		 */
		private static void combinationHelper(List<Vertex> nodesList, int size, int startIndex, HashSet<Vertex> current, List<HashSet<Vertex>> result) {
			if (current.size() == size) {
				// The result is copied because current keeps changing after this returns.
				result.add(new HashSet<Vertex>(current));
				return;
			}
			
			for (int eachNodeIndex = startIndex; eachNodeIndex < nodesList.size(); eachNodeIndex++) {
				current.add(nodesList.get(eachNodeIndex));
				combinationHelper(nodesList, size, eachNodeIndex + 1, current, result);
				current.remove(nodesList.get(eachNodeIndex));
			}
		}
		
		// is undirected path blocked
		/***
		 * Single-Loop Approach for Path Blocking
		 * A path from left (L) to right (R) is blocked if there exists at least one non-collider on the path that lies in the conditioning set Z
		 *  or a collider such that neither the collider nor any of its descendants are in Z.
		 * 
		 * @param path A List of Vertex representing a path between two nodes
		 * @param conditioningSet A HashSet of Vertex to condition on
		 * @return true if the path is blocked, false if the path is open
		 */
		private boolean isBlocked(List<Vertex> path, HashSet<Vertex> conditioningSet) {
			boolean blockedByConditioning = false;
			boolean hasUnconditionedCollider = false;
	
			// Only the interior nodes are examined, as the middle of each consecutive triple. A
			// path of 4 vertices checks mids at indexes 1 and 2. A path of 2 or 3 vertices checks
			// none or one, so a bare edge is always reported open.
			for (int eachPathIndex = 0; eachPathIndex < path.size() - 2; eachPathIndex++) {
				Vertex prev = path.get(eachPathIndex);
				Vertex mid = path.get(eachPathIndex + 1);
				Vertex next = path.get(eachPathIndex + 2);
	
				// A node is a collider when both path neighbours have an edge into it in the model
				// graph. Any other shape counts as a non-collider.
				boolean isCollider = model.graph.containsEdge(prev, mid) && model.graph.containsEdge(next, mid);
	
				if (isCollider) {
					// Check if the collider is blocked by conditioning
					// i.e. neither the collider nor its descendants are in Z
					Set<Vertex> colliderDescendants = model.graph.getDescendants(mid);
					boolean colliderUnconditioned = !conditioningSet.contains(mid)
							&& colliderDescendants.stream().noneMatch(conditioningSet::contains);
	
					if (colliderUnconditioned) {
						hasUnconditionedCollider = true;
					}
				} else {
					// Non-collider: blocked if in conditioning set
					if (conditioningSet.contains(mid)) {
						blockedByConditioning = true;
						break; // It's blocked, no need to check further
					}
				}
			}
	
			if (blockedByConditioning)
				return true;
	
			// Otherwise the path is blocked only by an unconditioned collider
			return hasUnconditionedCollider;
		}


	/**
	 * Checks if sets of nodes X and Y are d-separated given a set of nodes Z in a DAG.
	 *
	 * @param dag The directed acyclic graph containing the nodes.
	 * @param x Set of nodes X.
	 * @param y Set of nodes Y.
	 * @param z Set of conditioning nodes Z.
	 * @return true if X and Y are d-separated by Z, false otherwise.
	 * @throws ZMLException If there are invalid intersections between x, y, and z, or a node is not in the graph.
	 */
	protected static boolean isDSeparated(DAG dag, HashSet<Vertex> x, HashSet<Vertex> y, HashSet<Vertex> z) throws ZMLException {
		// Check for nodes in intersection of x and y, y and z, x and z
		HashSet<Vertex> intersection = new HashSet<>(x);
		// All three pairwise overlaps are rejected before searching, so callers must keep x, y and
		// z disjoint.
		intersection.retainAll(y);
		if (!intersection.isEmpty()) {
			throw new ZMLException(4045, "Nodes x and y overlap : " + intersection);
		}

		intersection = new HashSet<Vertex>(x);
		intersection.retainAll(z);
		if (!intersection.isEmpty()) {
			throw new ZMLException(4046, "Nodes x and z overlap: " + intersection);
		}

		intersection = new HashSet<Vertex>(y);
		intersection.retainAll(z);
		if (!intersection.isEmpty()) {
			throw new ZMLException(4047, "Nodes y and z overlap: " + intersection);
		}

		// Set of nodes in V
		HashSet<Vertex> v = new HashSet<Vertex>();
		v.addAll(x);
		v.addAll(y);
		v.addAll(z);

		for (Vertex node : v) {
			// Every node of x, y and z must be in the given graph, which may be a modified clone
			// rather than the model graph.
			if (!dag.containsVertex(node)) {
				throw new ZMLException(4048, "Node " + node + " not found in graph");
			}
		}

		// Initialize forward and backward search deques
		Deque<Vertex> forwardDeque = new ArrayDeque<>();
		HashSet<Vertex> forwardVisited = new HashSet<>();

		// The search starts by walking backward from every node in x. Each loop round does one
		// backward step, then one forward step.
		Deque<Vertex> backwardDeque = new ArrayDeque<>(x);
		HashSet<Vertex> backwardVisited = new HashSet<>();

		// Precompute all ancestors of nodes in x, together with z and x
		HashSet<Vertex> ancestorsOrZ = new HashSet<>();
		for (Vertex node : x) {
			ancestorsOrZ.addAll(dag.getAncestors(node));
		}
		ancestorsOrZ.addAll(z);
		ancestorsOrZ.addAll(x);

		// Two-phase search (forward and backward)
		while (!forwardDeque.isEmpty() || !backwardDeque.isEmpty()) {
			// Backward search: moving towards ancestors
			if (!backwardDeque.isEmpty()) {
				Vertex node = backwardDeque.poll();
				// Nodes are marked visited when polled, not when queued, so a node can be queued
				// more than once. Expansion still stops because only unvisited neighbours are
				// added.
				backwardVisited.add(node);

				// Check if we reached y in the backward search
				if (y.contains(node)) {
					return false; // X and Y are not d-separated
				}

				// A node in Z blocks the backward search: skip the rest of this round
				if (z.contains(node)) {
					// A Z node reached backward expands neither parents nor children.
					continue;
				}

				for (Vertex pred : dag.incomingVerticesOf(node)) {
					if (!backwardVisited.contains(pred)) {
						backwardDeque.add(pred);
					}
				}
				
				// Move to descendants to explore forward paths
				for (Vertex succ : dag.outgoingVerticesOf(node)) {
					if (!forwardVisited.contains(succ)) {
						forwardDeque.add(succ);
					}
				}
			}

			// Forward search: moving towards descendants
			if (!forwardDeque.isEmpty()) {
				Vertex node = forwardDeque.poll();
				forwardVisited.add(node);

				// Check if we reached y in the forward search
				if (y.contains(node)) {
					return false; // X and Y are not d-separated
				}

				// If node is an ancestor or in Z, move backward to ancestors
				if (ancestorsOrZ.contains(node)) {
					for (Vertex pred : dag.incomingVerticesOf(node)) {
						if (!backwardVisited.contains(pred)) {
							backwardDeque.add(pred);
						}
					}
				}

				// Only continue forward traversal if node is not in Z
				if (!z.contains(node)) {
					// Continue with descendants
					for (Vertex succ : dag.outgoingVerticesOf(node)) {
						if (!forwardVisited.contains(succ)) {
							forwardDeque.add(succ);
						}
					}
				}
			}
		}

		// An empty x or y gives true here, since y can never be reached.
		return true; // X and Y are d-separated if no active path connects them
	}
}
