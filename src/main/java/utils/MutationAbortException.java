package utils;

/**
 * Thrown when a mutation operator cannot be set up or carried out.
 */
public class MutationAbortException extends RuntimeException {
	/**
	 * Creates the exception with a message
	 * @param	message	the reason of the exception
	 */
	public MutationAbortException(String message) {
		super(message);
	}
}
