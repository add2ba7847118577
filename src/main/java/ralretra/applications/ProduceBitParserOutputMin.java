/*
 * Wraps the first argument in a PairFst, builds a MinDop over it, and passes writers for the
 * second to fourth arguments to writeToBitPar.
 */
package ralretra.applications;

import ralretra.MinDop;
import ralretra.PairFst;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class ProduceBitParserOutputMin 
{
	public static void main(String... Args) throws IOException
	{
		MinDop generator = new MinDop(new PairFst(Args[0]));
		BufferedWriter grammar = new BufferedWriter(
				new FileWriter(Args[1]));
		BufferedWriter lexicon = new BufferedWriter(
				new FileWriter(Args[2]));
		BufferedWriter meta = new BufferedWriter(
				new FileWriter(Args[3]));
		generator.writeToBitPar(grammar, lexicon, meta);
		// Closing flushes the buffered writers; without it the files may stay incomplete.
		grammar.close();
		lexicon.close();
		meta.close();
	}
}
