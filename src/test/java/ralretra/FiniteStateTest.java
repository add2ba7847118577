/*
 * Checks that FiniteState.lookUp, reading a symbol sequence from a set of states, returns only the
 * states reached after the last symbol, and that minimize merges states whose futures are equal.
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FiniteStateTest {
	@Test
	void lookUpKeepsOnlyTheStatesOfTheLastStep() {
		FiniteState fs = new FiniteState(List.of("a b", "a c"));
		Integer a = fs.ensureAlph("a"), b = fs.ensureAlph("b");
		// Each step follows the first target of a transition, so afterA and afterAB are the states
		// that the corpus line a b passes through.
		Integer afterA = fs.transitions.get(fs.start_state).get(a).keySet().iterator().next();
		Integer afterAB = fs.transitions.get(afterA).get(b).keySet().iterator().next();
		// Neither the start state nor afterA is in the result; afterAB alone comes back, with
		// weight 0.5.
		assertEquals(Map.of(afterAB, 0.5), fs.lookUp(Set.of(fs.start_state), List.of(a, b)));
	}

	@Test
	void minimizeMergesStatesWithTheSameFuture() {
		FiniteState fs = new FiniteState(List.of("a c", "b c"));
		fs.minimize();
		// after "a" and after "b" the future is "c" alone, and both lines end alike
		assertEquals(3, fs.states.size());
		Map<Integer, Map<Integer, Double>> fromStart = fs.transitions.get(fs.start_state);
		// Once the states are merged, both symbols lead from the start state to the same target
		// set.
		assertEquals(fromStart.get(fs.ensureAlph("a")).keySet(), fromStart.get(fs.ensureAlph("b")).keySet());
	}
}
