/*
 * Adds three integer maps and a BottomUp field to BottomParser, without methods.
 */
package ralretra;

import ralretra.util.tuple;

import java.util.Map;

public class RootTsg extends BottomParser 
{
	Map<Integer, Integer> basemap;
	Map<tuple<Integer>, Integer> rangestate;
	Map<Integer, Integer> includesta;
	BottomUp rest;
	
	
}
