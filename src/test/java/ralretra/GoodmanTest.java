/*
 * Builds a Goodman grammar from one three-word line and checks how the weights of binary rules add
 * up when one or both children are the extra state reached from the start state.
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.util.tuple;

class GoodmanTest {
	@TempDir
	Path dir;

	@Test
	void extraPairCopiesOfDifferentRulesAddUp() throws IOException {
		Path corpus = dir.resolve("corpus.txt");
		Files.writeString(corpus, "a b c\n");
		Goodman good = new Goodman(corpus.toString());
		Integer whole = good.mapto.get(new tuple<Integer>(0, 0, 3));
		Integer first = good.mapto.get(new tuple<Integer>(0, 0, 1));
		Integer last = good.mapto.get(new tuple<Integer>(0, 2, 3));
		// The extra state is the first target of the rule over the start state alone under label
		// -1.
		Integer extra = good.transitions.get(new tuple<Integer>(good.start_state)).get(-1).keySet().iterator().next();

		double bothExtra = weight(good, extra, extra, whole);
		// The rule whose children are both the extra state must weigh the sum of the rule over
		// first and extra and the rule over extra and last, within 1e-12.
		assertEquals(weight(good, first, extra, whole) + weight(good, extra, last, whole), bothExtra, 1e-12);
	}

	private static double weight(Goodman good, Integer left, Integer right, Integer goal) {
		// Reads the weight of the rule over (left, right) under label -1 that reaches goal; if
		// that rule is absent, the chained get throws NullPointerException.
		return good.transitions.get(new tuple<Integer>(left, right)).get(-1).get(goal);
	}
}
