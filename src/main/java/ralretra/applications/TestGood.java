/*
 * Builds a Goodman model from the first argument and writes it out to the second.
 */
package ralretra.applications;

import ralretra.Goodman;

import java.io.IOException;

public class TestGood 
{
	public static void main(String... Args) throws IOException
	{
		Goodman generator = new Goodman(Args[0]);
		generator.writeOut(Args[1]);
	}
}
