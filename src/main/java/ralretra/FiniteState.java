package ralretra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class FiniteState extends Automaton{
	// normalized automaton...
	// finite-state (weighted), with only two-level transition tree

	Map<Integer,Map<Integer,Map<Integer,Double>>> transitions;
	Map<Integer,Double> finality;

	public FiniteState(List<String> corpus){
		super(0);
		start_state = newState();
		transitions = new TreeMap<Integer,Map<Integer,Map<Integer,Double>>>();
		finality = new TreeMap<Integer,Double>();
		Iterator<String> it = corpus.iterator();
		while (it.hasNext()){
			String field = it.next();
			field = field.replaceAll("[ \t\n\f\r]*[\n\r]","");
			String[] line = field.split(" ");
			Integer curr = start_state;
			Integer lab;
			Integer aim;
			// Builds a prefix tree: an existing arc for the label is followed, so lines sharing a
			// prefix share its states; finality then counts lines ending at each state.
			for (String word:line){
				lab = ensureAlph(word);
				labtran = transitions.get(curr);
				if (labtran==null){
					labtran = new TreeMap<Integer,Map<Integer,Double>>();
					transitions.put(curr, labtran);
				}
				rhtran = labtran.get(lab);
				if (rhtran==null){
					rhtran=new TreeMap<Integer,Double>();
					labtran.put(lab,rhtran);
				}
				// The first target, the smallest key, is followed, so each state has at most one
				// target per label.
				if (rhtran.isEmpty()){
					aim=newState();
					rhtran.put(aim,1.0);
				}
				else aim= rhtran.keySet().iterator().next();
				curr = aim;
			}
			if (finality.get(curr)==null) finality.put(curr,1.0);
			else finality.put(curr,1.0+finality.get(curr));
		}
		// Turns the counts into weights: for each state, its finality plus its outgoing weights
		// then sum to 1.
		normalize();
	}			
	
	public FiniteState(String corpus) throws IOException{
		super(0);
		start_state = newState();
		transitions = new TreeMap<Integer,Map<Integer,Map<Integer,Double>>>();
		finality = new TreeMap<Integer,Double>();
		FileReader instream= null;
		BufferedReader input = null;
		instream = new FileReader(corpus);
		input = new BufferedReader(instream);
		String field;
		while ((field =  input.readLine()) != null){
			field = field.replaceAll("[ \t\n\f\r]*[\n\r]","");
			String[] line = field.split(" ");
			Integer curr = start_state;
			Integer lab;
			Integer aim;
			for (String word:line){
				lab = ensureAlph(word);
				labtran = transitions.get(curr);
				if (labtran==null){
					labtran = new TreeMap<Integer,Map<Integer,Double>>();
					transitions.put(curr, labtran);
				}
				rhtran = labtran.get(lab);
				if (rhtran==null){
					rhtran=new TreeMap<Integer,Double>();
					labtran.put(lab,rhtran);
				}
				if (rhtran.isEmpty()){
					aim=newState();
					rhtran.put(aim,1.0);
				}
				else aim= rhtran.keySet().iterator().next();
				curr = aim;
			}
			if (finality.get(curr)==null) finality.put(curr,1.0);
			else finality.put(curr,1.0+finality.get(curr));
		}
		input.close();
		normalize();
	}			

	public void writeOut(String outf) throws IOException{
		FileWriter outstream = new FileWriter(outf);
		BufferedWriter output = new BufferedWriter(outstream);
		output.write(start_state.toString(),0,start_state.toString().length());
		output.newLine();
		output.write("------",0,6);
		output.newLine();
		for (Integer key : finality.keySet()){
			if (finality.get(key)!=null){
				output.write(key.toString(),0,key.toString().length());
				output.write(";",0,1);
				output.write(finality.get(key).toString(),0,finality.get(key).toString().length());
				output.newLine();
			}
		}
		output.write("------",0,6);
		// Each transition line is written after a newline, so the file has no trailing newline.
		for (Integer lhs : transitions.keySet()){
			for (Integer label : transitions.get(lhs).keySet()){
				for (Integer rhs : transitions.get(lhs).get(label).keySet()){
					output.newLine();
					output.write(lhs.toString(),0,lhs.toString().length());
					output.write(",",0,1);
					output.write(reverseAlph(label),0,reverseAlph(label).length());
					output.write(" -> ",0,4);
					output.write(rhs.toString(),0,rhs.toString().length());
					output.write(",",0,1);
					output.write(transitions.get(lhs).get(label).get(rhs).toString(),0,
							transitions.get(lhs).get(label).get(rhs).toString().length());
						
				}
			}
		}
		output.close();
	}

	/**
	 * Each arc weight w becomes w*right(rhs)/right(lhs), and finality becomes finality/right(lhs).
	 * Example: lines "a b", "a c" and "a" give the state after a a right weight of 3, so finality,
	 * b and c each get 1/3. A right weight of 0 makes the division give NaN or infinity.
	 */
	public void normalize(){
		Map<Integer,Double> right = rightWeight(); // foreseen weight of a specific right-hand side (symbol or state)
		Set<Integer> labs = new TreeSet<Integer>();
		Set<Integer> rhss = new TreeSet<Integer>();
		Double genval;
		for (Integer lhs: states){
			genval = right.get(lhs); // the previously computed right weight of the state
			if (transitions.get(lhs)!=null){
				labtran=transitions.get(lhs);
				labs.clear();
				labs.addAll(labtran.keySet());
				for (Integer lab : labs){
					rhtran = labtran.get(lab);
					rhss.clear();
					rhss.addAll(rhtran.keySet());
					for (Integer rhs : rhss){
						rhtran.put(rhs, rhtran.get(rhs) * right.get(rhs) /genval);
					}
				}
			}
			if (finality.get(lhs)!=null){
				finality.put(lhs,finality.get(lhs)/genval);
			}
		}
	}

	protected Map<Integer,Set<Integer>> revDependencies(){
		// reverse dependencies: each state maps to the states
		// that have a transition into it
		Map<Integer,Set<Integer>> ret = new TreeMap<Integer,Set<Integer>>();
		for (Integer state : states)
			ret.put(state, new TreeSet<Integer>());
		for (Integer stat : transitions.keySet()){
			labtran = transitions.get(stat);
			for (Integer label : labtran.keySet()){
				rhtran = labtran.get(label);
				for (Integer rhs : rhtran.keySet()){
					// Every target state must be in states, or get returns null here and add
					// throws.
					ret.get(rhs).add(stat);
				}
			}
		}
		return ret;
	}

	protected Map<Integer,Set<Integer>> dependencies(){
		// dependencies for a right-to-left traversal
		// for the purposes of this function they are all states
		// for example, here a map [0 -> [1, 2]] implies
		// the state of 0 depends on states 1 and 2
		Map<Integer,Set<Integer>> ret = new TreeMap<Integer,Set<Integer>>();
		for (Integer lhs : states){
			Set<Integer> elems = new TreeSet<Integer>();
			// Every state gets an entry, an empty set when it has no transitions.
			ret.put(lhs, elems);
			labtran = transitions.get(lhs);
			if (labtran != null)
				for (Integer labs : labtran.keySet())
					elems.addAll(labtran.get(labs).keySet());
		}
		return ret;
	}

	public Map<Integer,Double> rightWeight(){
		Map<Integer,Double> ret = new TreeMap<Integer,Double>();
		Map<Integer,Set<Integer>> depd = dependencies();
		// will destroy the contents, so better work on a copy
		Set<Integer> cand = new TreeSet<Integer>(depd.keySet());
		// Each state must come out of select only after all of its targets, since ret.get(rhs) is
		// unboxed and a missing value throws. This needs a transition graph without cycles.
		Integer next = select(cand,depd);
		while (next!=null){
			if (finality.get(next) != null) ret.put(next,finality.get(next));
			else ret.put(next, 0.0);
			labtran = transitions.get(next);
			if (labtran != null){
				for (Integer label : labtran.keySet()){
					rhtran = labtran.get(label);
					for (Integer rhs : rhtran.keySet()){
						// right(s) = finality(s) + sum of weight * right(target).
						ret.put(next,ret.get(next)+rhtran.get(rhs)*ret.get(rhs));
					}
				}
			}
			next = select(cand,depd, next);
		}
		return ret;
	}

	public Map<Integer,Double> lookUp(Set<Integer> from, Iterable<Integer> by){
		// goes from the set of states from, by moving on symbols by,
		// each step multiplying on the transition probability only
		Map<Integer,Double> curr = new TreeMap<Integer,Double>();
		Map<Integer,Double> next = new TreeMap<Integer,Double>();
		for (Integer starter : from)
			curr.put(starter,1.0);
		for (Integer sym : by){
			for (Integer state : curr.keySet()){
				labtran = transitions.get(state);
				if (labtran !=null){
					Double val = curr.get(state);
					rhtran = labtran.get(sym);
					if (rhtran!= null)
						for (Integer rhs : rhtran.keySet())
							if (next.get(rhs)!=null)
								next.put(rhs,next.get(rhs)+val*rhtran.get(rhs));
							else
								next.put(rhs,val*rhtran.get(rhs));
				}
			}
			// Only the states reached on this symbol are kept.
			curr.clear();
			curr.putAll(next);
			next.clear();
		}
		return curr;
	}
	
	protected Set<String> bet(Integer from, Integer to){
		// finds which labels (terminals) belong between two states from and to
		Set<String> ret = new TreeSet<String>();
		labtran = transitions.get(from);
		if (labtran==null) return ret;
		for (Integer lab : labtran.keySet()){
			rhtran = labtran.get(lab);
			if (rhtran != null)
				if (rhtran.get(to)!=null) ret.add(reverseAlph(lab));
		}
		return ret;
	}

	public Double get (Integer from, Integer sign, Integer to){
		// accesses the deep layer of the transition function
		// returns null where no such transition exists
		labtran = transitions.get(from);
		if (labtran == null) return null;
		rhtran = labtran.get(sign);
		if (rhtran==null) return null;
		return rhtran.get(to);
	}

	public Double get (Integer from, String by, Integer to){
		Integer sign = ensureAlph(by);
		return get(from,sign,to);
	}

	private SortedMap<Integer,Set<Integer>> finalitySplit(){
		// each state belongs to a class by its finality
		// all states that do not have a value belong together
		SortedMap<Integer,Set<Integer>> ret = new TreeMap<Integer,Set<Integer>>();
		Map<Double,Integer> rev_finals = new TreeMap<Double,Integer>();
		Double val;
		int last_class = 0;
		for (Integer state : states){
			val = finality.get(state);
			// A missing finality counts as 0.0, so non-final states share a class with states
			// whose finality is exactly 0.0.
			if (val==null) val=0.0;
			if (rev_finals.get(val)!=null)
				ret.get(rev_finals.get(val)).add(state);
			else{
				Set<Integer> interclass = new TreeSet<Integer>();
				interclass.add(state);
				// Class numbers start at 1 and rise by one, so lastKey equals the number of
				// classes. An empty states set leaves the map empty, and lastKey would throw.
				ret.put(++last_class,interclass);
				rev_finals.put(val,last_class);
			}
		}
		return ret;
	}

	private Set<Integer> fullAlph(){
		// returns a set of all of the signs in the alphabet...
		Set<Integer> ret = new TreeSet<Integer>();
		for (Integer key : transitions.keySet()) ret.addAll(transitions.get(key).keySet());
		return ret;
	}

	/**
	 * Splits each class by the weight its members have on sign into some state of inp, where no
	 * such arc counts as 0.0. Doubles are compared exactly. Only classes falling into two or more
	 * parts are returned, with parts in rising weight.
	 */
	private Map<Integer,List<Set<Integer>>> splitCand(Map<Integer,Set<Integer>> classes,
			Set<Integer> inp, Integer sign){
		Map<Integer,List<Set<Integer>>> ret = new TreeMap<Integer,List<Set<Integer>>>();
		// here classes are automatically sorted by their values
		// inp is a TreeSet as well, plus we can do it at the same time
		// so we won't need to iterate through too many values...
		Map<Double,Set<Integer>> parted = new TreeMap<Double,Set<Integer>>();
		Double val;
		Set<Integer> goals=new TreeSet<Integer>();
		for (Integer klass : classes.keySet()){
			Set<Integer> elems = classes.get(klass);
			parted.clear();
			for (Integer elem : elems){
				labtran = transitions.get(elem);
				if (labtran == null) val = 0.0;
				else{
					rhtran = labtran.get(sign);
					if (rhtran==null) val = 0.0;
					else{
						// potentially dangerous since can have as many goals...
						// but is the only way of determining weight at the moment...
						goals.clear();
						goals.addAll(rhtran.keySet());
						goals.retainAll(inp);
						if (goals.isEmpty()) val = 0.0;
						else val =  rhtran.get(goals.iterator().next());
					}
				}
				if (parted.get(val)==null){
					parted.put(val,new TreeSet<Integer>());
					parted.get(val).add(elem);
				}
				else parted.get(val).add(elem);
			}
			if (parted.size()>1)
				ret.put(klass,new ArrayList<Set<Integer>>(parted.values()));
		}
		return ret;
	}

	public void minimize(){
		// partition refinement, starting from the classes given by finality
		normalize();
		SortedMap<Integer,Set<Integer>> classes = finalitySplit();
		// New class numbers are taken above this, so they never clash with existing ones.
		int last_class = classes.lastKey();
		// Maps a class to the signs it still has to be used as a splitter with.
		Map<Integer,Set<Integer>> to_split = new TreeMap<Integer,Set<Integer>>();
		List<Integer> refinements = new ArrayList<Integer>();
		Integer curr,sign;
		Set<Integer> signs = fullAlph();
		for (Integer klass : classes.keySet()){
			to_split.put(klass,new TreeSet<Integer>(signs));
		}
		while (!to_split.isEmpty()){
			// first, select a part of the stack to work over
			curr = to_split.keySet().iterator().next();
			sign = to_split.get(curr).iterator().next();
			// The pair is removed before splitting, so each (class, sign) pair is used once unless
			// a split puts it back.
			to_split.get(curr).remove(sign);
			if (to_split.get(curr).isEmpty()) to_split.remove(curr);
			// then find all splits down the line...
			Map<Integer,List<Set<Integer>>> splitting = splitCand(classes, classes.get(curr), sign);
			for (Integer klass: splitting.keySet()){
				// first, create the new classes
				refinements.clear();
				int biggest = 0;
				Integer num;
				Integer out = 0;
				for (Set<Integer> nclass: splitting.get(klass)){
					refinements.add(num=++last_class);
					classes.put(num,nclass);
					if (nclass.size()>biggest){
						// thus the biggest ends up having no one
						biggest = nclass.size();
						// ref != out below compares identity. It works because refinements and out
						// hold the same boxed object taken from num; comparing freshly boxed
						// values would not.
						out = num;
					}
				}
				// then dispose of it
				classes.remove(klass);
				Set<Integer> alphcarrier = to_split.get(klass);
				if (alphcarrier == null) alphcarrier = new TreeSet<Integer>();
				Set<Integer> signcarrier = new TreeSet<Integer>(signs);
				// interclass signs are those that did NOT have the klass on them
				signcarrier.removeAll(alphcarrier);
				for (Integer ref: refinements){
					// everyone in to_split should be put on the list
					to_split.put(ref,new TreeSet<Integer>(alphcarrier));
					// the only exception when we do not put anything on is  when
					// it is the biggest set from those being recomputed
					if (ref!=out) to_split.get(ref).addAll(signcarrier);
					// all such superfluous sets die off
					if (to_split.get(ref).isEmpty())
						to_split.remove(ref);
				}
				// Split classes leave both maps, so to_split only holds numbers still present in
				// classes.
				to_split.remove(klass);
			}
		}
		merge(classes);
	}

	protected void merge(Map<Integer, Set<Integer>> groupings) {
		// all elements of the classes given are merged together...
		Set<Integer> keys=new TreeSet<Integer>();
		Set<Integer> labs=new TreeSet<Integer>();
		Integer rep;
		Double val;
		Set<Integer> curr;
		for (Integer klass : groupings.keySet()){
			curr = groupings.get(klass);
			// The smallest member stays and the rest are removed. This empties the given sets down
			// to their kept members, and an empty class would throw here.
			rep = curr.iterator().next();
			curr.remove(rep);
			for (Integer other: curr){
				// rep stays in the automaton, the other members are removed
				states.remove(other);
				finality.remove(other);
				// Outgoing arcs of removed members are dropped, since members of a class have
				// matching futures. Incoming weights are summed onto rep.
				transitions.remove(other);
				// redirect transitions into the removed state to rep
				keys.clear();
				keys.addAll(transitions.keySet());
				for (Integer key: keys){
					labtran=transitions.get(key);
					labs.clear();
					labs.addAll(labtran.keySet());
					for (Integer lab: labs){
						rhtran = labtran.get(lab);
						val = rhtran.get(other);
						rhtran.remove(other);
						if (val!=null){
							if(rhtran.get(rep)==null)
								rhtran.put(rep,val);
							else
								rhtran.put(rep,rhtran.get(rep)+val);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps each state to every state reachable from it. The same order rule as in rightWeight
	 * holds, since ret.get(rhs) must already exist.
	 */
	protected Map<Integer,Set<Integer>> allFollowers(){
		Map<Integer,Set<Integer>> ret = new TreeMap<Integer,Set<Integer>>();
		Map<Integer,Set<Integer>> depd = dependencies();
		Set<Integer> cands = new TreeSet<Integer>(depd.keySet());
		Integer next = select(cands,depd);
		while (next!=null){
			Set<Integer> constr = new TreeSet<Integer>();
			ret.put(next,constr);
			labtran=transitions.get(next);
			if (labtran!=null)
				for (Integer lab: labtran.keySet()){
					rhtran=labtran.get(lab);
					if (rhtran!=null)
						for (Integer rhs: rhtran.keySet()){
							constr.add(rhs);
							constr.addAll(ret.get(rhs));
						}
				}
			next = select(cands,depd,next);
		}
		return ret;
	}

	/**
	 * Leaves, per state, the reachable states that are not direct targets.
	 */
	protected Map<Integer,Set<Integer>> followers(){
		Map<Integer, Set<Integer>> ret = allFollowers();
		for (Integer elem : transitions.keySet()){
			if (ret.get(elem)!=null){
				labtran=transitions.get(elem);
				for (Integer sign: labtran.keySet()){
					rhtran=labtran.get(sign);
					ret.get(elem).removeAll(rhtran.keySet());
				}
			}
		}
		return ret;
	}

	protected Map<Integer,Set<Integer>> nexts(){
		// for a given state, defines states which need to be updated
		return dependencies();
	}
	
	/**
	 * Sums over all paths of the product of arc weights times the finality at the end. With no
	 * words the result is the start state's finality. In the example under normalize, "a b" weighs
	 * 1 * 1/3 * 1 = 1/3.
	 */
	public double wordWeight(Iterable<String> words){
		// computes the weight of a given word, using the automaton
		ArrayList<Integer> input= new ArrayList<Integer>();
		for (String elem : words)
			input.add(ensureAlph(elem));
		Map <Integer,Double> now = new TreeMap<Integer,Double>();
		now.put(start_state,1.0);
		Iterator<Integer> curr = input.iterator();
		while (curr.hasNext()){
			now = moveAll(now,curr.next());
		}
		double val = 0.0;
		for (Integer key : now.keySet()){
			if (finality.get(key)!=null) val += finality.get(key)*now.get(key);
		}
		return val;
	}
	
	/**
	 * Weights of paths reaching the same target are added; states without an arc on curr drop out.
	 */
	private Map<Integer,Double> moveAll(Map<Integer, Double> inmap, Integer curr) {
		Map<Integer,Double> ret = new TreeMap<Integer,Double>();
		for (Integer key : inmap.keySet()){
			labtran=transitions.get(key);
			if (labtran != null){
				rhtran=labtran.get(curr);
				if (rhtran != null){
					for (Integer rhs :rhtran.keySet()){
						if (ret.get(rhs)==null)
							ret.put(rhs,inmap.get(key)*rhtran.get(rhs));
						else
							ret.put(rhs,ret.get(rhs)+inmap.get(key)*rhtran.get(rhs));
					}
				}
			}
		}
		return ret;
	}
}
