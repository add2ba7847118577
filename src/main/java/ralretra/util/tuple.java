package ralretra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An ordered, comparable list of elements.
 */
public class tuple<type extends Comparable<type>> implements Comparable<tuple<type>>, Iterable<type> {

	private ArrayList<type> arr;

	/**
	 * The constructor that goes through all the words and makes them into
	 * elements.
	 */
	public tuple(type... input) {
		// The arguments are copied into a new list, so later writes to a passed array do not reach
		// the tuple.
		arr = new ArrayList<type>(Arrays.asList(input));
	}

	/**
	 * To call this is to make an empty tuple.
	 */
	public tuple() {
		arr = new ArrayList<type>();
	}

	/**
	 * Turn a collection into a tuple.
	 */
	public tuple(Collection<type> in) {
		arr = new ArrayList<type>(in);
	}

	/**
	 * The comb argument has to be an ordered collection.
	 */
	public tuple(Iterable<type> comb, type state) {
		arr = new ArrayList<type>();
		for (type elem : comb) {
			arr.add(elem);
		}
		// state always ends up last, after every element of comb.
		arr.add(state);
	}

	/**
	 * The elements as a sorted set.
	 */
	public TreeSet<type> toSet() {
		// Duplicates and the original order are lost.
		return new TreeSet<type>(arr);
	}

	public String toString() {
		String ret = new String("");
		for (type el : arr) {
			ret = ret.concat("<");
			ret = ret.concat(el.toString());
			ret = ret.concat(">");
		}
		return ret;
	}

	/**
	 * @return the ArrayList backbone that this class has. By using this,
	 *         you're exposing yourself to the void; all bets are off after
	 *         that.
	 */
	public ArrayList<type> toArrayList() {
		// This is the backing list itself, so changes to it change the tuple.
		return arr;
	}

	/**
	 * It's just the size of this tuple.
	 */
	public int size() {
		if (arr == null) {
			return 0;
		} else {
			return arr.size();
		}
	}

	public type at(int pos) {
		return arr.get(pos);
	}

	/**
	 * it just sets what is at pos to input. There is no insert method.
	 */
	public type set(int pos, type input) {
		return arr.set(pos, input);
	}

	/**
	 * If this tuple is bigger than other: 1. If other is bigger: -1. If
	 * they are of equal sizes, it goes through every element,
	 * lexicographically comparing the two. But it returns that comparison
	 * only if the two are not even. So the last element is never checked
	 * unless all the previous have been good. Two empty tuples are equal.
	 */
	public int compareTo(tuple<type> other) {
		// Size decides first, so (9) sorts before (1,1). Equal sizes return the first nonzero
		// element comparison.
		if (size() > other.size()) {
			return 1;
		} else if (size() < other.size()) {
			return -1;
		} else {
			for (short counter = 0; counter < size(); counter++) {
				if (arr.get(counter).compareTo(other.arr.get(counter)) != 0) {
					return arr.get(counter).compareTo(other.arr.get(counter));
				}
			}
			return 0;
		}

	}

	public boolean contains(type elem) {
		return arr.contains(elem);
	}

	@SuppressWarnings("unchecked")
	public boolean equals(Object other) {
		if (other instanceof tuple && compareTo((tuple<type>) other) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public int hashCode() {
		return arr.hashCode();
	}

	public Iterator<type> iterator() {
		return arr.iterator();
	}

	public type get(int pos) {
		return arr.get(pos);
	}

	/**
	 * Go through every element here and check they are contained in the
	 * cover argument.
	 * 
	 * @param cover
	 * @return
	 */
	public boolean covered(Collection<type> cover) {
		for (type elem : arr) {
			if (!cover.contains(elem)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A new tuple with the elements of inp appended.
	 * 
	 * @param inp
	 * @return
	 */
	public tuple<type> concat(Iterable<type> inp) {
		// Works on a copy, so this tuple is left unchanged.
		ArrayList<type> inter = new ArrayList<type>(arr);
		for (type elem : inp) {
			inter.add(elem);
		}
		return new tuple<type>(inter);
	}

	public tuple<type> concat(type inp) {
		ArrayList<type> inter = new ArrayList<type>(arr);
		inter.add(inp);
		return new tuple<type>(inter);
	}

	public void add(type elem) {
		arr.add(elem);
	}

	public tuple<type> subtup(int pos) {
		return subtup(pos, size());
	}

	/**
	 * start is inclusive and end exclusive: (a,b,c).subtup(1,3) is (b,c). end past size throws.
	 */
	public tuple<type> subtup(int start, int end) {
		ArrayList<type> inter = new ArrayList<type>();
		for (int count = start; count < end; count++) {
			inter.add(arr.get(count));
		}
		return new tuple<type>(inter);
	}

	/**
	 * Get a sorted set of tuples, for which i know they should be stored
	 * as Map<tuple<Integer>, Set<Integer> >, take every element in
	 * reference and if it expands over $\estab$ then ret[first] += last,
	 * otherwise, ignore. And this is potentially super-slow.
	 */
	public static Map<tuple<Integer>, Set<Integer>> extendMap(Set<tuple<Integer>> establish, Set<tuple<Integer>> reference) {
		// A TreeMap, so keys are matched and ordered by compareTo. The sets it holds are sorted
		// TreeSets.
		Map<tuple<Integer>, Set<Integer>> ret = new TreeMap<tuple<Integer>, Set<Integer>>();
		tuple<Integer> tup;
		tuple<Integer> main;
		Set<Integer> cand;
		for (Iterator<tuple<Integer>> i = reference.iterator(); i.hasNext();) {
			main = i.next();
			// Walks every proper non-empty prefix and records the element right after it. For
			// (4,5,6), (4) maps to 5 and (4,5) maps to 6 when they are in establish. Tuples of
			// size 1 add nothing.
			for (int cut = 1; cut < main.size(); cut++) {
				tup = main.subtup(0, cut);
				if (establish.contains(tup)) {
					cand = ret.get(tup);
					if (cand == null) {
						cand = new TreeSet<Integer>();
						ret.put(tup, cand);
					}
					cand.add(main.at(cut));
				}
			}
		}
		return ret;
	}
}
