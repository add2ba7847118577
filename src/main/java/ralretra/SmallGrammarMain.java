package ralretra;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Shared alphabet handling (word to number and back)
 * for the small grammar models.
 *
 */

public abstract class SmallGrammarMain 
{
	protected TreeMap<Integer, String> num_alph;
	protected TreeMap<String, Integer> alph_num;
	// Next free alphabet number
	int next_alph;
	
	public Map<Integer, String> nuAl() { return num_alph; }
	
	/**
	 * Returns the number of the word, assigning
	 * a new one when it doesn't have one yet.
	 */
	public Integer ensureAlph(String word)
	{
		// The stored key is a separate String object from the caller's.
		String indepd = new String(word);
		if(alph_num.get(indepd) == null)
		{
			num_alph.put(next_alph, indepd);
			// Numbers are given in order of first appearance. Both maps must be created by a
			// subclass before first use.
			alph_num.put(indepd, next_alph++);
		}
		return alph_num.get(indepd);
	}
	/**
	 * Returns the string for the given number,
	 * or an empty string if there is none.
	 */
	public String reverseAlph(Integer input)
	{
		if(num_alph.get(input) == null) return "";
		return num_alph.get(input);
	}
	
	/**
	 * Takes out and returns the first candidate whose
	 * set in take_from is empty, or null if there is none.
	 */
	protected <T> T choose(Set<T> cands, final Map<T, Set<T>> take_from)
	{
		T ret = null;
		for(T cand: cands)
		{
			// Every candidate needs an entry in take_from, or this throws.
			if(take_from.get(cand).isEmpty())
			{
				ret = cand;
				take_from.remove(cand);
				break;
			}
		}
		// Removed after the loop, since removing inside the for-each would break the iteration.
		if(ret != null)
			cands.remove(ret);
		return ret;
	}
	
	/**
	 * Removes given from the set of every candidate, then takes out
	 * and returns the first candidate whose set became empty,
	 * or null if there is none.
	 */
	protected <T> T choose(Set<T> cands, final Map<T, Set<T>> take_from, T given)
	{
		T ret = null;
		for(T cand: cands)
		{
			// given is removed from every candidate's set, but only the first one emptied is taken
			// out.
			take_from.get(cand).remove(given);
			if(ret == null && take_from.get(cand).isEmpty())
			{
				take_from.remove(cand);
				ret = cand;
			}
			
		}
		if(ret != null)
			cands.remove(ret);
		return ret;
	}
	
	/**
	 * Splits the line on spaces and maps each token
	 * to its alphabet number.
	 */
	protected List<Integer> project(String line)
	{
		List<Integer> ret = new ArrayList<>();
		// Consecutive spaces give empty tokens, which get a number like any word.
		for(String elem: line.split(" "))
		{
			Integer curr = ensureAlph(elem);
			ret.add(curr);
		}
		return ret;
	}
}
