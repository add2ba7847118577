/*
 * Checks PairFst.prepare: after minimize, a word whose weights are a scaled copy of another word's
 * goes into factormap instead of classvectors, and a class vector sums the weights of paths that
 * run through different middle states.
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import ralretra.util.tuple;

class PairFstTest {
	@Test
	void proportionalWordGoesIntoFactormap() {
		// "a" and "b" lead to the same state, with weights 2/3 and 1/3
		PairFst fst = new PairFst(List.of("a x", "a x", "b x"));
		// minimize runs first so that a and b reach the same state.
		fst.minimize();
		fst.prepare();
		tuple<String> a = new tuple<String>("a"), b = new tuple<String>("b");
		// a has no factormap entry of its own, and b is expressed through a.
		assertNull(fst.factormap.get(a));
		Map<tuple<String>, Double> scale = fst.factormap.get(b);
		assertEquals(1, scale.size());
		// b's weight of 1/3 set against a's 2/3 gives the factor 0.5.
		assertEquals(0.5, scale.get(a), 1e-12);
		// A word kept in factormap gets no class vector.
		assertNull(fst.classvectors.get(b));
	}

	@Test
	void pathsThroughDifferentMiddleStatesAddUp() {
		PairFst fst = new PairFst(List.of("a b"));
		Integer a = fst.ensureAlph("a"), b = fst.ensureAlph("b");
		Integer mid = fst.transitions.get(fst.start_state).get(a).keySet().iterator().next();
		Integer end = fst.transitions.get(mid).get(b).keySet().iterator().next();
		// a second path start -a-> other -b-> end
		Integer other = fst.newState();
		fst.transitions.get(fst.start_state).get(a).put(other, 1.0);
		fst.transitions.put(other, new TreeMap<>(Map.of(b, new TreeMap<>(Map.of(end, 1.0)))));
		fst.prepare();
		// Each path weighs 1.0, so the vector for a b holds 2.0 at the pair (start, end).
		assertEquals(Map.of(new tuple<Integer>(fst.start_state, end), 2.0),
				fst.classvectors.get(new tuple<String>("a", "b")));
	}
}
