package utils;

import java.util.Objects;

/**
 * A pair of an int and an Integer that may be null, compared by value.
 * Used for node id pairs and for (node id, parent id) pairs, where the root has no parent id.
 */
public class IntPair {
	private int first;
	private Integer second;

	/**
	 * Creates a pair of 0 and null
	 */
	public IntPair() {
	}

	/**
	 * Creates a pair of the given values
	 * @param	first	the first value
	 * @param	second	the second value, may be null
	 */
	public IntPair(int first, Integer second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Returns the first value
	 * @return	the first value
	 */
	public int getFirst() {
		return first;
	}

	/**
	 * Sets the first value
	 * @param	first	the first value
	 */
	public void setFirst(int first) {
		this.first = first;
	}

	/**
	 * Returns the second value
	 * @return	the second value, may be null
	 */
	public Integer getSecond() {
		return second;
	}

	/**
	 * Sets the second value
	 * @param	second	the second value, may be null
	 */
	public void setSecond(Integer second) {
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntPair))
			return false;
		IntPair other = (IntPair) obj;
		return first == other.first && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
