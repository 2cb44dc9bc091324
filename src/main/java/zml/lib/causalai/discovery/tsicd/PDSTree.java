/*
 * Builds a tree of integer node identifiers under one origin: addBranch attaches children,
 * getChildBranch walks down to them, and the queries recurse through the children to find depths,
 * chains and reachability. Each child's depthLevel is set once from its parent's, so depths stay
 * counted from the root even when a query starts in a subtree. isLegalCondSet depends on
 * isReachable, and getSubsetsList filters candidate combinations through isLegalCondSet.
 */
package zml.lib.causalai.discovery.tsicd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zml.lib.causalai.utils.CausalUtils;
import zml.lib.exception.ZMLException;

/**
 * PDS 搜索树的通用实现，用于构建和探索原点下的 PDS 路径及其子路径。
 * 本类提供树结构的构建、路径的搜索和子路径的生成等功能。
 */
public class PDSTree {

    /** 当前分支的根节点标识符 */
    private final int origin;

    /** 当前分支的子分支 */
    private final List<PDSTree> children;

    /** 子分支名称与对应索引的映射字典 */
    private final Map<Integer, Integer> dictChild;

    /** PDS路径中当前节点的深度等级 */
    private int depthLevel;

    /**
     * 通用树结构的构造方法。
     *
     * @param nodeRoot 当前分支的根节点标识符
     */
    protected PDSTree(final int nodeRoot) {
        this.origin = nodeRoot;
        this.children = new ArrayList<>();
        this.dictChild = new HashMap<>();
        this.depthLevel = 0;
    }

    /**
     * 获取指定子分支的树结构。
     *
     * @param childOrigin 子分支的名称
     * @return 子分支的通用树结构
     * @throws ZMLException 如果请求的子分支不存在，则抛出该异常
     */
    protected PDSTree getChildBranch(final int childOrigin) throws ZMLException {
        // dictChild holds each child's position in children, so the lookup goes by identifier
        // rather than by list order.
        final Integer childIdx = this.dictChild.get(childOrigin);
        if (childIdx == null) {
            throw new ZMLException(4035, "The child branch does not exist!");
        }
        return this.children.get(childIdx);
    }

    /**
     * 普通添加节点。
     *
     * @param branchRoot 新分支的根节点
     * @throws ZMLException 如果子分支已存在，则抛出该异常
     */
    protected void addBranch(final int branchRoot) throws ZMLException {
        if (this.dictChild.containsKey(branchRoot)) {
            throw new ZMLException(4036, "The child already exists in the PDS-tree!");
        }
        final PDSTree childTree = new PDSTree(branchRoot);
        childTree.depthLevel = this.depthLevel + 1;
        // The index is read before the add, so it equals the new child's position in children; the
        // duplicate check above keeps one entry per identifier.
        this.dictChild.put(branchRoot, this.children.size());
        this.children.add(childTree);
    }

    /**
     * 返回当前分支的最大路径深度。
     *
     * @return 当前分支的最大路径深度
     */
    protected int getMaxDepth() {
        // Counts nodes, not edges, on the longest downward path: a leaf gives orElse(0) + 1 = 1,
        // and a root with one child that itself has one child gives 3.
        return this.children.stream()
                .mapToInt(PDSTree::getMaxDepth)
                .max().orElse(0) + 1;
    }

    /**
     * 返回指定节点在当前分支中的最小深度等级。
     *
     * @param node 要计算距离的目标节点
     * @return 目标节点的最小深度等级，或如果未找到目标节点则返回 Integer.MAX_VALUE
     */
    protected int getMinimalDistance(final int node) {
        // Returns the stored depth, so a match found from a subtree still reports its distance
        // from the tree's root; when an identifier appears on several branches, the shallowest one
        // wins.
        if (this.origin == node) {
            return this.depthLevel;
        }
        return this.children.stream()
                .mapToInt(child -> child.getMinimalDistance(node))
                .min().orElse(Integer.MAX_VALUE);
    }

    /**
     * 确定指定节点子集是否构成合法的PDS路径。
     *
     * @param subsetNodes 从根节点开始的节点集合
     * @return 如果节点子集构成PDS路径，则返回true，否则返回false
     */
    protected boolean isPdsPath(final Set<Integer> subsetNodes) {
        if (subsetNodes.isEmpty()) {
            return true;    // 空集是一个 PDS-path
        }
        // Each step consumes one set member that is a direct child and recurses into that child,
        // so the result is true only when the members form one chain going down from a child of
        // this node; with 0 → 1 → 2, {1, 2} is true and {2} is false because 2 is not a direct
        // child of 0.
        for (final PDSTree child : this.children) {
            if (subsetNodes.contains(child.origin)) {
                final Set<Integer> reducedSubset = new HashSet<>(subsetNodes);
                reducedSubset.remove(child.origin);
                if (child.isPdsPath(reducedSubset)) {
                    return true;    // 如果任一子路径为有效的PDS路径，则当前集合为PDS路径
                }
            }
        }
        return false;
    }

    /**
     * 返回当前节点的深度等级，根节点为0。
     *
     * @return 当前节点的深度等级
     */
    protected int getDepthLevel() {
        return this.depthLevel;
    }

    /**
     * 确定一个节点集合是否构成合法的条件集。
     * 即集合中的每个节点都能只经由集合内的节点从当前节点到达。
     *
     * @param subsetNodes 要判断的节点集合
     * @return 如果subsetNodes为合法条件集，则返回true，否则返回false
     */
    protected boolean isLegalCondSet(final Set<Integer> subsetNodes) {
        // An empty set passes allMatch vacuously; otherwise each member must be reachable through
        // members only, so with 0 → 1 → 2, {1, 2} is legal and {2} alone is not.
        return subsetNodes.stream().allMatch(node -> isReachable(node, subsetNodes));
    }

    /**
     * 根据当前pds树，判断是否存在一条只经过给定节点到达目标节点的路径。
     *
     * @param targetNode 目标节点
     * @param possiblePathNodes 可能的路径中包含的节点
     * @return 如果存在路径，返回 true，否则返回 false
     */
    protected boolean isReachable(final int targetNode, final Set<Integer> possiblePathNodes) {
        // An empty set gives false before any child is checked, even when the target is a direct
        // child.
        if (possiblePathNodes.isEmpty()) {
            return false;
        }

        for (final PDSTree child : this.children) {
            // The search stops at the target without requiring it to be in the set, but it
            // descends only into children that are set members.
            if (child.origin == targetNode ||
                    (possiblePathNodes.contains(child.origin) && child.isReachable(targetNode, possiblePathNodes))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取节点集合中所有大小为指定值且为合法条件集的子集。
     *
     * @param setNodes 节点邻居集合
     * @param subsetSize 邻居数量
     * @return 所有合法子集的列表
     */
    protected List<List<Integer>> getSubsetsList(final Set<Integer> setNodes, final int subsetSize) {
        final List<List<Integer>> subsetsList = new ArrayList<>();
        // Each combination of subsetSize identifiers is kept only if it is a legal conditioning
        // set, and each kept combination is copied into a new ArrayList.
        CausalUtils.combinationsSet(setNodes, subsetSize).stream()
                .filter(this::isLegalCondSet)
                .map(ArrayList::new)
                .forEach(subsetsList::add);
        return subsetsList;
    }


}
