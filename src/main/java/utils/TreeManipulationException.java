package utils;

/**
 * Thrown when a spanning tree cannot be read or changed as requested.
 */
public class TreeManipulationException extends Exception {
	/**
	 * Creates the exception with a message
	 * @param	message	the reason of the exception
	 */
	public TreeManipulationException(String message) {
		super(message);
	}
}
