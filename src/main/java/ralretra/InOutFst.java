/*
 * Computes two pairwise tables over the states of a minimized weighted automaton built from a
 * corpus, plus one total. out[a][b] combines path weights from the start into a with path weights
 * from b to a final state. in and the per-pair inside weights in calcNorm combine path weights
 * from a to b. In both, each length is weighted by a factor from a table filled by catalanAdd. The
 * constructor must run minimize, then combLeftRight, then calcIn, then calcNorm, because calcNorm
 * reads both in and out; writeOut dumps norm, in and out as text and hands the second file to the
 * parent's writer.
 */
package ralretra;

import ralretra.util.tuple;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class InOutFst extends FiniteState {
	Map<Integer,Map<Integer,Double> > in;
	Map<Integer,Map<Integer,Double> > out;
	/**
	 * Starts at 0.0 and is only added to in calcNorm, one term per state pair that choose yields.
	 */
	double norm;
	
	public InOutFst(String corpus) throws IOException {
		super(corpus);
		minimize();
		combLeftRight(leftProbLength(),rightProbLength());
		calcIn();
		calcNorm();
	}

	private void calcNorm() {
		Map<tuple<Integer>,Set<tuple<Integer> > > depd = pairDependencies();
		Set<tuple<Integer> > cands = new TreeSet<tuple<Integer> >(depd.keySet());
		Map<Integer,Set<Integer> > imed = dependencies();
		Map<Integer,Map<Integer,Double> > inweigh = new TreeMap<Integer,Map<Integer,Double> >();
		Map<Integer,Set<Integer> > follow = allFollowers();
		tuple<Integer> next = choose(cands,depd);
		double val1,val2,val3,val4,val5;
		// Pairs come from choose in an order driven by pairDependencies; the lookups of
		// inweigh[a][mid] and inweigh[mid][b] below need those subpairs handled before (a,b).
		while(next != null) {
			if(inweigh.get(next.get(0)) == null)
				inweigh.put(next.get(0), new TreeMap<Integer,Double>());
			inweigh.get(next.get(0)).put(next.get(1),0.0);
			// For a direct successor the start value is the total weight of the transitions from
			// the left state to the right state, over all labels.
			if(imed.get(next.get(0)).contains(next.get(1))) {
				val1 = 0;
				labtran = transitions.get(next.get(0));
				for (Integer lab : labtran.keySet()) {
					rhtran = labtran.get(lab);
					if(rhtran.get(next.get(1)) != null)
						val1 += rhtran.get(next.get(1));
				}
				inweigh.get(next.get(0)).put(next.get(1),val1);
			}
			for (Integer mid : follow.get(next.get(0))) {
				// only split points from which the right state is reachable
				if(follow.get(mid).contains(next.get(1))) { 
					val1 = inweigh.get(next.get(0)).get(mid);
					val2 = inweigh.get(mid).get(next.get(1));
					val3 = inweigh.get(next.get(0)).get(next.get(1));
					val4 = in.get(next.get(0)).get(mid);
					val5 = in.get(mid).get(next.get(1));
					// This is (val1+val4)*(val2+val5): for each side of the split, that pair's
					// inweigh plus its in value. With inweigh 0.2 and in 0.3 on the left, and
					// inweigh 0.1 and in 0.4 on the right, the split adds 0.5*0.5 = 0.25.
					val3 += val1*val2+val4*val2+val1*val5+val4*val5;
					inweigh.get(next.get(0)).put(next.get(1),val3);
				}
			}
			// Each pair counts once, with its complete inweigh.
			norm += inweigh.get(next.get(0)).get(next.get(1))*out.get(next.get(0)).get(next.get(1));
			next = choose(cands,depd,next);
		}
	}

	/**
	 * Maps every pair (a,b) with b among allFollowers(a) to a set of pairs. For each m that
	 * follows a, and each b that follows m, (a,b) gains (a,m) and (m,b), so a pair can be ordered
	 * after its splits.
	 */
	protected Map<tuple<Integer>,Set<tuple<Integer> > > pairDependencies() {
		Map<tuple<Integer>,Set<tuple<Integer> > > ret = new TreeMap<tuple<Integer>,Set<tuple<Integer> > >();
		Map<Integer,Set<Integer> > depd = allFollowers();
		Map<tuple<Integer>,tuple<Integer> > cop = new TreeMap<tuple<Integer>,tuple<Integer> >();
		Integer mid,end;
		tuple<Integer> tup, tup1, tup2;
		for(Integer state1 : states) {
			for(Integer state2 : depd.get(state1)){
				tup = new tuple<Integer>(new Integer[]{state1,state2});
				ret.put(tup,new TreeSet<tuple<Integer> >());
				cop.put(tup,tup);//cop necessary because uses in algorithm need to refer to set reference supplied in key
			}
		}
		for(Integer start : depd.keySet()){
			for(Iterator<Integer> firsts = depd.get(start).iterator(); firsts.hasNext(); ) {
				mid = firsts.next();
				tup1 = new tuple<Integer>(new Integer[]{start,mid});
				for(Iterator<Integer> seconds = depd.get(mid).iterator(); seconds.hasNext(); ) {
					end = seconds.next();
					tup = new tuple<Integer>(new Integer[]{start,end});
					tup2 = new tuple<Integer>(new Integer[]{mid,end});
					ret.get(tup).add(cop.get(tup1));
					ret.get(tup).add(cop.get(tup2));
				}
			}
		}
		return ret;
	}
	
	/**
	 * The first file holds norm, a "------" line, one "<a,b> --->value" line per in entry, a
	 * second "------" line, and then the out entries in the same form, all keys in ascending
	 * TreeMap order.
	 */
	public void writeOut(String dest1, String dest2) throws IOException {
		FileWriter outstream = new FileWriter (dest1);
        BufferedWriter output = new BufferedWriter(outstream);
        Double no = norm;
        output.write(no.toString(), 0, no.toString().length());
        output.newLine();
        output.write("------", 0, 6);
        output.newLine();
        for (Integer keyone : in.keySet()) {
        	for (Integer keytwo : in.get(keyone).keySet()) {
        		output.write("<",0,1);
        		output.write(keyone.toString(),0,keyone.toString().length());
        		output.write(",",0,1);
        		output.write(keytwo.toString(),0,keytwo.toString().length());
        		output.write("> ",0,2);
        		output.write("--->",0,4);
        		output.write(in.get(keyone).get(keytwo).toString(),0,in.get(keyone).get(keytwo).toString().length());
        		output.newLine();
        	}
        }
        output.write("------", 0, 6);
        output.newLine();
        for (Integer keyone : out.keySet()) {
        	for (Integer keytwo : out.get(keyone).keySet()) {
        		output.write("<",0,1);
        		output.write(keyone.toString(),0,keyone.toString().length());
        		output.write(",",0,1);
        		output.write(keytwo.toString(),0,keytwo.toString().length());
        		output.write("> ",0,2);
        		output.write("--->",0,4);
        		output.write(out.get(keyone).get(keytwo).toString(),0,out.get(keyone).get(keytwo).toString().length());
        		output.newLine();
        	}
        }
        output.close();
        super.writeOut(dest2);
	}

	/**
	 * Returns, for each state, a map from path length to the summed weight of paths of that length
	 * from start_state, seeded with length 0 and weight 1.0 at start_state. Each selected state is
	 * extended from its predecessors in refdepd, a revDependencies map kept apart from the one
	 * passed to select.
	 */
	private Map<Integer,Map<Integer,Double> > leftProbLength() {
		Map<Integer,Map<Integer,Double> > ret = new TreeMap<Integer,Map<Integer,Double> >();
		Map<Integer,Set<Integer> > depd = revDependencies();
		Set<Integer> cands = new TreeSet<Integer>(depd.keySet());
		Integer next = select(cands,depd);
		Map<Integer,Set<Integer> > refdepd = revDependencies();
		ret.put(start_state,new TreeMap<Integer,Double>());
		ret.get(start_state).put(0,1.0);
		while (next != null) {
			leftProbExt(ret,next, refdepd);
			next = select(cands,depd,next);
		}
		return ret;
	}

	/**
	 * Adds each incoming transition's weight k, times the predecessor's entry at length len, to
	 * elem's entry at len+1, summed over labels and predecessors. If start_state reaches elem by
	 * two labels of weights 0.2 and 0.3, elem gets weight 0.5 at length 1. Predecessors with no
	 * entry yet add nothing, and start_state keeps its length-0 entry instead of being reset.
	 */
	private void leftProbExt(Map<Integer, Map<Integer, Double>> done,
			Integer elem, Map<Integer, Set<Integer>> depd) {
		double val;
		Set<Integer> lens = new TreeSet<Integer>();
		if (!elem.equals(start_state))
			done.put(elem,new TreeMap<Integer,Double>());
		for(Integer left : depd.get(elem)) {
			labtran = transitions.get(left);
			for (Integer lab : labtran.keySet()) {
				rhtran = labtran.get(lab);
				Double k = rhtran.get(elem);
				if(k != null) {
					val = k;
					if(done.get(left) != null) {
						// The lengths are copied because left can be elem itself, whose map is
						// written inside this loop.
						lens.clear();
						lens.addAll(done.get(left).keySet());
						for(Integer len : lens) {
							Integer laen = len+1;
							if(done.get(elem).get(laen)==null) 
								done.get(elem).put(laen,val*done.get(left).get(len));
							else
								done.get(elem).put(laen,done.get(elem).get(laen)+val*done.get(left).get(len)); 
						}
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors leftProbLength toward the end of paths. Each final state starts with its final
	 * weight at length 0, and each selected state gets, per length, the summed weight of reaching
	 * a final state in that many steps.
	 */
	private Map<Integer,Map<Integer,Double> > rightProbLength() {
		Map<Integer,Map<Integer,Double> > ret = new TreeMap<Integer,Map<Integer,Double> >();
		Map<Integer,Set<Integer> > depd = dependencies();
		Set<Integer> cands = new TreeSet<Integer>(depd.keySet());
		Integer next = select(cands,depd);
		for (Integer key : finality.keySet()) {
			ret.put(key, new TreeMap<Integer,Double>());
			ret.get(key).put(0, finality.get(key));
		}
		while (next != null) {
			rightProbExtend(ret,next);
			next = select(cands,depd,next);
		}
		return ret;
	}

	/**
	 * A transition of weight val to goal shifts goal's length entries up by one and multiplies
	 * them by val. done.get(goal) must already exist, and a state without outgoing transitions
	 * keeps an empty map.
	 */
	private void rightProbExtend(Map<Integer,Map<Integer,Double> > done, Integer elem) {
		Set<Integer> lens;
		double val;
		if(done.get(elem) == null)
			done.put(elem,new TreeMap<Integer,Double>());
		labtran = transitions.get(elem);
		if (labtran == null)
			return;
		lens = new TreeSet<Integer>();
		for(Integer lab : labtran.keySet()) {
			rhtran = labtran.get(lab);
			for(Integer goal : rhtran.keySet()) {
				val = rhtran.get(goal);
				lens.clear();
				lens.addAll(done.get(goal).keySet());
				for(Integer len : lens) {
					Integer laen = len+1;
					if(done.get(elem).get(laen)==null) 
						done.get(elem).put(laen,val*done.get(goal).get(len));
					else
						done.get(elem).put(laen,val*done.get(goal).get(len)+done.get(elem).get(laen)); 
				}
			}
		}
	}
	
	/**
	 * Collapses each length table from inProbLength into one value per pair. A one-step weight 0.4
	 * and a two-step weight 0.1 give cats[1]*0.4 + cats[2]*0.1, with cats[1] = 1.0.
	 */
	private void calcIn() {
		in = new TreeMap<Integer,Map<Integer,Double> >();
		Map<Integer,Map<Integer,Map<Integer,Double> > > innards = inProbLength();
		// cats caches the length factors by index, seeded with 1 mapped to 1.0; a missing index is
		// filled by catalanAdd, starting from the largest cached index.
		SortedMap<Integer,Double> cats = new TreeMap<Integer,Double>();
		cats.put(1,1.0);
		for(Integer left : innards.keySet()) {
			in.put(left,new TreeMap<Integer,Double>());
			for (Integer right : innards.get(left).keySet()) {
				in.get(left).put(right,0.0);
				for( Integer len : innards.get(left).get(right).keySet()) {
					if(cats.get(len) == null)
						catalanAdd(cats,cats.lastKey(),len);
					in.get(left).put(right,in.get(left).get(right)+cats.get(len)*innards.get(left).get(right).get(len));
				}
			}
		}
	}

	/**
	 * Builds done[a][b][len] for each state a, in the order select yields over dependencies(), one
	 * state at a time through pairProbExtend.
	 */
	private Map<Integer,Map<Integer,Map<Integer,Double> > > inProbLength() {
		Map<Integer,Map<Integer,Map<Integer,Double> > > ret = new TreeMap<Integer,Map<Integer,Map<Integer,Double> > >();
		Map<Integer,Set<Integer> > depd = dependencies();
		Set<Integer> cands = new TreeSet<Integer>(depd.keySet());
		Integer next = select(cands,depd);
		while (next != null) {
			pairProbExtend(ret,next);
			next = select(cands,depd,next);
		}
		return ret;
	}

	/**
	 * done[elem][right][len] sums the weights of len-step paths. A direct target sums the weights
	 * of all its labels at length 1. A target with no entry yet is not extended.
	 */
	private void pairProbExtend(Map<Integer, Map<Integer, Map<Integer, Double>>> done, Integer elem) {
		Set<Integer> donerights, rightlengths;
		double val;
		// Resets elem's table, so its entries come only from its own transitions and from targets
		// already processed.
		done.put(elem,new TreeMap<Integer,Map<Integer,Double> >());
		labtran = transitions.get(elem);
		if (labtran == null)
			return;
		donerights = new TreeSet<Integer>();
		rightlengths = new TreeSet<Integer>();
		for(Integer lab : labtran.keySet()) {
			rhtran = labtran.get(lab);
			for(Integer rhs : rhtran.keySet()) {
				val = rhtran.get(rhs);
				if(done.get(elem).get(rhs) == null)
					done.get(elem).put(rhs,new TreeMap<Integer,Double>());
				done.get(elem).get(rhs).merge(1,val,Double::sum);
				// A target with no table yet contributes only the length-1 entry above, not longer
				// paths through it.
				if(done.get(rhs) != null) {
					donerights.clear();
					donerights.addAll(done.get(rhs).keySet());
					for(Integer right : donerights){
						if(done.get(elem).get(right) == null)
							done.get(elem).put(right,new TreeMap<Integer,Double>()); 
						rightlengths.clear();
						rightlengths.addAll(done.get(rhs).get(right).keySet());
						for (Integer len : rightlengths) {
							Integer laen = len+1;
							if(done.get(elem).get(right).get(laen)==null) 
								done.get(elem).get(right).put(laen,val*done.get(rhs).get(right).get(len));
							else
								done.get(elem).get(right).put(laen,val*done.get(rhs).get(right).get(len)+
										done.get(elem).get(right).get(laen));
						}
					}
				}
			}
		}
	}
	
	/**
	 * For each state lel with a left table and each follower rel with a right table, out[lel][rel]
	 * sums, over every left length llen and right length rlen, the factor at index llen+rlen+1
	 * times both weights. For example, llen 0 with weight 1.0 and rlen 1 with weight 0.5 add
	 * cats[2]*0.5. Followers without a right table get no entry.
	 */
	private void combLeftRight(Map<Integer,Map<Integer,Double> > left,Map<Integer,Map<Integer,Double> > right) {
		double val1, val2;
		out = new TreeMap<Integer,Map<Integer,Double> >();
		SortedMap<Integer,Double> cats = new TreeMap<Integer,Double>();
		cats.put(1, 1.0);
		Map<Integer,Set<Integer> > foll = allFollowers();
		for(Integer lel : left.keySet()) {
			out.put(lel, new TreeMap<Integer,Double>());
			for(Integer rel : foll.get(lel)) {
				if(right.get(rel) == null)
					continue;
				out.get(lel).put(rel,0.0);
				for(Integer llen : left.get(lel).keySet()) {
					val1 = left.get(lel).get(llen);
					for(Integer rlen : right.get(rel).keySet()) {
						val2 = right.get(rel).get(rlen);
						if(cats.get(llen + rlen + 1) == null)
							catalanAdd(cats, cats.lastKey(), llen + rlen + 1);
						out.get(lel).put(rel,out.get(lel).get(rel)+cats.get(llen+rlen+1)*val1*val2);
					}
				}
			}
		}
	}
}
