package operators;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import org.uncommons.watchmaker.framework.EvolutionaryOperator;

import structures.Node;
import structures.SpanningTree;

import utils.CrossoverAbortException;
import utils.ICounter;
import utils.IntPair;
import utils.NodeRelationException;
import utils.TreeManipulationException;

/**
 * Custom crossover for the evolutionary process to randomly exchange tree nodes/branches.
 * This crossover exchanges the paths between two randomly chosen nodes in two trees.
 *
 */
public class RandomPathCrossover implements EvolutionaryOperator<SpanningTree> {
	private static final int MAX_TRIES = 1000;  // the maximum number of tries to get a crossover
	private static final String EDGELISTDELIMITER = ", ";  // the delimiter in the edge list file
	private ICounter offspringCounter;
	private String treeDir;
	private String logDir;
	private boolean createDot;  // flags if .dot files should be generated for the offspring
	// some simple counts on the process
	private int matings = 0;
	private int multiTries = 0;
	private int equalPaths = 0;
	private int injectFails = 0;
	private int nodePairCreations = 0;
	private int successful = 0;

	/**
	 * Constructor for the random path crossover
	 * @param	offspringCounter	counter to count the offspring
	 * @param	treeDirectory	the directory to export the spanning trees to
	 * @param	createDotFiles	flag, if .dot files should be created for each offspring
	 */
	public RandomPathCrossover(ICounter offspringCounter, String treeDirectory, boolean createDotFiles) {
		this.offspringCounter = offspringCounter;
		this.logDir = "";
		this.treeDir = treeDirectory;
		this.createDot = createDotFiles;
	}

	/**
	 * Applies the custom crossover to the spanning trees in the list
	 * @see org.uncommons.watchmaker.framework.EvolutionaryOperator#apply(java.util.List, java.util.Random)
	 */
	public List<SpanningTree> apply(List<SpanningTree> candidateList, Random rng) {
		System.out.println("Applying crossover...");
		List<SpanningTree> candidateClone = new ArrayList<>(candidateList);
		// The copy is shuffled so the caller's list order stays unchanged.
		Collections.shuffle(candidateClone, rng);
		List<SpanningTree> result = new ArrayList<>(candidateList.size());
		Iterator<SpanningTree> iter = candidateClone.iterator();
		while (iter.hasNext()) {  // list mating
			SpanningTree firstParent = iter.next();
			if (iter.hasNext()) {  // two spanning trees -> mating
				SpanningTree secondParent = iter.next();
				result.addAll(mate(firstParent, secondParent, rng));
			} else  // single spanning tree remaining -> just add the tree
				result.add(firstParent);
		}
		System.out.println("...done");
		return result;
	}

	/**
	 * Makes the actual mating by choosing two random nodes and exchanging the nodes in between
	 * @param	firstParent	the first parent tree
	 * @param	secondParent	the second parent tree
	 * @param	rng	random number generator
	 * @return	the list of offspring from the two parents
	 */
	public List<SpanningTree> mate(SpanningTree firstParent, SpanningTree secondParent, Random rng) {
		matings++;
		List<SpanningTree> result = new ArrayList<>(2);
		List<Integer> firstChanges = new ArrayList<>();
		List<Integer> secondChanges = new ArrayList<>();
		int nodeCount = firstParent.getNodes().size();
		// Parents are returned as they are, not cloned; with fewer than 3 nodes no pair of
		// distinct non-root nodes exists.
		if (nodeCount < 3) {  // no rooted path possible -> ignore mating
			result.add(firstParent);
			result.add(secondParent);
			return result;
		}
		// clone the parents to use the clones for mating
		SpanningTree firstOff = new SpanningTree(firstParent);
		SpanningTree secondOff = new SpanningTree(secondParent);
		int newRootId = -1;
		SpanningTree tree = null;
		try {
			//setting the root of the offspring to a randomly chosen node in both trees
			int randomVal = rng.nextInt(nodeCount);
			tree = firstOff;
			newRootId = tree.getNodes().get(randomVal).getId();
			tree.setRoot(newRootId);
			tree = secondOff;
			tree.setRoot(newRootId);  // use the same root for the second tree
		} catch (TreeManipulationException e) {
			throw new CrossoverAbortException("Could not choose node " + newRootId + " as root in tree " + tree.getId()
				+ " while mating.\n" + e.getMessage());
		}
		boolean done = false;
		int maxComb = nodeCount * (nodeCount - 1) / 2;
		IntPair nodeIds = null;
		HashSet<IntPair> triedPairs = new HashSet<>();
		// Stops after MAX_TRIES attempts or after one attempt fewer than the number of unordered
		// node pairs, n*(n-1)/2; with 5 nodes that is 10 pairs, so at most 9 attempts.
		for (int tries = 1; !done && tries < MAX_TRIES && tries < maxComb; tries++) {
			// Both orders of a pair are recorded, so a pair tried before in either order is drawn again.
			do {
				nodePairCreations++;
				nodeIds = chooseNodeIds(firstOff.getNodes(), rng);
			} while ((!triedPairs.add(nodeIds) | !triedPairs.add(new IntPair(nodeIds.getSecond(), nodeIds.getFirst())))
				&& multiTries++ >= 0);
			//finding a path between two randomly chosen nodes in both trees
			ArrayList<IntPair> firstPath = findPath(firstOff, nodeIds);
			ArrayList<IntPair> secondPath = findPath(secondOff, nodeIds);
			if (!pathsAreEqual(firstPath, secondPath)) {  // exchange paths (no node exchange when both paths are equal)
				List<IntPair> firstParBackup;
				// Injecting secondPath into firstOff rewrites secondPath into firstOff's backup,
				// but firstPath stays untouched, so it can still be injected into secondOff.
				if ((firstParBackup = injectPath(secondPath, firstOff, firstChanges)) != null
					&& injectPath(firstPath, secondOff, secondChanges) != null) {
					successful++;
					done = true;
				} else {  // injecting failed -> restore from change list
					// A failed injectPath has already undone its own changes, so only a successful
					// first injection needs undoing when the second fails.
					if (firstParBackup != null)
						undoChanges(firstParBackup, firstOff, firstChanges);
					injectFails++;
				}
			} else {
				equalPaths++;
			}
		}
		if (done) { //exchanged successfully
			// Ids are drawn only for successful matings, two consecutive counter values per pair
			// of offspring.
			firstOff.setId(offspringCounter.getCount());
			offspringCounter.increase();
			secondOff.setId(offspringCounter.getCount());
			offspringCounter.increase();
			if (treeDir != null) {  // export the individuals to the file system
				String triedPath = (done) ? "(" + nodeIds.getFirst() + "," + nodeIds.getSecond() + ")" : "(-,-)";
				String firstExportName = treeDir + File.separator + "off_" + firstOff.getId() + "_[" + firstParent.getId()
					+ "-" + secondParent.getId() + "]" + triedPath;
				String secondExportname = treeDir + File.separator + "off_" + secondOff.getId() + "_[" + secondParent.getId()
					+ "-" + firstParent.getId() + "]" + triedPath;
				firstOff.exportToFile(firstExportName, EDGELISTDELIMITER);
				secondOff.exportToFile(secondExportname, EDGELISTDELIMITER);
				if (createDot) {  // create also .dot files with change-nodes highlighted
					firstOff.exportAsDotFile(firstExportName + ".dot", firstChanges);
					secondOff.exportAsDotFile(secondExportname + ".dot", secondChanges);
				}
			}
			result.add(firstOff);
			result.add(secondOff);
		} else {  //no mating -> just add parents to result
			result.add(firstParent);
			result.add(secondParent);
		}
		return result;
	}

	/**
	 * Chooses two random node-IDs from a list of nodes for a mating
	 * @param	nodes	a list of all nodes to choose from
	 * @param	rng	random number generator
	 * @return	a pair of node IDs from the list
	 */
	private IntPair chooseNodeIds(ArrayList<Node> nodes, Random rng) {
		int firstRand = rng.nextInt(nodes.size());
		int secondRand = firstRand;
		// Needs at least two nodes, or this loop never ends; mate guarantees three.
		while (secondRand == firstRand)  // make sure, the node IDs differ
			secondRand = rng.nextInt(nodes.size());
		IntPair nodeIds = new IntPair();
		nodeIds.setFirst(nodes.get(firstRand).getId());
		nodeIds.setSecond(nodes.get(secondRand).getId());
		return nodeIds;
	}

	/**
	 * Finds a path between two nodes in a tree
	 * @param	tree	the tree to find the path in
	 * @param	nodeIds	the pair of node ids for which a path is needed
	 * @return	the list of node IDs on the path, together with the parent each node has in this part of the tree
	 */
	private ArrayList<IntPair> findPath(SpanningTree tree, IntPair nodeIds) {
		Node pathStart = tree.getNode(nodeIds.getFirst());
		Node pathEnd = tree.getNode(nodeIds.getSecond());
		ArrayList<IntPair> result = new ArrayList<>();
		// Levels must be relative to the current root, so this relies on setRoot in mate having
		// run before. Each entry is (node id, current parent id), alternating from both ends once
		// they are on the same level.
		while (pathStart != pathEnd) {  // search until both paths meet below a common parent
			if (pathStart.getLevel() == pathEnd.getLevel()) {  // same level -> take both paths simultaneously towards root
				result.add(new IntPair(pathStart.getId(), pathStart.getParentId()));
				result.add(new IntPair(pathEnd.getId(), pathEnd.getParentId()));
				pathStart = pathStart.getParent();
				pathEnd = pathEnd.getParent();
			} else {
				if (pathEnd.getLevel() > pathStart.getLevel()) {  // take the deeper path first
					result.add(new IntPair(pathEnd.getId(), pathEnd.getParentId()));
					pathEnd = pathEnd.getParent();
				} else {
					result.add(new IntPair(pathStart.getId(), pathStart.getParentId()));
					pathStart = pathStart.getParent();
				}
			}
		}
		// The meeting node is their lowest common ancestor; it is stored only so its parent is
		// known and is never reparented.
		result.add(new IntPair(pathStart.getId(), pathStart.getParentId()));  // add the last part on the common path
		return result;
	}

	/**
	 * Compares two paths with each other
	 * @param	first	first path
	 * @param	second	second path
	 * @return	true if paths are equal, false else
	 */
	private boolean pathsAreEqual(ArrayList<IntPair> first, ArrayList<IntPair> second) {
		if (first.size() != second.size())
			return false;
		for (int i = 0; i < first.size(); i++)  // check every node id in path
			if (first.get(i).getFirst() != second.get(i).getFirst())
				return false;
		return true;
	}

	/**
	 * Injects a given path from a "foreign tree" into a tree and returns the list of changed nodes
	 * @param	path	the list of node IDs that describe the path
	 * @param	tree	the tree to inject the path into
	 * @param	changedNodes	the list of changing node-ids is filled here
	 * @return	the list that backs up the old relations between the changed nodes, null if exchange fails
	 */
	private List<IntPair> injectPath(List<IntPair> path, SpanningTree tree, List<Integer> changedNodes) {
		// The iterator starts before the last element, so the first previous() returns index
		// size-2; the last element, the common ancestor, keeps its parent.
		ListIterator<IntPair> iter = path.listIterator(path.size() - 1);
		while (iter.hasPrevious()) {  // do not change the last element (it was only needed to know the previous parent)
			IntPair pathElem = iter.previous();
			Node treeNode = tree.getNode(pathElem.getFirst());
			Integer oldParent = treeNode.getParentId();
			try {
				treeNode.setParent(tree.getNode(pathElem.getSecond()));
				// Overwrites the foreign parent with the old one, so the caller's path list
				// becomes the backup used to undo the change.
				pathElem.setSecond(oldParent);
				changedNodes.add(pathElem.getFirst());
			} catch (NodeRelationException e) {  //cycle detected, nodes probably on same level
				// nextIndex() is the element that just failed, so +1 selects only the elements
				// already changed, which now hold their old parents.
				undoChanges(path.subList(iter.nextIndex() + 1, path.size() - 1), tree, changedNodes);
				return null;
			}
		}
		// Recorded only so the .dot export highlights the ancestor together with the changed
		// nodes.
		changedNodes.add(path.get(path.size() - 1).getFirst());  // add the common ancestor too
		// The returned list is a view of the mutated path, not a copy.
		return path.subList(0, path.size() - 1);  // return all but the last element (only needed to know the previous parent)
	}

	/**
	 * Undoes the changes a path injection did to a tree and clears the list with changed nodes
	 * @param	backupList	the list of old relations between the changed nodes
	 * @param	tree	the tree to restore
	 * @param	changedNodes	list of node-ids that were changed
	 */
	private void undoChanges(List<IntPair> backupList, SpanningTree tree, List<Integer> changedNodes) {
		ListIterator<IntPair> iter = backupList.listIterator();
		while (iter.hasNext()) {
			IntPair backup = iter.next();
			Node undoNode = tree.getNode(backup.getFirst());
			try {
				undoNode.setParent(tree.getNode(backup.getSecond()));
			} catch (NodeRelationException e) {
				System.err.println("Error undoing the changes of evolution.\n" + e.getMessage());
			}
		}
		// Clears the whole list, so after a failed mating attempt the change list starts empty.
		changedNodes.clear();
	}

	/**
	 * Synchronized method to write the log into a file
	 */
	public synchronized void createLog() {
		// With the default empty logDir the path begins with the separator, so setLogDir should be
		// called first.
		File log = new File(logDir + File.separator + "randomPath" + ".log");
		try (BufferedWriter out = new BufferedWriter(new FileWriter(log))) {
			out.append("Matings done: " + matings);
			out.newLine();
			out.append("Successful matings: " + successful);
			out.newLine();
			out.newLine();
			out.append("Total node pairs created: " + nodePairCreations);
			out.newLine();
			out.append("Multiple node pair tries: " + multiTries);
			out.newLine();
			out.append("Failed path injections: " + injectFails);
			out.newLine();
			out.append("Equal paths ignored: " + equalPaths);
			out.newLine();
			out.newLine();
			// With no matings the float divisions print NaN.
			out.append("Avg. node pairs per mating: " + ((float) nodePairCreations / matings));
			out.newLine();
			out.append("Avg. multiple tries per mating: " + ((float) multiTries / matings));
			out.newLine();
			out.append("Avg. failed path injections per mating: " + ((float) injectFails / matings));
			out.newLine();
			out.append("Avg. equal paths ignored per mating: " + ((float) equalPaths / matings));
			out.newLine();
			out.flush();
		}
		catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Sets the log directory in which the operator writes its log
	 * @param	dir	log directory
	 */
	public void setLogDir(String dir) {
		logDir = dir;
	}
}
