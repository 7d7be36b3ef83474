package structures;

import utils.NodeRelationException;

/**
 * A node of a rooted spanning tree: its id and the link to its parent.
 */
public class Node {
	private final int id;
	Node parent;  // null for the root; set directly by SpanningTree when it copies or re-roots a tree

	Node(int id) {
		this.id = id;
	}

	/**
	 * Returns the id of the node
	 * @return	the node id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the parent of the node
	 * @return	the parent node, null for the root
	 */
	public Node getParent() {
		return parent;
	}

	/**
	 * Returns the id of the parent of the node
	 * @return	the parent id, null for the root
	 */
	public Integer getParentId() {
		return (parent == null) ? null : parent.id;
	}

	/**
	 * Returns the distance of the node to the current root of its tree
	 * @return	the number of parent links up to the root, 0 for the root
	 */
	public int getLevel() {
		int level = 0;
		for (Node node = parent; node != null; node = node.parent)
			level++;
		return level;
	}

	/**
	 * Gives the node a new parent, unless the new parent is the node itself or lies below it
	 * @param	newParent	the new parent node
	 * @throws	NodeRelationException	if the change would make a cycle; the node keeps its parent then
	 */
	public void setParent(Node newParent) throws NodeRelationException {
		for (Node node = newParent; node != null; node = node.parent)
			if (node == this)
				throw new NodeRelationException("Node " + newParent.id + " cannot become the parent of node " + id
					+ ": it would make a cycle.");
		parent = newParent;
	}
}
