/*
 * Builds a MinDop over a PairFst of the first argument, runs MaxRecallParsing on the first and
 * second arguments, and writes the elapsed nanoseconds to the third.
 */
package ralretra.applications;

import ralretra.BottomParser;
import ralretra.MinDop;
import ralretra.PairFst;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class TestMinParsing 
{
	public static void main(String[] args) throws IOException
	{
		BottomParser gram = new MinDop(new PairFst(args[0]));
		// Timing starts after the grammar is built, so only parsing is measured.
		long startTrain = System.nanoTime();
		gram.MaxRecallParsing(args[0], args[1]);
		Long testTime = System.nanoTime() - startTrain;
		
		BufferedWriter timeResult = new BufferedWriter(
				new FileWriter(args[2]));
		timeResult.write(testTime.toString());
		timeResult.close();
	}
}
