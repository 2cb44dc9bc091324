package zml.lib.causalai.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class CausalUtils
{


    /**
     * Returns set of subsets of size r (without repetition)
     *
     * @param inputSet - set to pick elements from
     * @param r - size of each subset
     * @return set of subsets
     */

    public static <T> Set<Set<T>> combinationsSet(Set<T> inputSet, int r)
    {
        // Null input, negative r or r above the set size give an empty result; r = 0 gives one
        // empty subset. Example: {a,b,c} with r = 2 gives {a,b}, {a,c}, {b,c}.
        Set<Set<T>> result = new HashSet<Set<T>>();
        if (inputSet == null || r < 0 || r > inputSet.size())
        {
            return result;
        } else
        {
            List<T> list = new ArrayList<T>(inputSet);
            combinationsSetHelper(list, 0, r, new LinkedHashSet<T>(), result);
        }
        return result;
    }


    /**
     * Picking only from index onward builds each combination once. current is shared and undone
     * after each call, so it is copied before being stored.
     */
    private static <T> void combinationsSetHelper(List<T> list, int index, int r, Set<T> current, Set<Set<T>> result)
    {
        if (current.size() == r)
        {
            result.add(new LinkedHashSet<T>(current));
            return;
        }
        for (int i = index; i < list.size(); i++)
        {
            current.add(list.get(i));

            combinationsSetHelper(list, i + 1, r, current, result);
            current.remove(list.get(i));
        }
    }

    /** Given a nodes-sets (i.e. without lag) return a flat array
     * for example [[1,2],[6,4],[4,3]] will return [1,2,6,4,3]
     * @return flattenNodesSetsList
     */
    public static int[] flattenNodesSets(int[][] nodesSetsList)
    {
        // distinct keeps the first occurrence of each value in order.
        return Arrays.stream(nodesSetsList)
                .flatMapToInt(Arrays::stream)
                .distinct().toArray();
    }

    /**
     * Create a temporal lagged data array using original data.
     * Each new row holds windowLen consecutive samples, flattened,
     * and consecutive rows start tStep samples apart.
     * <p>
     * If reverseTemporalOrder is set, the samples of each new row
     * are stored newest first, each keeping its variable order.
     *
     * @param data - samples in rows, variables in columns
     * @param windowLen - number of samples per new row
     * @param tStep - step between the first samples of consecutive rows
     * @param reverseTemporalOrder - whether to reverse the sample order of each new row
     * @return new lagged data array
     */

    public static double[][] formLaggedTemporalDataArray(final double[][] data,
                                                         final int windowLen,
                                                         final int tStep,
                                                         final boolean reverseTemporalOrder)
    {
        final int nSamples = data.length;
        // data needs at least one row, since data[0] fixes the variable count.
        final int nVariables = data[0].length;
        final int numNodesUnrolled = windowLen * nVariables;
        List<Integer> starts = new ArrayList<>();
        // tStep must be positive. Example: 5 samples, windowLen 3, tStep 2 gives starts 0 and 2,
        // so 2 rows; windowLen above nSamples gives no rows.
        for (int sampleIndex = 0; sampleIndex <= nSamples - windowLen; sampleIndex += tStep)
        {
            starts.add(sampleIndex * nVariables);
        }
        double[][] laggedTemporalData = new double[starts.size()][numNodesUnrolled];
        for (int eachRow = 0; eachRow < starts.size(); eachRow++)
        {
            final int startIdx = starts.get(eachRow);
            for (int eachColumn = 0; eachColumn < numNodesUnrolled; eachColumn++)
            {
                // Treats data as one row-major sequence: division picks the sample, remainder the
                // variable.
                laggedTemporalData[eachRow][eachColumn] = data[(startIdx + eachColumn) / nVariables][(startIdx + eachColumn) % nVariables];
            }
        }
        if (reverseTemporalOrder)
        {
            // Reverses the whole row, then each sample block back, so only the samples swap:
            // [x0,y0,x1,y1] becomes [x1,y1,x0,y0].
            for (double[] row : laggedTemporalData)
            {
                ArrayUtils.reverse(row);
                for (int eachBlock = 0; eachBlock < windowLen; eachBlock++) ArrayUtils.reverse(row, eachBlock * nVariables, (eachBlock + 1) * nVariables);
            }
        }

        return laggedTemporalData;
    }

    /**
     * Create nodes sets list for a given lag window and number of variables.
     *
     * @param lagWindow - number of lag steps, 0 for no lag
     * @param numVariables - number of variables
     * @return nodes sets list
     */
    public static int[][] nodesSetsList(final int lagWindow, final int numVariables)
    {
        // lagWindow 0 yields the same single row as lagWindow 1. Example: lagWindow 2,
        // numVariables 3 gives [[0,1,2],[3,4,5]].
        if (lagWindow == 0)
        {
            final int[][] nodesSetsList = new int[1][numVariables];
            for (int eachColumn = 0; eachColumn < numVariables; eachColumn++)
            {
                nodesSetsList[0][eachColumn] = eachColumn;
            }
            return nodesSetsList;
        }
        final int[][] nodesSetsList = new int[lagWindow][numVariables];
        for (int eachRow = 0; eachRow < lagWindow; eachRow++)
        {
            for (int eachColumn = 0; eachColumn < numVariables; eachColumn++)
            {
                nodesSetsList[eachRow][eachColumn] = eachRow * numVariables + eachColumn;
            }
        }
        return nodesSetsList;
    }
}
