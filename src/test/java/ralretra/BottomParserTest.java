/*
 * Checks BottomParser behaviour through DetDop and through bare anonymous grammars: the inside
 * chart printed for each corpus line, binarization of a rule over three states, max-recall
 * bracketing written one line per input, and the pruning done by normalize. Each test writes its
 * corpora into a JUnit temporary folder, so no file outlives a test.
 */
package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.util.tuple;

class BottomParserTest {
	@TempDir
	Path dir;

	@Test
	void insideTestPrintsOneChartPerLine() throws IOException {
		Path corpus = Files.writeString(dir.resolve("corpus.txt"), "the dog barks\na dog sleeps\n");
		DetDop det = new DetDop(corpus.toString());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// insideTest prints to System.out, so output is caught in a buffer, and the original
		// stream is put back in finally even if the call throws.
		System.setOut(new PrintStream(printed, true));
		try {
			det.insideTest(corpus.toString(), dir.resolve("unused.txt").toString());
		} finally {
			System.setOut(out);
		}
		// The pattern \R splits on any kind of line break, so exactly two pieces mean one chart
		// per corpus line.
		String[] charts = printed.toString().split("\\R");
		assertEquals(2, charts.length);
		// each chart spans its whole line and holds the first word read from the start state
		String[] firsts = {"the", "a"};
		for (int i = 0; i < firsts.length; i++) {
			// Both corpus lines have three words, and the printed chart must reach key 3.
			assertTrue(charts[i].startsWith("{0={1={") && charts[i].contains(" 3={"), charts[i]);
			// ensureAlph returns the number the DetDop built on the same corpus already gave the
			// word, so the entry is sought by that number with weight 1.0.
			assertTrue(charts[i].contains("><" + det.ensureAlph(firsts[i]) + ">=1.0"), charts[i]);
		}
	}

	@Test
	void binarizeTurnsARuleOverThreeStatesIntoRulesOverPairs() throws IOException {
		// The empty anonymous subclass gives a grammar with no rules but the one added below.
		BottomParser gram = new BottomParser() {};
		gram.addTransition(new tuple<Integer>(1, 2, 3), 4, -1, 1.0);
		// MaxRecallParsing binarizes first; the empty corpus parses nothing
		gram.MaxRecallParsing(Files.createFile(dir.resolve("empty.txt")).toString(), dir.resolve("out.txt").toString());

		// After binarization the right side over three states is gone: the pair (2,3) leads under
		// -2 to one new state with weight 1.0, and the pair (1, new state) leads under -1 to the
		// old target 4 with the old weight 1.0.
		assertNull(gram.transitions.get(new tuple<Integer>(1, 2, 3)));
		Map<Integer, Double> pair = gram.transitions.get(new tuple<Integer>(2, 3)).get(-2);
		assertEquals(1, pair.size());
		Integer aim = pair.keySet().iterator().next();
		assertEquals(1.0, pair.get(aim));
		assertEquals(Map.of(4, 1.0), gram.transitions.get(new tuple<Integer>(1, aim)).get(-1));
	}

	@Test
	void maxRecallKeepsAFrequentPairTogether() throws IOException {
		Path corpus = Files.writeString(dir.resolve("corpus.txt"), "a b c d\nb c\nb c\n");
		Path parses = dir.resolve("parses.txt");
		new DetDop(corpus.toString()).MaxRecallParsing(corpus.toString(), parses.toString());
		// The pair b c occurs three times in the corpus, once in the first line and twice as a
		// line of its own, so the expected bracketing keeps (b)(c) inside one bracket.
		assertEquals("(((a)((b)(c)))(d))", Files.readAllLines(parses).get(0));
	}

	@Test
	void lineWithAnUnknownWordGetsTheEmptyParse() throws IOException {
		Path corpus = Files.writeString(dir.resolve("corpus.txt"), "the dog barks\n");
		Path input = Files.writeString(dir.resolve("input.txt"), "the cat barks\nthe dog barks\n");
		Path parses = dir.resolve("parses.txt");
		new DetDop(corpus.toString()).MaxRecallParsing(input.toString(), parses.toString());
		// cat never occurs in the training corpus, so the first input line gets an empty output
		// line while the second is still parsed.
		assertEquals(List.of("", "(((the)(dog))(barks))"), Files.readAllLines(parses));
	}

	@Test
	void normalizeDropsStatesWithoutInsideWeight() {
		BottomParser gram = new BottomParser() {};
		gram.addTransition(new tuple<Integer>(0), 1, 1, 0.5);
		gram.setFinality(1, 2.0);
		// state 2 is reached from no rule, so neither 3 nor the final state 5 have an inside weight
		gram.addTransition(new tuple<Integer>(1, 2), 3, -1, 1.0);
		gram.setFinality(5, 1.0);
		gram.normalize();
		// Only state 1 stays final, and its weight 2.0 comes out as 1.0; the rule from (0), added
		// with 0.5, also comes out as 1.0, and the rule over (1,2) is removed.
		assertEquals(Map.of(1, 1.0), gram.finality);
		assertEquals(Map.of(new tuple<Integer>(0), Map.of(1, Map.of(1, 1.0))), gram.transitions);
	}
}
