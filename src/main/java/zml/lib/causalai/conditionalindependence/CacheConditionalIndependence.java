/*
 * Keeps a bounded least-recently-used map from a test's variable pair and conditioning set to a
 * stored statistic array. setCacheResult and getCacheResult build the same string key, so the
 * iteration order of the conditioning set does not change which entry is hit.
 */
package zml.lib.causalai.conditionalindependence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheConditionalIndependence {

    private final int maxSize;
    private final Map<String, double[]> cache;

    public CacheConditionalIndependence(int maxSize) {
        this.maxSize = maxSize;
        // Access order (third argument true) moves each read or written key to the end, so
        // removeEldestEntry drops the least recently used key once size exceeds maxSize; with
        // maxSize 3, a fourth distinct key evicts the oldest-used one.
        this.cache = new LinkedHashMap<String, double[]>(maxSize, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, double[]> eldest) {
                return size() > CacheConditionalIndependence.this.maxSize;
            }
        };
    }

    public void setCacheResult(int x, int y, Set<Integer> zz, double[] statistic) {
        String key = generateKey(x, y, zz);
        // The array reference itself is stored, so later writes to it by the caller change the
        // cached entry.
        cache.put(key, statistic);
    }

    public double[] getCacheResult(int x, int y, Set<Integer> zz) {
        String key = generateKey(x, y, zz);
        return cache.get(key);
    }

    /**
     * Builds x, y, then the sorted set, e.g. x=2, y=5, {7,3} gives "2:5:3,7,". Null and empty sets
     * both end in "-". (5,2) and (2,5) are different keys.
     */
    private String generateKey(int x, int y, Set<Integer> zz) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(x).append(":").append(y).append(":");
        if (zz != null && !zz.isEmpty()) {
            List<Integer> sortedZz = new ArrayList<>(zz); // Using List explicitly
            Collections.sort(sortedZz);
            for (Integer z : sortedZz) {
                keyBuilder.append(z).append(",");
            }
        } else {
            keyBuilder.append("-");
        }
        return keyBuilder.toString();
    }

}
