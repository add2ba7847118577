/*
 * Builds a MinDop over a PairFst of the first argument and writes it out to the second.
 */
package ralretra.applications;

import ralretra.MinDop;
import ralretra.PairFst;

import java.io.IOException;

public class TestMinDop 
{
	public static void main(String... Args) throws IOException
	{
		MinDop generator = new MinDop(new PairFst(Args[0]));
		generator.writeOut(Args[1]);
	}
}
