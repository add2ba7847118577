package ralretra;

import ralretra.util.tuple;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PairFst extends FiniteState
{
	/**
	 * For each label string, every (from, to) state pair it has a transition between, read from
	 * transitions.
	 */
	protected Map<String, Set<tuple<Integer>>> alphPairs;
	/**
	 * Class representatives: each sequence maps to its pair-weight vector, and every vector was
	 * checked against the earlier ones before it was added here.
	 */
	protected Map<tuple<String>, Map <tuple<Integer>, Double>> classvectors;
	/**
	 * Sequences whose vectors opened a new class and still wait to be joined with others; they are
	 * polled in the tuple's natural order.
	 */
	protected Queue<tuple<String>> todo;
	/**
	 * Sequences matched to a class: each maps to a single entry, the class key and the ratio of
	 * its weights to that class's weights.
	 */
	protected Map<tuple<String>, Map <tuple<String>, Double>> factormap;
	/**
	 * Sequences already placed; they are the join partners and keep the same join from being built
	 * twice. Cleared when prepareSets ends.
	 */
	protected Set<tuple<String>> done;
	
	public PairFst(String corpus) throws IOException { super(corpus); }
	public PairFst(List<String> corpus) { super(corpus); }
	
	public void prepare()
	{
		prepareWords();
		prepareSets();
	}
	private void prepareWords()
	{
		alphPairs = new TreeMap<>();
		for(Integer left: transitions.keySet())
		{
			// labtran maps a label number to its targets, and rhtran maps a right state to a
			// weight, as the lookup in prepareSets shows.
			labtran = transitions.get(left);
			for(Integer label: labtran.keySet())
			{
				String elem = num_alph.get(label);
				rhtran = labtran.get(label);
				if(alphPairs.get(elem) == null)
				{
					alphPairs.put(elem, new TreeSet<tuple<Integer>>());
				}
				Set<tuple<Integer>> dump = alphPairs.get(elem);
				for(Integer rhs: rhtran.keySet() )
				{
					dump.add(new tuple<Integer>(new Integer[] {left, rhs}));
				}
			}
		}
	}
	
	public void prepareSets()
	{
		classvectors = new TreeMap<tuple<String>, Map<tuple<Integer>, Double>>();
		factormap = new TreeMap<tuple<String>, Map<tuple<String>, Double>>();
		done = new TreeSet<>();
		todo = new PriorityQueue<>();
		for(String word: alphPairs.keySet())
		{
			Integer num = ensureAlph(word);
			tuple<String> doing = new tuple<String>(new String[] {word});
			Map<tuple<Integer>, Double> inter = new TreeMap<>();
			for(tuple<Integer> move: alphPairs.get(word))
			{
				// Reads the weight of the transition from the pair's first state to its second
				// under this label.
				Double val = transitions.get(move.get(0)).get(num).get(move.get(1));
				inter.put(move, val);
			}
			Map<tuple<String>, Double> scale = findEqual(inter);
			if(scale == null)
			{
				classvectors.put(doing, inter);
				todo.offer(doing);
			}
			else
			{
				factormap.put(doing, scale);
			}
			// Every single label goes into done, whether it opened a class or was scaled to one,
			// so each can be a join partner.
			done.add(doing);
		}
		while(!todo.isEmpty())
		{
			tuple<String> doing = todo.poll();
			combine(doing);
		}
		done.clear();
	}
	
	private void combine(tuple<String> doing) 
	{
		// Iterates over a copy because joins found here are added to done during the loop; a new
		// join is paired later, when it is polled itself.
		for(tuple<String> word: new TreeSet<>(done))
		{
			//combine(an element of done, this element)
			tuple<String> comb = doing.concat(word);
			// comb reads doing first; comb1 reads word first, and its vector is chained in that
			// order below.
			tuple<String> comb1 = word.concat(doing);
			//setting up first example
			if(!done.contains(comb))
			{
				Map<tuple<Integer>, Double> mapone;
				// A sequence scaled to a class uses that class's vector, its only factormap key,
				// without applying the scale.
				if(factormap.get(doing) == null)
					mapone = classvectors.get(doing);
				else
					mapone = classvectors.get(factormap.get(doing).keySet().iterator().next());
				//setting up second example
				Map<tuple<Integer>, Double> maptwo;
				if(factormap.get(word) == null)
					maptwo = classvectors.get(word);
				else
					maptwo = classvectors.get(factormap.get(word).keySet().iterator().next());
				// Chains doing's pairs into word's, so the result covers reading doing then word;
				// an empty result means no state path, and the join is dropped.
				Map<tuple<Integer>, Double> intermap = findInterMap(mapone, maptwo);
				//adding to the various stores
				if(!intermap.isEmpty())
				{
					Map<tuple<String>, Double> scale = findEqual(intermap);
					if(scale == null)
					{
						classvectors.put(comb, intermap);
						todo.offer(comb);
						done.add(comb);
					}
					else
					{
						factormap.put(comb, scale);
					}
				}
			}
			if(!done.contains(comb1))
			{
				Map<tuple<Integer>, Double> mapone;
				if(factormap.get(doing) == null)
					mapone = classvectors.get(doing);
				else
					mapone = classvectors.get(factormap.get(doing).keySet().iterator().next());
				//setting up second example
				Map<tuple<Integer>, Double> maptwo;
				if(factormap.get(word) == null)
					maptwo = classvectors.get(word);
				else
					maptwo = classvectors.get(factormap.get(word).keySet().iterator().next());
				// Same chaining with word first, matching comb1.
				Map<tuple<Integer>, Double> intermap = findInterMap(maptwo, mapone);
				//adding to the various stores
				if(!intermap.isEmpty())
				{
					Map<tuple<String>, Double> scale = findEqual(intermap);
					if(scale == null)
					{
						classvectors.put(comb1, intermap);
						todo.offer(comb1);
						done.add(comb1);
					}
					else
					{
						factormap.put(comb1, scale);
					}
				}
			}
		}
	}
	/**
	 * Chains pairs end to start and multiplies weights. For example, {(0,1): 0.5} with {(1,2):
	 * 0.4} gives {(0,2): 0.2}. When several middle states join the same outer pair, their products
	 * add up.
	 */
	private Map<tuple<Integer>, Double> findInterMap(Map<tuple<Integer>, Double> mapone, Map<tuple<Integer>, Double> maptwo) 
	{
		Map<tuple<Integer>, Double> intermap = new TreeMap<>();
		for(tuple<Integer> keyone: mapone.keySet())
		{
			for(tuple<Integer> keytwo: maptwo.keySet())
			{
				//chains the pairs when the first ends where the second starts
				if(keyone.get(1).equals(keytwo.get(0)))
				{
					intermap.merge(new tuple<Integer>(new Integer[] {keyone.get(0), keytwo.get(1)}),
							mapone.get(keyone)*maptwo.get(keytwo), Double::sum);
				}
			}
		}
		return intermap;
	}
	/**
	 * Returns the first class in key order whose vector has exactly the candidate's pairs and
	 * whose weights all divide into the candidate's at one ratio, as {class: ratio}, otherwise
	 * null. E.g. {(0,1):0.2,(1,2):0.4} against class K {(0,1):0.1,(1,2):0.2} gives {K: 2.0}.
	 * Ratios are compared with exact Double equality.
	 */
	private Map<tuple<String>, Double> findEqual(Map<tuple<Integer>, Double> cand) 
	{
		Set<tuple<Integer>> candkeys = new TreeSet<>(cand.keySet());
		for(tuple<String> key: classvectors.keySet())
		{
			Map<tuple<Integer>, Double> projectto = classvectors.get(key);
			if(candkeys.equals(projectto.keySet()))
			{
				Double scale = null;
				for(tuple<Integer> pair: candkeys)
				{
					if(scale == null)
					{
						scale = cand.get(pair)/projectto.get(pair);
					}
					else
					{
						if(!scale.equals(cand.get(pair)/projectto.get(pair)))
						{
							scale = null;
							break;
						}
					}
				}
				if(scale != null)
				{
					Map<tuple<String>,Double> ret = new TreeMap<>();
					ret.put(key, scale);
					return ret;
				}
			}
		}
		return null;
	}
}
