package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;

/**
 * Stand-in for the tax base module's tree helpers.
 */
public class TreeUtils {

    /** The nodes whose parent is not among the nodes. */
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        Set<String> ids = nodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
        return nodes.stream().filter(n -> n.getParentid() == null || !ids.contains(n.getParentid())).collect(Collectors.toList());
    }
}
