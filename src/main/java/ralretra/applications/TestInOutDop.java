/*
 * Builds an InOutFst from the first argument and writes it to the second and third.
 */
package ralretra.applications;

import ralretra.InOutFst;

import java.io.IOException;

public class TestInOutDop 
{
	public static void main(String[] args) throws IOException
	{
		InOutFst corp = new InOutFst(args[0]);
		corp.writeOut(args[1], args[2]);
	}
}
