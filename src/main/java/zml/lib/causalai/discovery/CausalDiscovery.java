package zml.lib.causalai.discovery;

import java.util.List;

import zml.lib.causalai.graph.Graph;

/**
* An abstract class that can be extended to implement causal discovery algorithms.
* <p>
* Implementations expose the discovered causal graph and the list of discovered causal links.
* </p>
*/

public abstract class CausalDiscovery<T extends CausalLink> {
	
	
	public abstract Graph getGraph();
	
	/**
	 * T lets subclasses return richer link types, such as lag-aware links, without casting.
	 */
	public abstract List<T> getLinks();
	
	
}
