/*
 * Builds a DetDop from the first argument and writes it out to the second.
 */
package ralretra.applications;

import ralretra.DetDop;

import java.io.IOException;

public class TestDetDop 
{
	public static void main(String... Args) throws IOException
	{
		DetDop generator = new DetDop(Args[0]);
		generator.writeOut(Args[1]);
	}
}
