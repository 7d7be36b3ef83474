package utils;

/**
 * Thrown when a new parent would make a node its own ancestor (a cycle).
 */
public class NodeRelationException extends Exception {
	/**
	 * Creates the exception with a message
	 * @param	message	the reason of the exception
	 */
	public NodeRelationException(String message) {
		super(message);
	}
}
