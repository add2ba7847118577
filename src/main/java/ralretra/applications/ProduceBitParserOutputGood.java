/*
 * Builds a Goodman model from the first argument and passes writers for the second to fourth
 * arguments to writeToBitPar.
 */
package ralretra.applications;

import ralretra.Goodman;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class ProduceBitParserOutputGood 
{
	public static void main(String... Args) throws IOException
	{
		Goodman generator = new Goodman(Args[0]);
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
