/*
 * Checks the ordering, sub-tuples and equality of tuple.
 */
package ralretra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class TupleTest {
	@Test
	void ordersBySizeThenElementByElement() {
		// Size is compared first: a tuple of one element sorts before a tuple of two, whatever the
		// values.
		assertTrue(new tuple<Integer>(9).compareTo(new tuple<Integer>(1, 1)) < 0);
		// With equal sizes the first differing element decides, 2 before 3, and the later 9 and 0
		// are not looked at.
		assertTrue(new tuple<Integer>(1, 2, 9).compareTo(new tuple<Integer>(1, 3, 0)) < 0);
		assertTrue(new tuple<Integer>(1, 3, 0).compareTo(new tuple<Integer>(1, 2, 9)) > 0);
		assertEquals(0, new tuple<Integer>(1, 2).compareTo(new tuple<Integer>(1, 2)));
	}

	@Test
	void subtupTakesStartInclusiveEndExclusive() {
		tuple<String> abc = new tuple<String>("a", "b", "c");
		// Each element prints in angle brackets, and subtup(1,3) keeps indices 1 and 2.
		assertEquals("<b><c>", abc.subtup(1, 3).toString());
		assertEquals("<a>", abc.subtup(0, 1).toString());
	}

	@Test
	void equalTuplesAreFoundInCollections() {
		// A List, which relies on equals, and a HashSet, which relies on hashCode and equals, must
		// both find an equal but separate tuple.
		assertTrue(List.of(new tuple<Integer>(1, 2)).contains(new tuple<Integer>(1, 2)));
		assertTrue(new HashSet<>(List.of(new tuple<String>("a", "b"))).contains(new tuple<String>("a", "b")));
	}
}
