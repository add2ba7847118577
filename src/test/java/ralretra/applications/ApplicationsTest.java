package ralretra.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

	private String file(String name) {
		return dir.resolve(name).toString();
	}

	private String corpus(String... lines) throws IOException {
		return Files.write(dir.resolve("corpus.txt"), List.of(lines)).toString();
	}

	@Test
	void parseWithBitParserShortParsesEachLineWithTheOthers() throws Exception {
		String[] lines = {"the dog barks", "the cat sleeps", "a dog sleeps", "a cat barks", "zebra runs"};
		corpus(lines);
		Files.createSymbolicLink(dir.resolve("BitPar"), Path.of("stubs/BitPar").toAbsolutePath());
		Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", Path.of("target/classes").toAbsolutePath().toString(),
				"ralretra.applications.ParseWithBitParserShort", "corpus.txt", "parses.txt",
				"grammar.txt", "lexicon.txt", "sentence.txt")
				.directory(dir.toFile()).inheritIO().start();
		assertEquals(0, run.waitFor());

		List<String> parses = Files.readAllLines(dir.resolve("parses.txt"));
		assertEquals(lines.length, parses.size());
		Pattern leaf = Pattern.compile("\\(([^()\\s]+) ([^()\\s]+)\\)");
		for (int i = 0; i < 4; i++) {
			List<String> words = new ArrayList<>();
			for (Matcher m = leaf.matcher(parses.get(i)); m.find();) words.add(m.group(2));
			assertEquals(lines[i], String.join(" ", words), parses.get(i));
		}
		assertEquals("No parse for: zebra runs", parses.get(4));
	}
}
