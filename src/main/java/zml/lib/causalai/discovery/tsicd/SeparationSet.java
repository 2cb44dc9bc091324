/*
 * Stores one set of conditioning node identifiers for each unordered pair of nodes; getHashKey
 * folds (a, b) and (b, a) onto one key, so either order reaches the same entry. The constructor
 * fills every pair of the given nodes with an empty set. setSepset replaces an entry, getSepset
 * reads one and erase resets them all. copy and copyFrom move the entries for a subset of nodes
 * between instances.
 */
package zml.lib.causalai.discovery.tsicd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 因果图中分离集的通用实现，用于处理因果图结构中的条件独立性关系。
 * 本类提供了节点对分离集的管理功能，包括设置和获取分离集等操作。
 */
public class SeparationSet {

    /** 存储节点对到分离集的映射表 */
    private final Map<Pair<Integer, Integer>, Set<Integer>> sepset;

    /** 存储节点的集合 */
    private final Set<Integer> nodesSet;

    /**
     * 创建一个新的分离集，并初始化分离集映射表。
     * @param nodesSet 一组唯一节点
     */
    protected SeparationSet(final int[] nodesSet) {
        this.nodesSet = new HashSet<>();
        this.sepset = new HashMap<>();

        // Each unordered pair is visited twice, once in each order, but both orders map to one
        // key, so 3 nodes give 3 entries.
        for (final int node1 : nodesSet) {
            this.nodesSet.add(node1);
            for (final int node2 : nodesSet) {
                if (node1 != node2) {
                    final Pair<Integer, Integer> key = getHashKey(node1, node2);
                    this.sepset.put(key, new HashSet<>());
                }
            }
        }
    }

    /**
     * 根据两个节点生成哈希键值。
     *
     * @param node1 第一个节点
     * @param node2 第二个节点
     * @return 生成的哈希键值
     */
    private Pair<Integer, Integer> getHashKey(final int node1, final int node2) {
        // The smaller identifier always comes first: getHashKey(5, 2) and getHashKey(2, 5) both
        // give (2, 5).
        return node1 < node2 ? Pair.of(node1, node2) : Pair.of(node2, node1);
    }

    /**
     * 清空所有节点对的分离集。
     */
    protected void erase() {
        // Replacing the values of existing keys leaves the key set unchanged, so HashMap allows
        // these writes during the iteration.
        for (final Pair<Integer, Integer> key : this.sepset.keySet()) {
            this.sepset.put(key, new HashSet<>());
        }
    }

    /**
     * 设置一对节点的分离集。
     *
     * @param node1 第一个节点
     * @param node2 第二个节点
     * @param sepset 分离集的节点集合
     */
    protected void setSepset(final int node1, final int node2, final Set<Integer> sepset) {
        final Pair<Integer, Integer> key = getHashKey(node1, node2);
        // A copy is stored, so later changes to the caller's set do not alter this entry.
        this.sepset.put(key, new HashSet<>(sepset));
    }

    /**
     * 获取指定节点对的分离集。
     *
     * @param node1 第一个节点
     * @param node2 第二个节点
     * @return 分离集的节点集合；如果不存在则返回空集
     */
    protected Set<Integer> getSepset(final int node1, final int node2) {
        final Pair<Integer, Integer> key = getHashKey(node1, node2);
        // For a known pair the stored set itself is returned, so changes to it change this entry;
        // an unknown pair gets a fresh empty set that is not stored.
        return this.sepset.getOrDefault(key, new HashSet<>());
    }

    /**
     * 复制指定节点之间的所有分离集。
     *
     * @param nodes 包含的节点列表
     * @return 复制的分离集
     */
    protected SeparationSet copy(final Set<Integer> nodes) {
        final SeparationSet targetSepset = new SeparationSet(nodes.stream().mapToInt(i -> i).toArray());

        for (int node1 : nodes) {
            for (int node2 : nodes) {
                if (node1 != node2) {
                    final Pair<Integer, Integer> sourceKey = getHashKey(node1, node2);
                    final Pair<Integer, Integer> targetKey = targetSepset.getHashKey(node1, node2);
                    // Both nodes of each pair must already have an entry here: for an absent key
                    // get returns null, and the HashSet copy then fails.
                    targetSepset.sepset.put(targetKey, new HashSet<>(this.sepset.get(sourceKey)));
                }
            }
        }

        return targetSepset;
    }

    /**
     * 从给定的分离集中复制特定节点的分离集关系。
     *
     * @param sourceSepset 源分离集
     * @param nodes 包含的节点列表
     */
    protected void copyFrom(final SeparationSet sourceSepset, final Set<Integer> nodes) {
        for (int node1 : nodes) {
            for (int node2 : nodes) {
                if (node1 != node2) {
                    final Pair<Integer, Integer> targetKey = getHashKey(node1, node2);
                    // getSepset gives an empty set for any pair the source lacks, and pairs new to
                    // this instance are added as new keys.
                    this.sepset.put(targetKey, new HashSet<>(sourceSepset.getSepset(node1, node2)));
                }
            }
        }
    }
}
