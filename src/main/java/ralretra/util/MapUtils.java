package ralretra.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
* Just a class that properly implements some generic Map
* methods, so I don't have to go crazy with Map<Integer,
* Set<Integer>> looking for the right Integer.
*/
public class MapUtils<key, value> {

	/**
	* Reverse a map; put every key into the set of its
	* value in the reverse Map.
	* 
	* @param input
	*/
	public Map<value, Set<key>> reverse(Map<key, value> input) {
		// Keys sharing a value land in one set. For example, {1:a, 2:a, 3:b} gives {a:{1,2},
		// b:{3}}.
		Map<value, Set<key>> ret = new HashMap<value, Set<key>>();
		for (key elem : input.keySet()) {
			value val = input.get(elem);
			if (ret.get(val) == null) {
				ret.put(val, new HashSet<key>());
			}
			ret.get(val).add(elem);
		}
		return ret;
	}

}
