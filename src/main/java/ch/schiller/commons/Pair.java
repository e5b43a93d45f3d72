package ch.schiller.commons;

public final class Pair<K, V> {

	private final K key;
	private final V value;

	private Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * @return a pair of the key and the value
	 */
	public static <K, V> Pair<K, V> of(K key, V value) {
		return new Pair<>(key, value);
	}

	/**
	 * @return the key
	 */
	public K getKey() {
		return key;
	}

	/**
	 * @return the value
	 */
	public V getValue() {
		return value;
	}
}
