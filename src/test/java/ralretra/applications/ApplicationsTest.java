/*
 * Drives the command-line programs end to end: the automaton writers, the BitPar grammar writers,
 * the parsers that time themselves, and ParseWithBitParserShort, which runs in a child process
 * against a BitPar program that is linked or written into the temporary folder. The helper
 * assertions check each output format loosely, by headers, sums and patterns, and not by exact
 * contents.
 */
package ralretra.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each program's main as a user does, on a corpus written to a temporary folder.
 */
class ApplicationsTest {
	@TempDir
	Path dir;

	/**
	 * Resolves a name in the temporary folder, where every program writes its output.
	 */
	private String file(String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * The fixed name corpus.txt is also what the child JVM is given, resolved against its working
	 * folder.
	 */
	private String corpus(String... lines) throws IOException {
		return Files.write(dir.resolve("corpus.txt"), List.of(lines)).toString();
	}

	private static final String[] LINES = {"the dog barks", "the cat sleeps", "a dog sleeps"};

	/** The writeOut format: start state, finalities summing to 1, then the transitions. */
	private void assertAutomaton(String out) throws IOException {
		List<String> lines = Files.readAllLines(Path.of(out));
		assertEquals("0", lines.get(0));
		assertEquals("------", lines.get(1));
		// indexOf runs on the sublist that starts at index 2, so 2 is added back to get the second
		// separator's index in the whole list; the lines between the separators are final states.
		int end = lines.subList(2, lines.size()).indexOf("------") + 2;
		double sum = 0.0;
		// Each finality line holds its weight in the second field after a semicolon, and the
		// weights must add up to 1.0 within 1e-9.
		for (String line : lines.subList(2, end)) sum += Double.parseDouble(line.split(";")[1]);
		assertEquals(1.0, sum, 1e-9);
		// Only the source, the label and the weight are fixed; the target state number may be any
		// number.
		assertTrue(lines.subList(end, lines.size()).stream().anyMatch(l -> l.matches("<0>,dog -> \\d+,1\\.0")));
	}

	@Test
	void testDetDopWritesTheAutomaton() throws IOException {
		TestDetDop.main(corpus(LINES), file("out.txt"));
		assertAutomaton(file("out.txt"));
	}

	@Test
	void testGoodWritesTheAutomaton() throws IOException {
		TestGood.main(corpus(LINES), file("out.txt"));
		assertAutomaton(file("out.txt"));
	}

	@Test
	void testMinDopWritesTheAutomaton() throws IOException {
		TestMinDop.main(corpus(LINES), file("out.txt"));
		assertAutomaton(file("out.txt"));
	}

	@Test
	void testInOutDopWritesNormTablesAndAutomaton() throws IOException {
		// This program takes its arguments as an array: the corpus, the output for the norm tables
		// and the output for the automaton.
		TestInOutDop.main(new String[] {corpus("a b"), file("inout.txt"), file("fst.txt")});
		List<String> lines = Files.readAllLines(dir.resolve("inout.txt"));
		// For the corpus a b, the norm printed first must be 6.0.
		assertEquals(List.of("6.0", "------"), lines.subList(0, 2));
		// lastIndexOf finds the separator in front of the second table, so the entry <0,2> --->1.0
		// is sought once in each table.
		int out = lines.lastIndexOf("------");
		assertTrue(lines.subList(2, out).contains("<0,2> --->1.0"));
		assertTrue(lines.subList(out, lines.size()).contains("<0,2> --->1.0"));
		List<String> fst = Files.readAllLines(dir.resolve("fst.txt"));
		assertEquals(List.of("0", "------"), fst.subList(0, 2));
		assertTrue(fst.contains("0,a -> 1,1.0"));
	}

	/** Top rules for the final states, a lexicon line for every word, the start state in meta. */
	private void assertBitPar() throws IOException {
		// A grammar line holds a left symbol, then X, then a number.
		assertTrue(Files.readAllLines(dir.resolve("grammar.txt")).stream().anyMatch(l -> l.matches("\\S+ X \\d+")));
		List<String> lexicon = Files.readAllLines(dir.resolve("lexicon.txt"));
		for (String line : LINES)
			for (String word : line.split(" "))
				assertTrue(lexicon.stream().anyMatch(l -> l.matches(word + "\t\\d+ \\S+")), word);
		assertEquals("0", Files.readAllLines(dir.resolve("meta.txt")).get(0));
	}

	@Test
	void produceBitParserOutputDetWritesGrammarLexiconMeta() throws IOException {
		ProduceBitParserOutputDet.main(corpus(LINES), file("grammar.txt"), file("lexicon.txt"), file("meta.txt"));
		assertBitPar();
	}

	@Test
	void produceBitParserOutputGoodWritesGrammarLexiconMeta() throws IOException {
		ProduceBitParserOutputGood.main(corpus(LINES), file("grammar.txt"), file("lexicon.txt"), file("meta.txt"));
		assertBitPar();
	}

	@Test
	void produceBitParserOutputMinWritesGrammarLexiconMeta() throws IOException {
		ProduceBitParserOutputMin.main(corpus(LINES), file("grammar.txt"), file("lexicon.txt"), file("meta.txt"));
		assertBitPar();
	}

	/** One bracketed parse a corpus line, holding that line's words in order. */
	private void assertParses(String[] lines) throws IOException {
		List<String> parses = Files.readAllLines(dir.resolve("parses.txt"));
		assertEquals(lines.length, parses.size());
		for (int i = 0; i < lines.length; i++) {
			assertTrue(parses.get(i).startsWith("("), parses.get(i));
			// Removing the brackets and trimming leaves the words, which must match the input line
			// in order.
			assertEquals(lines[i], parses.get(i).replaceAll("[()]+", " ").trim(), parses.get(i));
		}
	}

	private void assertTime() throws IOException {
		// time.txt holds a single integer, and it must be positive.
		assertTrue(Long.parseLong(Files.readString(dir.resolve("time.txt"))) > 0);
	}

	@Test
	void testDetParsingParsesEveryLine() throws IOException {
		TestDetParsing.main(new String[] {corpus(LINES), file("parses.txt"), file("time.txt")});
		assertParses(LINES);
		assertTime();
	}

	@Test
	void testGoodParsingParsesEveryLine() throws IOException {
		TestGoodParsing.main(new String[] {corpus(LINES), file("parses.txt"), file("time.txt")});
		assertParses(LINES);
		assertTime();
	}

	@Test
	void testMinParsingParsesEveryLine() throws IOException {
		TestMinParsing.main(new String[] {corpus(LINES), file("parses.txt"), file("time.txt")});
		assertParses(LINES);
		assertTime();
	}

	@Test
	void testParsingParsesEveryLineAndAnEmptyOne() throws IOException {
		String[] lines = {"the dog barks", "", "a dog sleeps"};
		TestParsing.main(new String[] {corpus(lines), file("parses.txt")});
		assertParses(lines);
		// An empty input line gets an empty pair of brackets, not a blank line.
		assertEquals("()", Files.readAllLines(dir.resolve("parses.txt")).get(1));
	}

	@Test
	void parseWithBitParserShortParsesEachLineWithTheOthers() throws Exception {
		String[] lines = {"the dog barks", "the cat sleeps", "a dog sleeps", "a cat barks", "zebra runs"};
		corpus(lines);
		// The link points at stubs/BitPar, resolved from the working folder of the test run, and
		// is placed in the temporary folder.
		Files.createSymbolicLink(dir.resolve("BitPar"), Path.of("stubs/BitPar").toAbsolutePath());
		List<String> parses = parseWithBitParserShort();
		assertEquals(lines.length, parses.size());
		// Matches an innermost bracket that holds exactly two tokens and keeps the second, so the
		// words of a parse are collected in order.
		Pattern leaf = Pattern.compile("\\(([^()\\s]+) ([^()\\s]+)\\)");
		// Only the first four lines are checked word by word; zebra and runs occur in no other
		// line.
		for (int i = 0; i < 4; i++) {
			List<String> words = new ArrayList<>();
			for (Matcher m = leaf.matcher(parses.get(i)); m.find();) words.add(m.group(2));
			assertEquals(lines[i], String.join(" ", words), parses.get(i));
		}
		// A line with no parse is reported by this text in place of a tree.
		assertEquals("No parse for: zebra runs", parses.get(4));
	}

	/** Runs the program in a child JVM, since it starts ./BitPar/src/bitpar from its working folder. */
	private List<String> parseWithBitParserShort() throws Exception {
		// The child JVM uses the running Java's binary and the classes under target/classes, runs
		// in the temporary folder so that relative names resolve there, and shares this process's
		// console.
		Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", Path.of("target/classes").toAbsolutePath().toString(),
				"ralretra.applications.ParseWithBitParserShort", "corpus.txt", "parses.txt",
				"grammar.txt", "lexicon.txt", "sentence.txt")
				.directory(dir.toFile()).inheritIO().start();
		// A nonzero exit code fails the test before any output is read.
		assertEquals(0, run.waitFor());
		return Files.readAllLines(dir.resolve("parses.txt"));
	}

	@Test
	void parseWithBitParserShortWritesAnEmptyLineWhereTheParserPrintsNothing() throws Exception {
		corpus(LINES);
		// An executable shell script that holds only its interpreter line, and so prints nothing,
		// is placed where the program looks for the parser.
		Path parser = Files.createDirectories(dir.resolve("BitPar/src")).resolve("bitpar");
		Files.writeString(parser, "#!/bin/sh\n");
		parser.toFile().setExecutable(true);
		// Each of the three corpus lines still gets one output line, left empty.
		assertEquals(List.of("", "", ""), parseWithBitParserShort());
	}
}
