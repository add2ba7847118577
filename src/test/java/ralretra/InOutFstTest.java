package ralretra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InOutFstTest {
	@TempDir
	Path dir;

	private InOutFst build(String lines) throws IOException {
		Path corpus = Files.writeString(dir.resolve("corpus.txt"), lines);
		return new InOutFst(corpus.toString());
	}

	@Test
	void secondLabelToTheSameTargetAddsUp() throws IOException {
		assertEquals(1.0, build("a x\nb x\n").in.get(0).get(1), 1e-12);
	}

	@Test
	void normCountsEachSubtreeOnce() throws IOException {
		// "a b c" has split points; in "a x / b y" the start state has two direct successors.
		assertEquals(34.0, build("a b c\n").norm, 1e-9);
		assertEquals(6.0, build("a x\nb y\n").norm, 1e-9);
	}
}
