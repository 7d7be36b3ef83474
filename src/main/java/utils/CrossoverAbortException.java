package utils;

/**
 * Thrown when a crossover operator cannot carry out a mating.
 */
public class CrossoverAbortException extends RuntimeException {
	/**
	 * Creates the exception with a message
	 * @param	message	the reason of the exception
	 */
	public CrossoverAbortException(String message) {
		super(message);
	}
}
