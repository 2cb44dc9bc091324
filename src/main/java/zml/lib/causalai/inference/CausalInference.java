/*
 * Sets up and runs causal effect estimation for one treatment variable and one outcome variable
 * over a DataFrame. One constructor takes a DAG plus lags and records the treatment/outcome vertex
 * pairs to study. The other takes variable roles (common causes, instruments, mediators, effect
 * modifiers) and builds the identified estimand directly, using a temporary graph only for
 * front-door identification. estimateEffect then fills the result map. Without a graph it
 * estimates each stored estimand. With a graph it identifies each pair through a CausalIdentifier
 * built from this object, then estimates it. The fetch methods read the current graph and sets,
 * and return null when there is no graph.
 */
package zml.lib.causalai.inference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import zml.lib.causalai.data.DataFrame;
import zml.lib.causalai.graph.DAG;
import zml.lib.causalai.graph.Vertex;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.tuples.Pair;

public class CausalInference {

	/**
	 * Stays null in role-based mode except briefly during front-door identification;
	 * estimateEffect picks its path by whether this is null.
	 */
	protected DAG graph = null;
	protected DataFrame data;
	/**
	 * Each holds a single vertex; estimateEffect overwrites both for each pair, so afterwards they
	 * hold the last pair processed.
	 */
	protected HashSet<Vertex> treatmentSet;
	protected HashSet<Vertex> outcomeSet;
	/**
	 * Keyed by a {treatmentLag, outcomeLag} array; values map a role name such as "backDoor" or
	 * "instrument" to its vertices. Array keys compare by identity, so read entries by iterating
	 * rather than by lookup with a new array.
	 */
	protected HashMap<int[], HashMap<String, HashSet<Vertex>>> identifiedEstimandMap;
	/**
	 * Same keys as identifiedEstimandMap; each value is the pair returned by
	 * CausalEstimator.estimateEffect for that key.
	 */
	private HashMap<int[], Pair<HashMap<String, HashMap<String, Double>>, HashMap<String, String>>> estimateEffectMap;

	/**
	 * Set only by the graph-based constructor; element 0 of each array is the treatment vertex,
	 * element 1 the outcome vertex.
	 */
	private List<Vertex[]> treatmentOutcomePairs;

	private String treatmentVariable;
	private String outcomeVariable;

	public CausalInference() {

	}

	/**
	 * A lag of -1 means any lag of that variable. Both names must be columns of data, so data must
	 * be non-null. Fixed lags must name vertices in the graph.
	 */
	public CausalInference(DataFrame data, DAG graph, String treatmentVariable, int treatmentLag, String outcomeVariable,
			int outcomeLag) throws ZMLException {
		if (graph == null) {
			throw new ParameterException(4039, "Graph cannot be be null !");
		}
		if (treatmentVariable == null || outcomeVariable == null) {
			throw new ParameterException(4040, "Treatment and Outcome variables cannot be null !");
		}
		this.graph = graph;
		this.data = data;
		this.treatmentVariable = treatmentVariable;
		this.outcomeVariable = outcomeVariable;

		List<Vertex[]> treatmentOutcomePairs = null;

		List<String> headers = Arrays.asList(this.data.getVariableNames());

		if (!headers.contains(treatmentVariable)) {
			throw new ParameterException(4061,
					String.format("Given Treatment variable '%s' is not in the data !", treatmentVariable));
		}
		if (!headers.contains(outcomeVariable)) {
			throw new ParameterException(4062,
					String.format("Given Outcome variable '%s' is not in the data !", outcomeVariable));
		}

		// Both lags fixed gives exactly one pair; the graph is not checked for a path between the
		// two vertices here.
		if (treatmentLag != -1 && outcomeLag != -1) {
			Vertex treatmentVertex = new Vertex(treatmentVariable, treatmentLag);
			Vertex outcomeVertex = new Vertex(outcomeVariable, outcomeLag);
			if (!this.graph.containsVertex(treatmentVertex)) {
				throw new ParameterException(4052,
						String.format("Given Treatment vertex '%s' with lag %d is not in the graph", treatmentVariable,
								treatmentLag));
			}
			treatmentSet = new HashSet<>(Collections.singleton(treatmentVertex));
			if (!this.graph.containsVertex(outcomeVertex)) {
				throw new ParameterException(4053,
						String.format("Given Outcome vertex '%s' with lag %d is not in the graph", outcomeVariable,
								outcomeLag));
			}
			outcomeSet = new HashSet<>(Collections.singleton(outcomeVertex));
			treatmentOutcomePairs = new ArrayList<>();
			treatmentOutcomePairs.add(new Vertex[] { treatmentVertex, outcomeVertex });
		} else {

			// With one lag or both left at -1, pairs come from the graph. Example: treatmentLag 2
			// and outcomeLag -1 pair X at lag 2 with each outcome vertex it reaches.
			treatmentOutcomePairs = getAllPossibleTreatmentOutcomePairs(treatmentVariable, treatmentLag,
					outcomeVariable, outcomeLag);
			if (treatmentOutcomePairs.isEmpty()) {
				throw new ParameterException(4069,
						"No possible direct paths from treatment to outcome variables !");
			}
		}
		this.treatmentOutcomePairs = treatmentOutcomePairs;
	}

	/**
	 * Each role list may be null or empty, meaning the role is absent. Each non-empty list is
	 * checked against the treatment and outcome names, then against data columns, and mapped to
	 * vertices built from the name alone. graph stays null, so estimateEffect uses the estimand
	 * built here as is.
	 */
	public CausalInference(DataFrame data, String treatmentVariable, String outcomeVariable, List<String> commonCauses,
			List<String> instrumentVariables, List<String> mediators, List<String> effectModifiers)
			throws ZMLException {
		if (treatmentVariable == null || outcomeVariable == null) {
			throw new ParameterException(4040, "Treatment and Outcome variables cannot be null");
		}
		this.treatmentVariable = treatmentVariable;
		this.outcomeVariable = outcomeVariable;
		treatmentSet = new HashSet<>(Collections.singleton(new Vertex(treatmentVariable)));
		outcomeSet = new HashSet<>(Collections.singleton(new Vertex(outcomeVariable)));
		this.data = data;
		List<String> headers = Arrays.asList(this.data.getVariableNames());

		HashSet<Vertex> commonCauseVertices = null;
		HashSet<Vertex> instrumentVertices = null;
		HashSet<Vertex> effectModifierVertices = null;
		HashSet<Vertex> mediatorVertices = null;

		if (commonCauses != null && !commonCauses.isEmpty()) {
			if (commonCauses.contains(treatmentVariable) || commonCauses.contains(outcomeVariable)) {
				throw new ParameterException(4063,
						"CommonCause variables cannot contain treatment or outcome variables !");
			}
			Set<String> missingCauses = commonCauses.stream().filter(cause -> !headers.contains(cause))
					.collect(Collectors.toSet());
			if (!missingCauses.isEmpty()) {
				throw new ParameterException(4054,
						"Missing common cause variables in the data: " + missingCauses);
			}
			commonCauseVertices = commonCauses.stream().map(i -> new Vertex(i))
					.collect(Collectors.toCollection(HashSet::new));
		}

		if (instrumentVariables != null && !instrumentVariables.isEmpty()) {
			if (instrumentVariables.contains(treatmentVariable) || instrumentVariables.contains(outcomeVariable)) {
				throw new ParameterException(4064,
						"Instrument variables cannot contain treatment or outcome variables !");
			}
			Set<String> missingInstruments = instrumentVariables.stream()
					.filter(instrument -> !headers.contains(instrument)).collect(Collectors.toSet());
			if (!missingInstruments.isEmpty()) {
				throw new ParameterException(4055,
						"Missing instrument variables in the data: " + missingInstruments);
			}
			instrumentVertices = instrumentVariables.stream().map(i -> new Vertex(i))
					.collect(Collectors.toCollection(HashSet::new));
		}

		if (effectModifiers != null && !effectModifiers.isEmpty()) {
			if (effectModifiers.contains(treatmentVariable) || effectModifiers.contains(outcomeVariable)) {
				throw new ParameterException(4065,
						"Effect modifier variables cannot contain treatment or outcome variables !");
			}
			Set<String> missingEffectModifiers = effectModifiers.stream()
					.filter(effectModifier -> !headers.contains(effectModifier)).collect(Collectors.toSet());
			if (!missingEffectModifiers.isEmpty()) {
				throw new ParameterException(4056,
						"Missing effect modifiers in the data: " + missingEffectModifiers);
			}
			effectModifierVertices = effectModifiers.stream().map(i -> new Vertex(i))
					.collect(Collectors.toCollection(HashSet::new));
		}

		if (mediators != null && !mediators.isEmpty()) {

			Set<String> missingMediators = mediators.stream().filter(mediator -> !headers.contains(mediator))
					.collect(Collectors.toSet());
			// Mediators are further rejected if they appear in any other role list, which the
			// other roles are not checked for among themselves.
			if (mediators.contains(treatmentVariable) || mediators.contains(outcomeVariable)) {
				throw new ParameterException(4066,
						"Treatment or outcome variables cannot be mediator variable !");
			}
			if (!missingMediators.isEmpty()) {
				throw new ParameterException(4067,
						"Missing mediator variables in the data: " + missingMediators);
			}
			HashSet<String> nodes = new HashSet<String>();
			if (commonCauses != null) {
				nodes.addAll(commonCauses);
			}
			if (instrumentVariables != null) {
				nodes.addAll(instrumentVariables);
			}
			if (effectModifiers != null) {
				nodes.addAll(effectModifiers);
			}
			HashSet<String> overlappedVariables = mediators.stream().filter(nodes::contains)
					.collect(Collectors.toCollection(HashSet::new));
			if (!overlappedVariables.isEmpty()) {
				throw new ParameterException(4068,
						"Invalid configuration: Mediator variables overlap with Common Causes or Instruments or effect Modifiers :"
								+ overlappedVariables);
			}
			mediatorVertices = mediators.stream().map(i -> new Vertex(i))
					.collect(Collectors.toCollection(HashSet::new));
		}

		HashMap<String, HashSet<Vertex>> identifiedEstimand = new HashMap<>();

		// When both are given, an instrument equal to a common cause vertex is kept only under
		// backDoor. Example: commonCauses [Z] and instruments [Z, W] give instrument {W}.
		if (commonCauseVertices != null && instrumentVertices != null) {
			instrumentVertices.removeAll(commonCauseVertices);
			identifiedEstimand.put("backDoor", commonCauseVertices);
			identifiedEstimand.put("instrument", instrumentVertices);
		} else if (commonCauseVertices != null) {
			identifiedEstimand.put("backDoor", commonCauseVertices);
		} else if (instrumentVertices != null) {
			identifiedEstimand.put("instrument", instrumentVertices);
		}
		// The temporary graph encodes the roles as edges: common cause to treatment and outcome,
		// instrument to treatment, effect modifier to outcome, treatment to mediator to outcome.
		if (mediatorVertices != null) {	
			// Build a temporary graph from the given roles to identify the front-door set
			DAG graph = new DAG();
			Vertex treatmentVertex = new Vertex(treatmentVariable);
			Vertex outcomeVertex = new Vertex(outcomeVariable);
			graph.addVertex(treatmentVertex);
			graph.addVertex(outcomeVertex);
			if (commonCauseVertices != null && !commonCauseVertices.isEmpty()) {
				for (Vertex eachVertex : commonCauseVertices) {
					graph.addVertex(eachVertex);					
					graph.addDirectedEdge(eachVertex, treatmentVertex);
					graph.addDirectedEdge(eachVertex, outcomeVertex);
				}
			}
			if (instrumentVertices != null && !instrumentVertices.isEmpty()) {
				for (Vertex eachVertex : instrumentVertices) {
					graph.addVertex(eachVertex);
					graph.addDirectedEdge(eachVertex, treatmentVertex);
				}
			}
			if (effectModifierVertices != null && !effectModifierVertices.isEmpty()) {
				for (Vertex eachVertex : effectModifierVertices) {
					graph.addVertex(eachVertex);
					graph.addDirectedEdge(eachVertex, outcomeVertex);
				}
			}
			if (!mediatorVertices.isEmpty()) {				
				for (Vertex eachVertex : mediatorVertices) {
					graph.addVertex(eachVertex);
					graph.addDirectedEdge(treatmentVertex, eachVertex);
					graph.addDirectedEdge(eachVertex, outcomeVertex);	
				}
			}
			// Assigned before creating the CausalIdentifier from this, so it sees the temporary
			// graph. It is reset to null at the end so estimateEffect takes the no-graph path.
			this.graph = graph;
			CausalIdentifier identifier = new CausalIdentifier(this);
			HashSet<Vertex> frontDoorVariables = identifier.frontDoorIdentification(treatmentSet, outcomeSet,
					DseparationAlgorithm.DEFAULT);
			// Front-door keys are added only when the set is non-empty. First-stage confounders
			// are sought between treatment and mediators, second-stage ones between mediators and
			// outcome.
			if (frontDoorVariables != null && !frontDoorVariables.isEmpty()) {
				identifiedEstimand.put("frontDoor", frontDoorVariables);
				HashSet<Vertex> firstStageConfounders = identifier.identifyMediationFirstStageConfounders(treatmentSet,
						frontDoorVariables, BackdoorMethods.BACKDOOR_DEFAULT, DseparationAlgorithm.DEFAULT);
				identifiedEstimand.put("firstStageConfounders", firstStageConfounders);
				HashSet<Vertex> secondStageConfounders = identifier.identifyMediationSecondStageConfounders(
						frontDoorVariables, outcomeSet, BackdoorMethods.BACKDOOR_DEFAULT, DseparationAlgorithm.DEFAULT);
				identifiedEstimand.put("secondStageCondounders", secondStageConfounders);
			}
			this.graph = null;
		}
		// Added after the front-door step, so effect modifiers feed the temporary graph but are
		// stored under their own key.
		if (effectModifierVertices != null) {
			identifiedEstimand.put("effectModifier", effectModifierVertices);
		}
		identifiedEstimandMap = new HashMap<>();
		identifiedEstimandMap.put(new int[] { 0, 0 }, identifiedEstimand);
	}

	/**
	 * Returns this so results can be read with getResult right after the call.
	 */
	public CausalInference estimateEffect(CausalEstimatorMethods[] estimatorMethods) throws ZMLException {
		if (graph == null) {
			// Every stored estimand is estimated with the same treatment and outcome sets taken
			// from the constructor.
			HashMap<int[], Pair<HashMap<String, HashMap<String, Double>>, HashMap<String, String>>> result = new HashMap<>();
			for (Map.Entry<int[], HashMap<String, HashSet<Vertex>>> eachEntry : identifiedEstimandMap.entrySet()) {
				result.put(eachEntry.getKey(), new CausalEstimator().estimateEffect(data, treatmentSet, outcomeSet,
						eachEntry.getValue(), estimatorMethods));
			}
			this.estimateEffectMap = result;
		} else {
			// Fresh maps replace the fields, so a second call drops earlier results instead of
			// merging.
			HashMap<int[], HashMap<String, HashSet<Vertex>>> identifiedEstimandMap = new HashMap<>();
			HashMap<int[], Pair<HashMap<String, HashMap<String, Double>>, HashMap<String, String>>> estimatedEffectMap = new HashMap<>();
			if (treatmentOutcomePairs != null) {
				if (treatmentOutcomePairs.size() == 1) {
					// The treatment and outcome sets are reassigned before the identifier is built
					// from this, so identification works on the current pair.
					Vertex treatment = treatmentOutcomePairs.get(0)[0];
					Vertex outcome = treatmentOutcomePairs.get(0)[1];
					this.treatmentSet = new HashSet<Vertex>(Collections.singleton(treatment));
					this.outcomeSet = new HashSet<Vertex>(Collections.singleton(outcome));
					// Example: treatment at lag 2 and outcome at lag 0 give key {2, 0}.
					int[] treatmentOutcomeLagArray = new int[] { treatment.getLag(), outcome.getLag() };
					HashMap<String, HashSet<Vertex>> identifiedEstimand = new CausalIdentifier(this).identifyEffect();
					identifiedEstimandMap.put(treatmentOutcomeLagArray, identifiedEstimand);
					this.identifiedEstimandMap = identifiedEstimandMap;
					estimatedEffectMap.put(treatmentOutcomeLagArray,
							new CausalEstimator().estimateEffect(data, treatmentSet, outcomeSet, identifiedEstimand,
									estimatorMethods));
					this.estimateEffectMap = estimatedEffectMap;
				} else {
					// The fields are reassigned after each pair, so if a later pair throws, they
					// still hold the pairs finished before it.
					for (Vertex[] eachTreatmentOutcomePair : treatmentOutcomePairs) {
						Vertex treatment = eachTreatmentOutcomePair[0];
						Vertex outcome = eachTreatmentOutcomePair[1];
						this.treatmentSet = new HashSet<Vertex>(Collections.singleton(treatment));
						this.outcomeSet = new HashSet<Vertex>(Collections.singleton(outcome));
						int[] treatmentOutcomeLagArray = new int[] { treatment.getLag(), outcome.getLag() };
						HashMap<String, HashSet<Vertex>> identifiedEstimand = new CausalIdentifier(this)
								.identifyEffect();
						identifiedEstimandMap.put(treatmentOutcomeLagArray, identifiedEstimand);
						this.identifiedEstimandMap = identifiedEstimandMap;
						estimatedEffectMap.put(treatmentOutcomeLagArray,
								new CausalEstimator().estimateEffect(data, treatmentSet, outcomeSet, identifiedEstimand,
										estimatorMethods));
						this.estimateEffectMap = estimatedEffectMap;
					}
				}
			}
		}
		return this;
	}

	/**
	 * Returns every treatment/outcome vertex pair of two distinct vertices joined by a directed path. Example: treatment X
	 * at lags 1 and 2, outcome Y at lag 0, with a path only from X lag 1 gives one pair. A fixed
	 * lag that is absent from the graph throws 4052 or 4053.
	 */
	private List<Vertex[]> getAllPossibleTreatmentOutcomePairs(String treatmentVariable, int treatmentLag,
			String outcomeVariable, int outcomeLag) throws ZMLException {

		// The lag -1 sentinel selects every vertex of that variable name; any other lag selects
		// only the first vertex with that name and lag.
		Set<Vertex> allNodes = graph.vertexSet();

		Set<Vertex> treatmentNodes = treatmentLag != -1
				? allNodes.stream().filter(v -> v.getVariableName().equals(treatmentVariable) && v.getLag() == treatmentLag)
						.findFirst().map(Collections::singleton).orElseThrow(() -> new ZMLException(
								4052,
								String.format("Given Treatment vertex '%s' with lag %d is not in the graph",
										treatmentVariable, treatmentLag)))
				: allNodes.stream().filter(v -> v.getVariableName().equals(treatmentVariable))
						.collect(Collectors.toSet());

		Set<Vertex> outcomeNodes = outcomeLag != -1 ? allNodes.stream()
				.filter(v -> v.getVariableName().equals(outcomeVariable) && v.getLag() == outcomeLag).findFirst()
				.map(Collections::singleton)
				.orElseThrow(() -> new ZMLException(4053,
						String.format("Given outcome vertex '%s' with lag %d is not in the graph", outcomeVariable,
								outcomeLag)))
				: allNodes.stream().filter(v -> v.getVariableName().equals(outcomeVariable)).collect(Collectors.toSet());

		// Excluding t equal to o matters when treatment and outcome are the same variable; with
		// both lags -1, X at lag 2 pairs with X at lag 0 only if a directed path joins them.
		return treatmentNodes.stream().flatMap(t -> outcomeNodes.stream().filter(o -> !t.equals(o) && graph.hasDirectedPath(t, o))
				.map(o -> new Vertex[] { t, o })).collect(Collectors.toList());
	}

	/**
	 * Returns ancestors of the treatment that are also outcome parents (other than a treatment
	 * vertex) or ancestors of such parents. Example: Z to X, Z to Y, X to Y with treatment X and
	 * outcome Y; Y's parent X is skipped, parent Z is kept, and the result is {Z}.
	 */
	protected HashSet<Vertex> fetchCommonCauses() {
		if (graph != null) {
			HashSet<Vertex> treatmentCause = new HashSet<>(graph.getAncestors(treatmentSet));
			HashSet<Vertex> outcomeCause = new HashSet<>();
			for (Vertex eachOutcome : outcomeSet) {
				HashSet<Vertex> outcomeParents = new HashSet<>(graph.incomingVerticesOf(eachOutcome));
				for (Vertex eachOutcomeParent : outcomeParents) {
					// Skipping treatment parents stops ancestors reached only through the
					// treatment from counting as outcome causes.
					if (!treatmentSet.contains(eachOutcomeParent)) {
						outcomeCause.add(eachOutcomeParent);
						outcomeCause.addAll(graph.getAncestors(eachOutcomeParent));
					}
				}
			}
			treatmentCause.retainAll(outcomeCause);
			return treatmentCause;
		}
		return null;
	}

	/**
	 * Starts from the treatment's parents and drops any that still reach the outcome without going
	 * through the treatment. Example: W to X, Z to X, Z to Y, X to Y with treatment X and outcome
	 * Y gives {W}, since Z remains an ancestor of Y in the copy.
	 */
	protected HashSet<Vertex> fetchInstruments() {
		if (graph != null) {
			HashSet<Vertex> instruments = new HashSet<>();
			DAG graphCopy = graph.clone();
			for (Vertex eachTreatment : treatmentSet) {
				instruments.addAll(graph.incomingVerticesOf(eachTreatment));
				// Edges are cut only in the copy, so ancestry in the copy ignores routes that run
				// through the treatment while the real graph stays intact.
				graphCopy.removeIncomingEdges(eachTreatment);
			}
			HashSet<Vertex> ancestorOutcome = new HashSet<Vertex>(graphCopy.getAncestors(outcomeSet));
			instruments.removeAll(ancestorOutcome);
			// Parents that descend from an outcome ancestor are also removed, since they share a
			// common source with the outcome.
			instruments.removeAll(graphCopy.getDescendants(ancestorOutcome));
			return instruments;
		}
		return null;
	}

	/**
	 * Keeps outcome ancestors that are neither treatment ancestors nor on any directed
	 * treatment-to-outcome path. Example: Z to X, X to M, M to Y, E to Y with treatment X and
	 * outcome Y; the ancestors of Y lose X, Z and M, leaving {E}.
	 */
	protected HashSet<Vertex> fetchEffectmodifiers() {
		if (graph != null) {
			HashSet<Vertex> effectmodifiers = new HashSet<>(graph.getAncestors(outcomeSet));
			effectmodifiers.removeAll(treatmentSet);
			effectmodifiers.removeAll(graph.getAncestors(treatmentSet));
			for (Vertex eachtreatment : treatmentSet) {
				for (Vertex eachOutcome : outcomeSet) {
					graph.allDirectedPaths(eachtreatment, eachOutcome)
							.forEach(path -> effectmodifiers.removeAll(path.getVertexList()));
				}
			}
			return effectmodifiers;
		}
		return null;
	}

	/**
	 * In graph mode this is null until estimateEffect runs; in role-based mode it holds the single
	 * {0, 0} entry from the constructor.
	 */
	public HashMap<int[], HashMap<String, HashSet<Vertex>>> getIdentifiedEstimandMap() {
		return identifiedEstimandMap;
	}

	/**
	 * Null until estimateEffect has run at least once.
	 */
	public HashMap<int[], Pair<HashMap<String, HashMap<String, Double>>, HashMap<String, String>>> getResult() {
		return estimateEffectMap;
	}

	public String getTreatmentVariable() {
		return treatmentVariable;
	}

	public String getOutcomeVariable() {
		return outcomeVariable;
	}
}
