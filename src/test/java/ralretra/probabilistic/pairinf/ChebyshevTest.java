package ralretra.probabilistic.pairinf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChebyshevTest {
	@TempDir
	Path dir;

	@Test
	void findSignificantKeepsThePairThatStraysFromChance() throws IOException {
		// 24 words, 18 pairs; "new york" stands together 3 times where chance gives 18/64.
		Path corpus = Files.writeString(dir.resolve("corpus.txt"),
				"new york a b\nb new york c\nc a new york\na b c a\nb c b a\nc a c b\n");
		Chebyshev cheb = new Chebyshev(corpus.toString());
		cheb.findSignificant(0.25);
		double sds = (3 - 18 / 64.0) / Math.sqrt(18 / 64.0 * 63 / 64);
		// "a c" occurs once, close to the 1.125 that chance gives, and stays out.
		assertEquals(Map.of(cheb.ensureAlph("new"), Map.of(cheb.ensureAlph("york"), sds)), cheb.significants);

		cheb.findSignificant(0.0);
		assertTrue(cheb.significants.isEmpty());
	}
}
