package zml.lib.causalai.discovery.pcmci;

import java.util.ArrayList;
import java.util.List;

public class Combinations{
    
    /**
     * Utility function for generating the combinations of the given length from the domain,
     * limited to maxCombinations (-1 for no limit)
     * @param domain
     * @param length
     * @param maxCombinations
     * @return
     */
    protected static List<int[][]> combinations(int[][] domain, int length, int maxCombinations){
        // Builds index sets in lexicographic order, cloning each chosen domain row. Example: 4
        // rows and length 2 give {0,1},{0,2},{0,3},{1,2},{1,3},{2,3}. A length of 0 yields one
        // empty combination, a length above domain.length throws, and maxCombinations of 0 or
        // below -1 yields an empty list.
        int domainLength = domain.length;
        List<int[][]> combinations = new ArrayList<>();
        int[][] combination= null;
        int[] indices = new int[length];

        for(int eachIndex = 0; eachIndex < length; eachIndex++){
            indices[eachIndex] = eachIndex;
        }

        int combinationCount = 0;
        while(maxCombinations == -1 || combinationCount < maxCombinations){
            combination = new int[length][];
            for(int eachIndex = 0; eachIndex < length; eachIndex++){
                combination[eachIndex] = domain[indices[eachIndex]].clone();
            }

            combinations.add(combination);
            combinationCount++;

            // This is the magic that gets the next lexicographic index.
            // Start at the end, and move backward until we find a value
            // that we can increment.
            int indexToIncrement;
            // Position i is at its ceiling when it equals domainLength - length + i; with 4 rows
            // and length 2 that is 2 for the first position and 3 for the last.
            for (indexToIncrement = length - 1;
                 (indexToIncrement >= 0) && (indices[indexToIncrement] == (domainLength - length + indexToIncrement));
                 --indexToIncrement);
            // We reached the end
            if (indexToIncrement < 0) {
                break;
            }

            // Increment this one.  Then rewrite all the subsequent values.
            indices[indexToIncrement]++;
            // Later positions restart as consecutive values, e.g. {0,3} becomes {1,2}.
            for (int resetIndex = indexToIncrement + 1; resetIndex < length; resetIndex++){
                indices[resetIndex] = indices[resetIndex - 1] + 1;
            }
        }

        return combinations;
    }
}
