package ralretra.probabilistic.pairinf;

import ralretra.SmallGrammarMain;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Counts words and adjacent word pairs in a corpus, then picks the pairs whose count strays far
 * from what independent words would give.
 */
public class Chebyshev extends SmallGrammarMain {

	/*
	 * the count of every single word in the whole corpus.
	 */
	Map<Integer, Double> singlecounts;

	/*
	 * number of words in the corpus.
	 */
	Double count;

	/*
	 * number of bigrams in the corpus.
	 */
	Double paircount;

	/*
	 * the bigrams ordered like table[first][second]. This way, i count the
	 * bigrams from word first to word second.
	 */
	Map<Integer, Map<Integer, Double>> paircounts;

	Map<Integer, Map<Integer, Double>> significants;

	SortedMap<Double, Map<Integer, Set<Integer>>> sigtopair;

	public void parseCorpus(String input, String output) throws IOException {

	}

	/**
	 * Create the basic info of the corpus. Don't do anything else yet.
	 * 
	 * @param input
	 *            the path to the corpus.
	 * @throws IOException
	 */
	public Chebyshev(String input) throws IOException {
		FileReader fileReader = new FileReader(input);
		BufferedReader reader = new BufferedReader(fileReader);

		count = 0.0;
		paircount = 0.0;

		paircounts = new HashMap<Integer, Map<Integer, Double>>();
		singlecounts = new HashMap<Integer, Double>();
		num_alph = new TreeMap<Integer, String>();
		alph_num = new TreeMap<String, Integer>();

		String line;
		while ((line = reader.readLine()) != null) {
			// Each line is counted on its own, so no pair spans two lines.
			setVariables(project(line));
		}
		reader.close();

	}

	/**
	 * To be used after you think you know a bit about the corpus. By that,
	 * i mean variables like paircounts, singlecounts and count are already
	 * set.
	 * 
	 * TODO: is significant also quite high as the alternative bigrams? that
	 * would be important to know.
	 * 
	 * @param alpha
	 *            this is the confidence value. 0 is enough information, 1
	 *            is 0 information.
	 */
	public void findSignificant(Double alpha) {
		// The significance table is built once and reused by later calls.
		if (sigtopair == null) {
			calcSigs();
		}
		significants = new HashMap<Integer, Map<Integer, Double>>();
		// alpha 0.04 gives a goal of 5. alpha 0 gives an infinite goal, so the method returns with
		// significants empty.
		Double goal = Math.sqrt(1 / alpha); // the x goal.
		// lastKey is the largest significance in the TreeMap. It throws if the corpus held no
		// pairs.
		Double minval = sigtopair.lastKey();
		if (goal > minval + 1) {
			return; // no pair reaches the goal
		}
		// subMap excludes its upper bound, so minval + 1 is needed to keep the largest key. goal
		// itself is included.
		Map<Double, Map<Integer, Set<Integer>>> cands = sigtopair.subMap(goal, minval + 1);
		for (Double val : cands.keySet()) {
			Map<Integer, Set<Integer>> pairs = cands.get(val);
			for (Integer left : pairs.keySet()) {
				Set<Integer> rights = pairs.get(left);
				Map<Integer, Double> inter = significants.get(left);
				if (inter == null) {
					inter = new HashMap<Integer, Double>();
					significants.put(left, inter);
				}
				for (Integer right : rights) {
					inter.put(right, val);
				}
			}
		}
	}

	/**
	 * Go through paircounts and singlecounts and set up the sigtopair
	 * variable, mapping every significance value to the bigrams that have
	 * it.
	 */
	public void calcSigs() {
		sigtopair = new TreeMap<Double, Map<Integer, Set<Integer>>>();
		for (Integer first : paircounts.keySet()) {
			// Relative frequency of the left word among all words.
			Double probone = singlecounts.get(first) / count;
			Map<Integer, Double> intercount = paircounts.get(first);
			for (Integer second : intercount.keySet()) {
				Double probtwo = singlecounts.get(second) / count;
				// Expected pair count under independence is probone * probtwo * paircount. With
				// paircount 100, product 0.1 and 20 observed: expected 10, divisor
				// sqrt(100 * 0.1 * 0.9) = 3, significance about 3.33 standard deviations.
				Double significance = Math
						.abs((intercount.get(second) - (probone * probtwo * paircount))
								/ Math.sqrt(paircount * (probone * probtwo) * (1 - (probone * probtwo))));
				// Pairs with equal significance share one key, grouped as left word to set of
				// right words.
				Map<Integer, Set<Integer>> inter = sigtopair.get(significance);
				if (inter == null) {
					inter = new HashMap<Integer, Set<Integer>>();
					sigtopair.put(significance, inter);
				}
				Set<Integer> finalinter = inter.get(first);
				if (finalinter == null) {
					finalinter = new HashSet<Integer>();
					inter.put(first, finalinter);
				}
				finalinter.add(second);
			}
		}
	}

	/**
	 * Counts each adjacent pair as (previous, current). n tokens add n to count and n - 1 to
	 * paircount. An empty list adds nothing.
	 */
	private void setVariables(List<Integer> list) {
		for (int index = 0; index < list.size(); index++) {
			if (index != 0) {
				paircount += 1;
				Map<Integer, Double> interpair = paircounts.get(list.get(index - 1));
				if (interpair == null) {
					interpair = new HashMap<Integer, Double>();
					paircounts.put(list.get(index - 1), interpair);
				}
				Double val = interpair.get(list.get(index));
				if (val == null) {
					val = 0.0;
				}
				interpair.put(list.get(index), val + 1);
			}
			count += 1;
			Double val = singlecounts.get(list.get(index));
			if (val == null) {
				val = 0.0;
			}
			singlecounts.put(list.get(index), val + 1);
		}
	}
}
