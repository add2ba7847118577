/*
 * Builds a DetDop from a corpus that has a one-word line, then checks that the word's state is
 * final and that max-recall parsing brackets that line as a single leaf.
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetDopTest {
	@TempDir
	Path dir;

	@Test
	void oneWordLineEndsAtItsWordState() throws IOException {
		Path corpus = dir.resolve("corpus.txt");
		Files.writeString(corpus, "the dog barks\nyes\nthe cat sleeps\n");
		DetDop det = new DetDop(corpus.toString());
		// The word is mapped through alph_num and then basemap to its state, and that state must
		// carry a positive finality.
		assertTrue(det.finality.get(det.basemap.get(det.alph_num.get("yes"))) > 0.0);

		Path parses = dir.resolve("parses.txt");
		det.MaxRecallParsing(corpus.toString(), parses.toString());
		assertEquals("(yes)", Files.readAllLines(parses).get(1));
	}
}
