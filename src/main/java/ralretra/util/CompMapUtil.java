package ralretra.util;

import java.util.Map;

/**
 * This takes in a Map that has values that can be compared and returns the key with the highest
 * value.
 * 
 * @param <key>
 * @param <value> the type of object of the value of the Map into which you're putting things. It
 * has to be A COMPARABLE.
 */
public class CompMapUtil<key, value extends Comparable<value>> extends MapUtils<key, value> {
	/**
	 * Returns null for an empty map. On ties, the first key in iteration order wins, because only
	 * a strictly greater value replaces it.
	 */
	public key selectGreatest(Map<key, value> input) {
		value sofar = null;
		key best = null;
		for (key elem : input.keySet()) {
			if (sofar == null) {
				best = elem;
				sofar = input.get(best);
			} else if (sofar.compareTo(input.get(elem)) < 0) {
				best = elem;
				sofar = input.get(elem);
			}
		}

		return best;
	}
}
