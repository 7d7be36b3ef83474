package utils;

/**
 * A small interface that defines a counter for the offspring generated in an evolution process.
 *
 */
public interface ICounter {
	/**
	 * Increases the counter
	 */
	public void increase();

	/**
	 * Returns the current counter value
	 * @return	the current counter value
	 */
	public int getCount();
}
