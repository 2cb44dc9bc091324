package zml.lib.causalai.discovery.pcmci;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Builds the candidate {variable, lag} pairs that may link into a variable.
 */
public class LinkAssumptions{

    /**
     * values that are searched for casuality discovery
     */
    private Map<Integer, ? extends Collection<Integer>> linkAssumptions = null;

    /**
     * False: default, the links from the variable's own lagged values are considered
     * True: self link is not considered in analysis
     */
    private boolean excludeSelfDependency = false;

    public LinkAssumptions(){}

    /**
     * Constructor of link discovery assumptions
     * @param linkAssumptions dictionary of links between variable index
     *                        ex: {1:[0, 2, 3]} => lagged timeseries variable starting with 1 will be
     *                                          checked with with lagged timeseries of [0, 2, 3]
     */
    public LinkAssumptions(Map<Integer, ? extends Collection<Integer>> linkAssumptions){
        // The map is stored as given, not copied.
        this.linkAssumptions = linkAssumptions;
    }

    /**
     * Utility function for getting all possible links given a variable index
     * @param variableIndex
     * @param minLag
     * @param maxLag
     * @param nVariables
     * @return
     */
    public List<int[]> links(int variableIndex, int minLag, int maxLag, int nVariables){
        // Sources are tried in order: the map entry, then the linkAssumptions hook, then every
        // variable from 0 to nVariables - 1.
        Collection<Integer> linkAssumption = null;
        if(linkAssumptions != null && linkAssumptions.get(variableIndex) != null){
            linkAssumption = linkAssumptions.get(variableIndex);
        }

        if(linkAssumption == null){
            linkAssumption = linkAssumptions(variableIndex, nVariables);
        }

        if(linkAssumption == null){
            // This set has no defined iteration order, so the order of returned links is not
            // fixed.
            linkAssumption = IntStream.range(0, nVariables).boxed().collect(Collectors.toSet());
        }

        ArrayList<int[]> laggedLinks = new ArrayList<>();
        for(int linkAssumedVariable : linkAssumption){
            for(int lag = minLag; lag <= maxLag; lag++){
                // Same-variable links at lag 0 are always dropped; other self lags are dropped
                // only when excludeSelfDependency is set. Example: variable 1, lags 0 to 2,
                // assumptions [0, 1] give [0,0],[0,1],[0,2],[1,1],[1,2].
                if((variableIndex == linkAssumedVariable && lag == 0)
                        || (variableIndex == linkAssumedVariable && (excludeSelfDependency || lag == 0)))
                    continue;

                // Each pair is {assumed variable index, lag}; if minLag exceeds maxLag the list is
                // empty.
                laggedLinks.add(new int[]{linkAssumedVariable, lag});
            }
        }

        return laggedLinks;
    }

    /**
     * Hook for supplying the assumed links of a variable; returns null by default,
     * in which case all variables are considered
     * @param variableIndex
     * @param nVariables
     * @return
     */
    public Collection<Integer> linkAssumptions(int variableIndex, int nVariables){
        // Subclasses override this to supply assumptions; it is used only when the map has no
        // entry for the index.
        return null;
    }

    public Map<Integer, ? extends Collection<Integer>> getLinkAssumptions() {
        return this.linkAssumptions;
    }

    public LinkAssumptions setLinkAssumptions(Map<Integer, ? extends Collection<Integer>> linkAssumptions) {
        this.linkAssumptions = linkAssumptions;
        return this;
    }

    public LinkAssumptions excludeSelfDependency(boolean excludeSelfDependency){
        this.excludeSelfDependency = excludeSelfDependency;
        return this;
    }
}
