package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ralretra.util.tuple;

class PairFstTest {
	@Test
	void proportionalWordGoesIntoFactormap() {
		// "a" and "b" lead to the same state, with weights 2/3 and 1/3
		PairFst fst = new PairFst(List.of("a x", "a x", "b x"));
		fst.minimize();
		fst.prepare();
		tuple<String> a = new tuple<String>("a"), b = new tuple<String>("b");
		assertNull(fst.factormap.get(a));
		Map<tuple<String>, Double> scale = fst.factormap.get(b);
		assertEquals(1, scale.size());
		assertEquals(0.5, scale.get(a), 1e-12);
		assertNull(fst.classvectors.get(b));
	}
}
