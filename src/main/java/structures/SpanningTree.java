package structures;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

import operators.RandomEdgeMutation;

import utils.NodeRelationException;
import utils.TreeManipulationException;

/**
 * A rooted spanning tree of a social network, read from and written to edge lists of "child, parent" lines.
 */
public class SpanningTree {
	private int id;
	private ArrayList<Node> nodes = new ArrayList<>();
	private HashMap<Integer, Node> nodeMap = new HashMap<>();

	/**
	 * Reads a tree from an edge list file with one "childId, parentId" edge a line; the node that is never a child
	 * is the root
	 * @param	fileName	the tree file
	 * @param	id	the id of the tree
	 * @throws	TreeManipulationException	if the file is missing, malformed or does not describe one tree
	 */
	public SpanningTree(String fileName, int id) throws TreeManipulationException {
		this.id = id;
		try (Scanner fileScan = new Scanner(new File(fileName), StandardCharsets.UTF_8.name())) {
			while (fileScan.hasNextLine()) {
				try (Scanner lineScan = new Scanner(fileScan.nextLine())) {
					lineScan.useDelimiter(RandomEdgeMutation.EDGELIST_DELIMITER);
					if (lineScan.hasNext()) {  // empty lines are skipped
						Node child = addNode(lineScan.nextInt());
						Node parent = addNode(lineScan.nextInt());
						if (lineScan.hasNext())  // more than two elements on a line
							throw new NoSuchElementException();
						if (child.parent != null)
							throw new TreeManipulationException("Node " + child.getId() + " has more than one parent in "
								+ fileName + ".");
						child.setParent(parent);
					}
				}
			}
		} catch (FileNotFoundException e) {
			throw new TreeManipulationException("Tree file " + fileName + " not found.");
		} catch (NoSuchElementException e) {
			throw new TreeManipulationException("Tree file " + fileName
				+ " does not comply with the format needed for trees (childId, parentId).");
		} catch (NodeRelationException e) {
			throw new TreeManipulationException("Tree file " + fileName + " contains a cycle.\n" + e.getMessage());
		}
		long roots = nodes.stream().filter(node -> node.parent == null).count();
		if (roots != 1)
			throw new TreeManipulationException("Tree file " + fileName + " has " + roots + " roots instead of one.");
	}

	/**
	 * Creates a deep copy of a tree with the same id, node ids and parents
	 * @param	tree	the tree to copy
	 */
	public SpanningTree(SpanningTree tree) {
		id = tree.id;
		for (Node node : tree.nodes)
			addNode(node.getId());
		for (Node node : tree.nodes)
			if (node.parent != null)
				nodeMap.get(node.getId()).parent = nodeMap.get(node.getParentId());
	}

	/**
	 * Returns the node with the given id, creating it first if the tree does not have it yet
	 * @param	nodeId	the node id
	 * @return	the node
	 */
	private Node addNode(int nodeId) {
		Node node = nodeMap.get(nodeId);
		if (node == null) {
			node = new Node(nodeId);
			nodeMap.put(nodeId, node);
			nodes.add(node);
		}
		return node;
	}

	/**
	 * Returns the id of the tree
	 * @return	the tree id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the id of the tree
	 * @param	id	the tree id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns all nodes of the tree
	 * @return	the list of nodes
	 */
	public ArrayList<Node> getNodes() {
		return nodes;
	}

	/**
	 * Returns the node with the given id
	 * @param	id	the node id
	 * @return	the node, null if the tree has no such node
	 */
	public Node getNode(int id) {
		return nodeMap.get(id);
	}

	/**
	 * Makes a node the root by turning round the parent links on its path to the old root
	 * @param	nodeId	the id of the new root
	 * @throws	TreeManipulationException	if the tree has no node with that id
	 */
	public void setRoot(int nodeId) throws TreeManipulationException {
		Node node = nodeMap.get(nodeId);
		if (node == null)
			throw new TreeManipulationException("Node " + nodeId + " is not part of tree " + id + ".");
		Node child = null;
		while (node != null) {  // each node on the way up gets the node below it as parent
			Node parent = node.parent;
			node.parent = child;
			child = node;
			node = parent;
		}
	}

	/**
	 * Writes the tree as an edge list with one "child<delimiter>parent" line for each node but the root
	 * @param	fileName	the file to write
	 * @param	delimiter	the delimiter between child and parent id
	 */
	public void exportToFile(String fileName, String delimiter) {
		try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
			for (Node node : nodes)
				if (node.parent != null) {
					out.write(node.getId() + delimiter + node.getParentId());
					out.newLine();
				}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Writes the tree as a Graphviz DOT graph with edges from child to parent
	 * @param	fileName	the file to write
	 * @param	changes	ids of the nodes to highlight, together with each edge whose two ends are both in it;
	 * 			null highlights nothing
	 */
	public void exportAsDotFile(String fileName, List<Integer> changes) {
		Set<Integer> marked = (changes == null) ? new HashSet<>() : new HashSet<>(changes);
		try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
			out.write("digraph \"tree " + id + "\" {");
			out.newLine();
			for (Node node : nodes) {
				out.write("\t" + node.getId() + (marked.contains(node.getId()) ? " [style=filled, fillcolor=red]" : "") + ";");
				out.newLine();
				if (node.parent != null) {
					boolean changed = marked.contains(node.getId()) && marked.contains(node.getParentId());
					out.write("\t" + node.getId() + " -> " + node.getParentId() + (changed ? " [color=red]" : "") + ";");
					out.newLine();
				}
			}
			out.write("}");
			out.newLine();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
}
