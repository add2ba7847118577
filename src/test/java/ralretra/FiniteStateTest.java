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
		Integer afterA = fs.transitions.get(fs.start_state).get(a).keySet().iterator().next();
		Integer afterAB = fs.transitions.get(afterA).get(b).keySet().iterator().next();
		assertEquals(Map.of(afterAB, 0.5), fs.lookUp(Set.of(fs.start_state), List.of(a, b)));
	}
}
