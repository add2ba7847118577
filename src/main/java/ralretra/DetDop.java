/*
 * Reads a corpus file line by line and builds a bottom-up automaton with a state for every
 * contiguous span of each line. Each new word gets two fresh states linked from start_state, and
 * every span of two or more tokens gets a state reached from each (left, right) pair of sub-span
 * states under label -1. Words and pairs seen before reuse their states, so equal spans on
 * different lines share one state. Once every line is read, subtrees() and then normalize() run
 * over the filled tables.
 */
package ralretra;

import ralretra.util.tuple;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class DetDop extends BottomParser{
	// deterministic bottom-up automaton built from the subtrees of each corpus line

	Map<tuple<Integer>,Integer> rangestate;
	/**
	 * Maps a word's symbol to the state its span reaches; kept across lines so a word always
	 * yields the same state.
	 */
	Map<Integer,Integer> basemap;

	public DetDop(String corpus) throws IOException{
		FileReader instream= null;
		BufferedReader input = null;
		rangestate = new TreeMap<tuple<Integer>,Integer>();
		basemap = new TreeMap<Integer,Integer>();
		instream = new FileReader(corpus);
		input = new BufferedReader(instream);
		String field;
		int dist,mid,start; // dist is the length of the span being built
						// mid is the split point inside the span
		Integer[] current;
		Integer goal = null,Interm1,Interm2;
		tuple<Integer> tup;

		while ((field =  input.readLine()) != null){
			field = field.replaceAll("[ \t\n\f\r]*[\n\r]","");
			String[] line = field.split(" ");
			current = new Integer[line.length];
			// rangestate holds the state of each [start,end) span of this line only, so it must be
			// emptied before the line starts.
			rangestate.clear();
			goal = null;
			for (int count=0; count < line.length; count++){
				current[count]=ensureAlph(line[count]);
				// A first sighting builds start_state --word--> Interm1 --(-1)--> Interm2, with
				// both weights 1.0.
				if (basemap.get(current[count])==null){
					Interm1 = newState();
					Interm2 = newState();
					basemap.put(current[count],Interm2);
					rhtran = new TreeMap<Integer,Double>();
					rhtran.put(Interm1,1.0);
					labtran = new TreeMap<Integer,Map<Integer,Double>>();
					labtran.put(current[count],rhtran);
					// Adds to start_state's existing label map, so earlier words' transitions are
					// kept.
					if (transitions.get(new tuple<Integer>(new Integer[]{start_state}))==null)
						transitions.put(new tuple<Integer>(new Integer[]{start_state}),labtran);
					else transitions.get(new tuple<Integer>(new Integer[]{start_state})).putAll(labtran);
					
					tup = new tuple<Integer>(new Integer[]{Interm1});
					if (transitions.get(tup) == null){
						rhtran = new TreeMap<Integer,Double>();
						rhtran.put(Interm2,1.0);
						labtran = new TreeMap<Integer,Map<Integer,Double>>();
						labtran.put(-1,rhtran);
						transitions.put(tup,labtran);
					}
					else{
						if (transitions.get(tup).get(-1)==null){
							rhtran = new TreeMap<Integer,Double>();
							rhtran.put(Interm2, 1.0);
							transitions.get(tup).put(-1,rhtran);
						}
						else
							transitions.get(tup).get(-1).put(Interm2,1.0);
					}
				}
				rangestate.put(new tuple<Integer>(new Integer[]{count,count+1}),basemap.get(current[count]));
				if (goal == null) goal = basemap.get(current[count]);
			}
			// Shorter spans are done first, so both halves of every split already have a state.
			for (dist = 2; dist <= current.length; dist++){
				for (start = 0; start+dist <= current.length; start++){
					for (mid = 1; mid < dist; mid++){
						// The span's state is fixed on its first split (mid 1); for "a b c", span
						// [0,3] is chosen from ([0,1],[1,3]), and the split ([0,2],[2,3]) then
						// points to the same state.
						goal = rangestate.get(new tuple<Integer>(new Integer[]{start,start+dist}));
						if (goal==null){
							labtran = transitions.get(new tuple<Integer> (new Integer[]{
									rangestate.get(new tuple<Integer>(new Integer[]{start,start+mid})),
									rangestate.get(new tuple<Integer>(new Integer[]{start+mid,start+dist}))
									}));
							if (labtran!=null){
								rhtran = labtran.get(-1);
								if (rhtran != null){
									// Reusing the first -1 target keeps one state per pair, which
									// is what makes the automaton deterministic across lines.
									goal = rhtran.keySet().iterator().next();
								}
							}
							if (goal != null) rangestate.put(new tuple<Integer>(new Integer[]{start,start+dist}),goal);
							else {
								goal = newState();
								rangestate.put(new tuple<Integer>(new Integer[]{start,start+dist}),goal);
							}
						}
						labtran = transitions.get(new tuple<Integer> (new Integer[]{
								rangestate.get(new tuple<Integer>(new Integer[]{start,start+mid})),
								rangestate.get(new tuple<Integer>(new Integer[]{start+mid,start+dist}))
								}));
						if (labtran == null) {
							labtran = new TreeMap<Integer,Map<Integer,Double>>();
							transitions.put(new tuple<Integer> (new Integer[]{
									rangestate.get(new tuple<Integer>(new Integer[]{start,start+mid})),
									rangestate.get(new tuple<Integer>(new Integer[]{start+mid,start+dist}))
									}),labtran);
						}
						rhtran = labtran.get(-1);
						if (rhtran ==null){
							rhtran = new TreeMap<Integer,Double>();
							labtran.put(-1,rhtran);
						}
						// A pair already leading to goal keeps its weight of 1.0, so repeats are
						// not counted.
						if (rhtran.get(goal)==null) rhtran.put(goal,1.0);
					}
				}
			}
			// goal is the whole-span state: the word's state for a one-token line, else the state of
			// the last pass, which has start 0 and full length; finality counts lines ending there.
			if (finality.get(goal)!=null){
				finality.put(goal,finality.get(goal)+1.0);
			}
			else{
				finality.put(goal,1.0);
			}
		}
		input.close();
		subtrees();
		normalize();
	}
}
