/*
 * Builds a MinDop over a PairFst of the first argument and runs MaxRecallParsing on the first and
 * second arguments, without timing.
 */
package ralretra.applications;

import ralretra.BottomParser;
import ralretra.MinDop;
import ralretra.PairFst;

import java.io.IOException;

public class TestParsing 
{
	public static void main(String[] args) throws IOException
	{
		BottomParser gram = new MinDop(new PairFst(args[0]));
		gram.MaxRecallParsing(args[0], args[1]);
	}
}
