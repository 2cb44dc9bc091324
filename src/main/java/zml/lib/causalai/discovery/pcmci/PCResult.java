/*
 * Holds the result of a PC step: the parent links, plus a highest p-value and lowest test
 * statistic for each link.
 */
package zml.lib.causalai.discovery.pcmci;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCResult{

    /**
     * parent links discovered between variables
     */
    private List<int[]> parents = new ArrayList<>();

    /**
     * highest p value of the links
     */
    private Map<int[], Double> pMax = new HashMap<>();

    /**
     * minimum test statistic(value) of the links
     */
    private Map<int[], Double> valMin = new HashMap<>();

    /**
     * Stores the caller's collections by reference, so later changes to them show through the
     * getters.
     */
    public PCResult(List<int[]> parents,
                    Map<int[], Double> pMax,
                    Map<int[], Double> valMin){
        this.parents = parents;
        this.pMax = pMax;
        this.valMin = valMin;
    }

    public List<int[]> getParents(){
        return this.parents;
    }

    /**
     * The keys are int[] arrays, which compare by identity, so lookups need the same array objects
     * as those in parents.
     */
    public Map<int[], Double> getpMax(){
        return this.pMax;
    }

    public Map<int[], Double> getValMin(){
        return this.valMin;
    }
}
