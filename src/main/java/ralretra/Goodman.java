/*
 * Builds a weighted binary-branching parser from a text file with one space-separated sentence per
 * line. Every span of every sentence gets its own state, and every way of splitting a span in two
 * becomes a rule. ensureMap assigns each (sentence, from, to) triple one state and records it both
 * ways in mapto and mapfrom. After all lines are read, the weights() results reset span finalities
 * and produce copies of each binary rule with one or both children replaced by a shared extra
 * state; normalize() runs last.
 */
package ralretra;

import ralretra.util.tuple;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Goodman extends BottomParser {
	/**
	 * Keys are (sentence, from, to) triples. A word's own state uses from == to, and a span of one
	 * or more words uses to > from.
	 */
	Map<tuple<Integer>,Integer> mapto;
	Map<Integer,tuple<Integer>> mapfrom;

	public Goodman(String filename) throws IOException {
		mapto = new TreeMap<tuple<Integer>,Integer>();
		mapfrom = new TreeMap<Integer,tuple<Integer>>();
		FileReader instream = null;
		BufferedReader input = null;
		instream = new FileReader (filename);
        input = new BufferedReader(instream);
        String field;
        // The sentence index keeps equal spans from different lines on separate states.
        Integer current_sent = 0;
        while (((field = input.readLine()) != null)) {
        	field = field.replaceAll("[ \t\n\f\r]*[\n\r]", "");
        	Integer to, from, mid;
        	String[] line = field.split(" ");
        	// For "a b c" the loops visit spans by increasing end: (0,1), (0,2), (1,2), (0,3),
        	// (1,3), (2,3); span (0,3) gets rules from ((0,1),(1,3)) and ((0,2),(2,3)).
        	for (to = 1; to <= line.length; to++) {
        		for (from = 0; from < to; from++)  {
        			Integer goal = ensureMap(current_sent,from,to);
        			for (mid = from+1; mid < to; mid++) {
        				Integer first = ensureMap(current_sent,from,mid);
        				Integer second = ensureMap(current_sent,mid,to);
        				addTransition(new tuple<Integer>(new Integer[]{first,second}),goal,-1,1.0);
        			}
        			// A one-word span gets a word state (from,from), reached from start_state on
        			// the word's alphabet symbol, and an unlabelled unary step up to the span
        			// state.
        			if (to - from == 1) {
        				Integer third = ensureMap(current_sent,from,from);
        				addTransition(new tuple<Integer>(new Integer[]{start_state}),third,ensureAlph(line[from]),1.0);
        				addTransition(new tuple<Integer>(new Integer[]{third}),goal,-1,1.0);
        			}
        		}
        	}
        	Integer goal = ensureMap(current_sent,0,line.length);
        	addFinality(goal,1.0);
        	current_sent++;
        }
        ArrayList<Map<Integer,Double> > weig = weights();
        // The extra state is reached from start_state by one unlabelled step of weight 1.0 and
        // stands in for the replaced children in the copied rules below.
        Integer extra = newState();
        tuple<Integer> alt = new tuple<Integer>(new Integer[]{start_state});
        addTransition(alt,extra,-1,1.0);
        for (Integer state : states) {
        	tuple<Integer> pair = mapfrom.get(state);
        	if(pair != null) {
        		// at(1) and at(2) are from and to, so word states and states not in mapfrom, such
        		// as start_state and extra, are skipped; every span state, each whole-sentence
        		// goal included, gets its finality replaced by its entry in the second weights()
        		// map.
        		if(pair.at(2)-pair.at(1) > 0)
        			setFinality(state,weig.get(1).get(state));
        	}
        }
        // The key set is copied because the loop puts new keys into transitions, which would break
        // iteration over the live TreeMap key set.
        Set<tuple<Integer> > elems = new TreeSet<tuple<Integer>>(transitions.keySet());
        tuple<Integer> alt2 = new tuple<Integer>(new Integer[]{extra,extra});
        transitions.put(alt2,new TreeMap<Integer,Map<Integer,Double> >());
        Set<Integer> labs = new TreeSet<Integer>();
        Set<Integer> rhss = new TreeSet<Integer>();
        Double fir,sec,both;
        tuple<Integer> alt1;
        for (tuple<Integer> elem : elems) {
        	// Only binary rules are copied. alt replaces the left child with extra and is scaled
        	// by the left child's entry in the first weights() map, alt1 replaces the right child
        	// and is scaled by the right child's entry, and alt2 replaces both and is scaled by
        	// the product; a rule of weight 1.0 with child entries 2.0 and 3.0 gives 2.0, 3.0 and
        	// 6.0.
        	if(elem.size() > 1) {
	        	alt = new tuple<Integer>(new Integer[]{extra,elem.at(1)});
	        	alt1 = new tuple<Integer>(new Integer[]{elem.at(0),extra});
	        	if(transitions.get(alt) == null) 
	        		transitions.put(alt,new TreeMap<Integer,Map<Integer,Double> >());
	        	if(transitions.get(alt1) == null) 
	        		transitions.put(alt1,new TreeMap<Integer,Map<Integer,Double> >());
	        	fir = weig.get(0).get(elem.at(0));
        		sec = weig.get(0).get(elem.at(1));
        		both = sec*fir;
	        	labtran = transitions.get(elem);
	        	labs.clear();
	        	labs.addAll(labtran.keySet());
	        	for (Integer lab : labs) {
	        		if(transitions.get(alt).get(lab) == null)
	        			transitions.get(alt).put(lab, new TreeMap<Integer,Double>());
	        		if(transitions.get(alt1).get(lab) == null)
	        			transitions.get(alt1).put(lab, new TreeMap<Integer,Double>());
	        		if(transitions.get(alt2).get(lab) == null)
	        			transitions.get(alt2).put(lab, new TreeMap<Integer,Double>());
	        		rhtran = labtran.get(lab);
	        		rhss.clear();
	        		rhss.addAll(rhtran.keySet());
	        		for(Integer rhs : rhss) {
	        			// Copies of different rules meet only on (extra,extra), where their weights
	        			// for the same label and target add up.
	        			transitions.get(alt).get(lab).put(rhs,rhtran.get(rhs)*fir);
	        			transitions.get(alt1).get(lab).put(rhs,rhtran.get(rhs)*sec);
	        			transitions.get(alt2).get(lab).merge(rhs,rhtran.get(rhs)*both,Double::sum);
	        		}
	        	}
        	}
        }
        input.close();
        normalize();
	}

	/**
	 * Returns the state for the triple, creating it with newState() and registering it in both
	 * maps on first request, so every loop that names the same span shares one state.
	 */
	private Integer ensureMap(Integer sent, Integer from, Integer to) {
		tuple<Integer> curr = new tuple<Integer>(new Integer[]{sent,from,to});
		if (mapto.get(curr) == null) {
			Integer state = newState();
			mapto.put(curr,state);
			mapfrom.put(state,curr);
			return state;
		}
		else return mapto.get(curr);
	}
	

	
	
}
