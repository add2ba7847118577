/*
 * Opens the first argument for reading and the second for writing, passes both with the third to
 * fifth arguments to PartialMinShortuDOP.parseWithBitPar, then closes both files.
 */
package ralretra.applications;

import ralretra.partial.PartialMinShortuDOP;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ParseWithBitParserShort 
{
	public static void main(String... args) throws IOException, InterruptedException
	{
		BufferedReader buff1 = new BufferedReader(new FileReader(
				args[0]));
		BufferedWriter buff2 = new BufferedWriter(new FileWriter(
				args[1]));
		PartialMinShortuDOP.parseWithBitPar(buff1, args[2], args[3], args[4], buff2);
		buff1.close(); buff2.close();
	}	
}
