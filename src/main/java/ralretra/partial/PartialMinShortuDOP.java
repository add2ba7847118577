package ralretra.partial;

import ralretra.MinDop;
import ralretra.PairFst;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class PartialMinShortuDOP {

	public static void parseWithBitPar(BufferedReader from,
			String grammarPath, String lexiconPath, String sentencePath, // I need this for
														// bitPar
			BufferedWriter output) throws IOException, InterruptedException {
		List<String> corpus = new ArrayList<String>();
		String line;
		while ((line = from.readLine()) != null) {
			corpus.add(new String(line));
		}
		List<String> copy = new ArrayList<String>();
		// Leave-one-out: every corpus line is parsed with a grammar built from all the other
		// lines.
		for (int i = 0; i < corpus.size(); i++) {// the main loop

			// The copy is rebuilt from the full corpus on every pass, so only line i is ever
			// missing from the grammar.
			copy.clear();
			copy.addAll(corpus);
			String curr = copy.get(i);
			copy.remove(i);
			MinDop gram = new MinDop(new PairFst(copy));

			// The files at grammarPath, lexiconPath and sentencePath are overwritten on every pass,
			// and bitpar reads them by path.
			BufferedWriter grammarWriter = new BufferedWriter(new FileWriter(
					grammarPath));
			BufferedWriter lexiconWriter = new BufferedWriter(new FileWriter(
					lexiconPath));
			BufferedWriter metaWriter = new BufferedWriter(new FileWriter(
					"fakymcfake.txt"));
			gram.writeToBitParShort(grammarWriter, lexiconWriter, metaWriter);
			grammarWriter.close();
			lexiconWriter.close();
			metaWriter.close();
			BufferedWriter lineDump = new BufferedWriter(new FileWriter(sentencePath));

			// write the line, one word per line
			boolean first = true;// I don't want to write \n at the end
			// One word per line with no trailing newline, so "a b c" becomes three lines.
			for (String one : curr.split(" ")) {
				if (first) {
					first = false;
				} else {
					lineDump.write("\n");
				}
				lineDump.write(one);
			}
			lineDump.close();

			// The parser's messages go to this program's stderr, so no pipe fills up.
			Process process = new ProcessBuilder("./BitPar/src/bitpar", grammarPath, lexiconPath,
							sentencePath, "-v", "-s", "X").redirectError(ProcessBuilder.Redirect.INHERIT).start();
			InputStream stdout = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stdout));
			// Only the first line of the parser output is kept, giving one line in output
			// per corpus line; it is empty where the parser printed nothing.
			String parsed = reader.readLine();
			reader.transferTo(Writer.nullWriter());
			process.waitFor();
			output.write(parsed == null ? "" : parsed);
			output.write("\n");

		}

	}

}
