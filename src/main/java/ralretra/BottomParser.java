package ralretra;

import ralretra.util.CompMapUtil;
import ralretra.util.tuple;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class BottomParser extends BottomUp {
	public BottomParser(Integer starting) {
		super(starting);
	}
	public BottomParser(){}
	/**
	 * binarize must run first, because inside scores only combine two states at a time. Each input
	 * line yields one output line.
	 */
	public void MaxRecallParsing(String input,String output) throws IOException{
		binarize();
		FileReader inFile = new FileReader(input);
		FileWriter outFile = new FileWriter(output);
		BufferedReader reader = new BufferedReader(inFile);
		BufferedWriter writer = new BufferedWriter(outFile);
		String line;
		while ((line = reader.readLine()) != null){
			List<Integer> sent = project(line);
			Parse p = maxRecallParse(sent);
			writer.write(p.toString(num_alph));
			writer.newLine();
		}
		reader.close();
		writer.close();
	}
	public void insideTest(String input,String output) throws IOException{
		binarize();
		FileReader inFile = new FileReader(input);
		FileWriter outFile = new FileWriter(output);
		BufferedReader reader = new BufferedReader(inFile);
		BufferedWriter writer = new BufferedWriter(outFile);
		String line;
		while ((line = reader.readLine()) != null){
			List<Integer> sent = project(line);
			System.out.println(inScores(sent));
		}
		reader.close();
		writer.close();
	}
/**
 * Calculates the most recall parse-tree
 * @param sent the sentence
 * @return return the best parse-tree as parse
 */
	private Parse maxRecallParse(List<Integer> sent) {
		// Inside scores are kept per (state,label). complete turns them into per-label span scores
		// using outside values, and the tree is built from those.
		Map<Integer,Map<Integer,Map<tuple<Integer>,Double>>> inside = inScores(sent);
		Map<Integer,Map<Integer,Map<Integer,Double>>> fin = complete(inside,sent.size());
		Parse best = chooseAddBest(fin,sent);
		return best;
	}
	private Parse chooseAddBest(
			Map<Integer, Map<Integer, Map<Integer, Double>>> fin,
			List<Integer> sent) {
		Map<Integer,Map<Integer,Parse>> selected = new TreeMap<Integer,Map<Integer,Parse>>();
		trivialAddBest(selected,fin,sent);
		// Spans are visited by increasing length, so both halves of any split are already chosen.
		for (int dist = 2;dist<=sent.size();dist++)for (int start = 0;start+dist<=sent.size();start++) 
				for (int mid = 1;mid<dist;mid++) extendAddParse(start, start+mid, start+dist, selected, fin);
		Parse ret = selected.get(0).get(sent.size());
		// If there is no parse for the whole sentence, an empty Parse is returned.
		if (ret==null) ret=new Parse();
		return ret;
	}
/**create a new parse from the selected parse for substring start,mid ad the selected parse for substring mid,end
 * and save this, if it is better than the parse, that is already saved	
 * @param start
 * @param mid
 * @param end
 * @param selected
 */
	private void extendAddParse(int start, int mid, int end,
			Map<Integer, Map<Integer, Parse>> selected,Map<Integer, Map<Integer, Map<Integer, Double>>> fin) {
		Map<Integer,Parse> select = selected.get(start);
		CompMapUtil<Integer,Double> comper = new CompMapUtil<Integer,Double>();
		Map<Integer, Double> loc = fin.get(start).get(end);
		Integer lab = comper.selectGreatest(loc);
		// A span with no label, such as one over a word without rules, gets no parse.
		if (lab==null) return;
		// Mass is additive: the best label score of the span plus the masses of both chosen
		// halves, e.g. 0.4 + 0.9 + 1.2 = 2.5.
		Parse cand = new Parse(lab, 0.0, selected.get(start).get(mid), selected.get(mid).get(end));
		cand.setMass(loc.get(lab)+selected.get(start).get(mid).getMass()+selected.get(mid).get(end).getMass());
		// The first candidate is kept, then only one that compares greater. If compareTo returns
		// 0, the earlier split stays.
		Parse p = select.get(end);
		// if this is not the first parse, it will be saved only, if it is better than the parse that is already saved
		if (p==null) select.put(end, cand);
		else if (p.compareTo(cand) <0) select.put(end, cand);
	}

	private void trivialAddBest(
			Map<Integer, Map<Integer, Parse>> selected,
			Map<Integer, Map<Integer, Map<Integer, Double>>> fin, List<Integer> sent) {
		CompMapUtil<Integer,Double> selector = new CompMapUtil<Integer,Double>();
		for (int start = 0;start<sent.size();start++){
			//creates the simplest type of parsetree a parsetree with a single leaf as child, that also the parent
			Parse p = new Parse(sent.get(start),1.0);
			//insolates the non recurisive parse-trees for one substring, choose the best one, create the parsetree with it and save this
			Map<Integer, Double> inter = fin.get(start).get(start+1);
			// The word's own symbol is dropped from the one-word span's labels, so the label
			// chosen above the leaf differs from the word. This changes fin in place, and fin is
			// read again only for longer spans.
			inter.remove(sent.get(start));
			Integer val = selector.selectGreatest(inter);
			p=new Parse(val, 1.0,p);
			Map<Integer,Parse> interparse = new TreeMap<Integer,Parse>();
			selected.put(start,interparse);
			interparse.put(start+1,p);
		}
	}
/**	completes the tree outside of every substring by combining different lookup-tables and some algorithms
 * @param inside the CYK-Values
 * @param size of the sentence
 * @return Map, that will interpret the outside value of every Substring
 * (it is saved for every position start the possible positions end, 
 * for every start-end combination the possible labels state 
 * and for every start-end-state combination the probability!, 
 * that a parse with the start state is outside of start,end) 
 */
	private Map<Integer, Map<Integer, Map<Integer, Double>>> complete(
			Map<Integer, Map<Integer, Map<tuple<Integer>, Double>>> inside,
			int size) {
		Map<Integer,Map<Integer,Map<Integer,Double>>> outsides = new TreeMap<Integer,Map<Integer,Map<Integer,Double>>>();
		// Labels are summed away here because outside values are kept per state.
		Map<Integer,Map<Integer,Map<Integer,Double>>> onlystates = justStates(inside);
		Map<Integer,Map<Integer,Set<tuple<Integer>>>> lookup =labFinalityExtensions();
		Map<Integer,Set<Integer>> unitmap = unitReverse();
		//insert values for the outside algorithm
		insertTrivialOutsides(outsides,onlystates,size,lookup,unitmap);
		// go through every start-end combinations so, that the parse tree for start,end
		// is always handled before the parse-trees for start-mid and mid-end
		for (int dist = size;dist>=0;dist--)for (int start = 0;start+dist<=size;start++) 
				for (int mid = 1;mid<dist;mid++) 
					collapseOutside(start, start+mid, start+dist, unitmap, lookup, onlystates, outsides);
		// combine the inside and outside values per label
		return collapsePairs(inside,outsides);
	}
	/**
	 * sums the inside values of all labels for every state of a substring
	 * @param inside
	 * @return
	 */
	private Map<Integer, Map<Integer, Map<Integer, Double>>> justStates(
			Map<Integer, Map<Integer, Map<tuple<Integer>, Double>>> inside) {
		Map<Integer, Map<Integer, Map<Integer, Double>>> ret = new TreeMap<Integer, Map<Integer, Map<Integer, Double>>>();
		for (Integer left:inside.keySet()){
			Map<Integer, Map<tuple<Integer>, Double>> inter= inside.get(left);
			Map<Integer, Map<Integer, Double>> end = new TreeMap<Integer, Map<Integer, Double>>();
			ret.put(left,end);
			for (Integer right:inter.keySet()){
				Map<tuple<Integer>, Double> interinside =  inter.get(right);
				Map<Integer,Double> endinside = new TreeMap<Integer,Double>();
				end.put(right,endinside);
				for(tuple<Integer> pair: interinside.keySet()){
					// Items (5,2):0.1 and (5,3):0.2 give state 5 the value 0.3.
					Double val = endinside.get(pair.at(0));
					if (val==null) val = 0.0;
					endinside.put(pair.at(0),val+interinside.get(pair));
				}
			}
		}
		return ret;
	}
/** calculate, given start end and label one possible extra usage of that step:
 * already choosen parsetrees for the outer vertexes (must be `smaller´),
 * so the complete substring [start,end] must be from start to end
 * and the other vertex is one of the right sided of the rule
 * @param start starting position
 * @param mid shared position of the two small subparsetrees
 * @param end ending position
 * @param unitmap the reverseMap of unit
 * @param lookup  the lables and of rules the start labels and the vertexes with the probabilities (saved)
 * @param inside the saved values
 * @param outsides the where to save the outsidevalues. this should have already the trivial items set.
 */
	private void collapseOutside(int start, int mid, int end,Map<Integer,Set<Integer>> unitmap,Map<Integer,Map<Integer,Set<tuple<Integer>>>> lookup,
			Map<Integer, Map<Integer, Map<Integer, Double>>> inside,Map<Integer, Map<Integer, Map<Integer, Double>>> outsides) {
		//initlization of the inputmap for smaller substrings
		Map<Integer, Map<Integer, Double>> riinter = outsides.get(mid);
		// The right half [mid,end] may have no outside map yet. The row for start must already
		// exist from a longer span or from the trivial outsides.
		if (riinter==null){
			riinter = new TreeMap<Integer, Map<Integer, Double>>();
			outsides.put(mid, riinter);
		}
		Map<Integer, Map<Integer, Double>> leinter = outsides.get(start);
		Map<Integer, Double> mainmap =  leinter.get(end);
		Map<Integer, Double> lepos=leinter.get(mid);
		if (lepos==null){
			lepos= new TreeMap<Integer,Double>();
			leinter.put(mid, lepos);
		}
		Map<Integer, Double> ripos = riinter.get(end);
		if (ripos==null) {
			ripos = new TreeMap<Integer,Double>();
			riinter.put(end, ripos);
		}
		Map<Integer, Double> leftinside= inside.get(start).get(mid);
		Map<Integer, Double> rightinside= inside.get(mid).get(end);
		//caclulating of the usable parse trees
		// for every state-combinations of mid...end and start..mid
		for (Integer lstate:leftinside.keySet()){
			Double sumval1 = leftinside.get(lstate);
			Double oldval1 = lepos.get(lstate);
			// oldval1 carries the running sum for lstate across all rstate values and is written
			// back after each addition.
			if (oldval1 == null) oldval1=0.0;
			for (Integer rstate:rightinside.keySet()){
				Double sumval2 = rightinside.get(rstate);
				Double oldval2 = ripos.get(rstate);
				if (oldval2==null) oldval2 = 0.0;
				//look for all possibilities to combine the two states with the starting point
				Map<Integer, Double> statereachvalue = sumTransitions(new tuple<Integer>(new Integer[] {lstate,rstate}));
				for (Integer top:statereachvalue.keySet()){
					// skip, if it is not reachable
					Double mainval = mainmap.get(top);
					if (mainval==null) continue;
					// Each half receives outside(top) times the inside value of the other half
					// times the summed rule probability. Top states without an outside value on
					// [start,end] add nothing.
					Double val = mainval*sumval1*statereachvalue.get(top);
					oldval2=oldval2+val;
					ripos.put(rstate, oldval2);
					val=mainval*sumval2*statereachvalue.get(top);
					oldval1=oldval1+val;
					lepos.put(lstate, oldval1);
				}
				
			}
		}
		
		
	}
/**
 * sums, over all labels, the probabilities of the rules from the given states to every reachable state
 * @param tuple the states on the left side of the rules
 * @return map from the reached state to the summed probability
 */
	private Map<Integer, Double> sumTransitions(
			tuple<Integer> tuple) {
		// Returns an empty map when the pair has no rule. Labels 2 and 3 both leading to state 7
		// with 0.1 and 0.3 give 7 the value 0.4.
		Map<Integer, Double> ret = new TreeMap<Integer, Double>();
		Map<Integer, Map<Integer, Double>> ltrans = transitions.get(tuple);
		if (ltrans != null)
		for (Integer lab:ltrans.keySet()){
			Map<Integer, Double> rtrans = ltrans.get(lab);
			for (Integer rhs:rtrans.keySet()){
				Double val = ret.get(rhs);
				if (val == null) val = 0.0;
				ret.put(rhs, val+rtrans.get(rhs));
			}
		}
		return ret;
	}
	/**	calculates the probs of trees with the vertexes as corners adding them to the already calculated trees
	 * @param inside the calculated probabilities inside the vertexes
	 * @param outsides the calculated probabilities outside the vertexes
	 * @return Map, that will interpret the trees, that are possible with the vertexes as endpoints end, 
	 * for every vertex the other possible endpoints state-combinations of two labels state 
	 * and the probability!, that a parse tree with that two labels is in this state
	 */
	private Map<Integer, Map<Integer, Map<Integer, Double>>> collapsePairs(
			Map<Integer, Map<Integer, Map<tuple<Integer>, Double>>> inside,
			Map<Integer, Map<Integer, Map<Integer, Double>>> outsides) { 
		Map<Integer, Map<Integer, Map<Integer, Double>>> ret = new TreeMap<Integer, Map<Integer, Map<Integer, Double>>>();
		// for every start-end-(state,label) item the outside value of the state is multiplied
		// with the inside value and summed up per label
		for (Integer left :inside.keySet()){
			Map<Integer, Map<tuple<Integer>, Double>> iinside = inside.get(left);
			Map<Integer, Map<Integer, Double>> ioutside = outsides.get(left);
			Map<Integer, Map<Integer, Double>> inter = new TreeMap<Integer, Map<Integer, Double>>();
			ret.put(left, inter);
			for(Integer right :iinside.keySet()){
				Map<tuple<Integer>, Double> posinside = iinside.get(right);
				Map<Integer, Double> posoutside = ioutside.get(right);
				Map<Integer,Double> pos = new TreeMap<Integer,Double>();
				inter.put(right,pos);
				for (tuple<Integer> pair:posinside.keySet()){
					Double val = pos.get(pair.at(1));
					if (val==null) val=0.0;
					// An item whose state has no outside value still enters its label with the
					// running sum, so every label seen keeps an entry, possibly 0.0.
					if (posoutside.get(pair.at(0))!=null)
						val=val+posoutside.get(pair.at(0))*posinside.get(pair);
					pos.put(pair.at(1), val);
				}
			}
		}
		return ret;
	}
	/**
	 * inserts the outside-probabilities fpr the trivial values of the sentence
	 * @param outsides the map to be filled
	 * @param inside thecalculated insideprobabilities
	 * @param size of the sentence
	 * @param lookup inside out Map including the endstate and the start-state of the rule with the labels with probability 
	 * as quadrupel outer(im-) Map with endings, inside that HashMap with the labels, 
	 * at the tip of the innerst Map there istnvertex with the general probabilities dependig on the start and end postition
	 * @param unitmap the reverseMap of unit
	 */
	private void insertTrivialOutsides(
			Map<Integer, Map<Integer, Map<Integer, Double>>> outsides,
			Map<Integer, Map<Integer, Map<Integer, Double>>> inside, int size,
			Map<Integer, Map<Integer, Set<tuple<Integer>>>> lookup, Map<Integer, Set<Integer>> unitmap) {
		Map<Integer,Map<Integer,Double>> inter = new TreeMap<Integer, Map<Integer, Double>>();
		outsides.put(0, inter);
		Map<Integer, Double> posmap = new TreeMap<Integer, Double>();
		inter.put(size, posmap);
		// At the start only the span [0,size] has outside values: the finality of each final
		// state. The value is added rather than overwritten because unitCollapse for an earlier
		// state may already have put a value on a later one.
		for (Integer fin:finality.keySet()){
			Double val = posmap.get(fin);
			if (val==null) val = 0.0;
			posmap.put(fin, val+finality.get(fin));
			unitCollapse(fin,finality.get(fin),inside,outsides,0,size,-3,lookup,unitmap);
		}
	}
	private void unitCollapse(Integer state, Double value, Map<Integer, Map<Integer, Map<Integer, Double>>> inside,
			Map<Integer, Map<Integer, Map<Integer, Double>>> outsides, int start,
			int end, int label, Map<Integer, Map<Integer, Set<tuple<Integer>>>> lookup,Map<Integer, Set<Integer>> unitmap) {
		// useful,if there are rules labstarts -> state
		if (state.equals(start_state)){
			labCollapse(value, inside, outsides, start, end, label, lookup,unitmap);
		}
		//for every unit rule lhs -> ....-> state cal labCollapse of that rule combined with value and the givenlabel
		tuple<Integer> tup = new tuple<Integer>(new Integer[] {-1});
		Map<Integer, Double> posmap = outsides.get(start).get(end);
		// A state reached by no unit rule ends the recursion. The recursion ends only if the unit
		// rules reached from here form no cycle.
		if (unitmap.get(state)==null) return;
		for (Integer cand:unitmap.get(state)) {
			tup.set(0, cand);
			Map<Integer, Map<Integer, Double>> ltran =transitions.get(tup);
			if (ltran==null) continue;
			for (Integer lab:ltran.keySet()){
				Map<Integer, Double> rtran = ltran.get(lab);
				if (rtran.get(state)!=null){
					Double val = posmap.get(cand);
					if (val==null) val = 0.0; 
					// The outside value of cand on the same span grows by value times the unit
					// rule probability, and that product is passed on.
					posmap.put(cand, val+ value*rtran.get(state));
					unitCollapse(cand,value*rtran.get(state),inside,outsides,start,end,lab,lookup,unitmap);
				}
			}
		}
		
	}
	/**collapses all rules with the label as righty part into the parsetrees start end 
	 * (with the left part of given label  if it exists else with the empty string )
	 * and gives these new trees into collapseUnit
	 * @param value the probability of the tree before
	 * @param inside insideprobabilities of vertexes
	 * @param outsides outsideprobabilities of vertexes (here filled with helpmaps)
	 * @param start startoftree
	 * @param end endoftree
	 * @param label  final label
	 * @param lookup inside out Map including the endstate and the start-state of the rule with the labels with probability, 
	 * as quadrupel outer(im-) Map with endings, inside that HashMap with the labels, 
	 * at the tip of the innerst Map there istnvertex with the general probabilities dependig on the start and end postition
	 * @param unitmap the reverseMap of unit
	 */
	private void labCollapse(Double value,
			Map<Integer, Map<Integer, Map<Integer, Double>>> inside,
			Map<Integer, Map<Integer, Map<Integer, Double>>> outsides,
			int start, int end, int label,
			Map<Integer, Map<Integer, Set<tuple<Integer>>>> lookup,Map<Integer, Set<Integer>> unitmap) {
		Map<Integer, Set<tuple<Integer>>> labmap = lookup.get(label);
		Map<Integer, Double> posmap = outsides.get(start).get(end);
		if (labmap==null) return;
		// Every entry of lookup must match a rule in transitions and a state in finality, or the
		// lookups below fail on null.
		for (Integer cand : labmap.keySet()){
			Set<tuple<Integer>> lhss = labmap.get(cand);
			for (tuple<Integer> lhs:lhss){
				
				// One-state left sides stay on the same span and continue through unit rules.
				// Two-state left sides are split over every mid point by pairCollapse.
				if (lhs.size()<2){
					Double val = posmap.get(lhs.at(0));
					if (val==null) val = 0.0; 
					Double valueafter=transitions.get(lhs).get(label).get(cand)*value*finality.get(cand);
					posmap.put(lhs.at(0), val+valueafter);
					unitCollapse(lhs.get(0),valueafter,inside,outsides,start,end,label,lookup,unitmap);
				}
				else{
					Double valueafter=transitions.get(lhs).get(label).get(cand)*value*finality.get(cand);
					pairCollapse(lhs,valueafter,inside,outsides,start,end,label,lookup,unitmap);
				}
				
			}
			
		}
		
	}
	private void pairCollapse(tuple<Integer> lhs, Double valueafter, Map<Integer, Map<Integer, Map<Integer, Double>>> inside,
			Map<Integer, Map<Integer, Map<Integer, Double>>> outsides, int start, int end, int label, Map<Integer, Map<Integer, Set<tuple<Integer>>>> lookup, Map<Integer, Set<Integer>> unitmap) {
		Integer one = lhs.at(0);
		Integer two = lhs.at(1);
		// For each split, state two on [mid,end] gets inside(one on [start,mid]) times valueafter.
		// State one on [start,mid] gets inside(two on [mid,end]) times valueafter, but that update
		// is only reached when state one has an inside value too.
		for (int mid = start+1;mid<end;mid++){
			// inside must hold a map for every [start,mid] with start<mid<end.
			Map<Integer, Double> sidemap = inside.get(start).get(mid);
			Double val = sidemap.get(one);
			if (val!=null) {
				Map<Integer, Map<Integer, Double>> inter = outsides.get(mid);
				if (inter==null){
					inter = new TreeMap<Integer,Map<Integer, Double>>();
					outsides.put(mid,inter);
				}
				Map<Integer, Double> posmap = inter.get(end);
				if (posmap==null){
					posmap = new TreeMap<Integer,Double>();
					inter.put(end, posmap);
				}
				Double oldval = posmap.get(two);
				if (oldval==null) oldval=0.0;
				posmap.put(two, oldval+val*valueafter);
				// Each new outside value is propagated through unit rules on its own sub-span with
				// label -3.
				unitCollapse(two,val*valueafter,inside,outsides,mid,end,-3,lookup,unitmap);
				sidemap = inside.get(mid).get(end);
				val = sidemap.get(two);
				if (val!=null){
					inter = outsides.get(start);
					if (inter==null){
						inter = new TreeMap<Integer,Map<Integer, Double>>();
						outsides.put(start,inter);
					}
					posmap = inter.get(mid);
					if (posmap==null){
						posmap = new TreeMap<Integer,Double>();
						inter.put(mid, posmap);
					}
					oldval=posmap.get(one);
					if (oldval==null) oldval=0.0;
					posmap.put(one, oldval+val*valueafter);
					unitCollapse(one,val*valueafter,inside,outsides,start,mid,-3,lookup,unitmap);
				}
			}
		}		
	}

	/**
	 * calculates the inside-scores, save them in a Map and return this
	 * @param sent sentence
	 * @return returning is a Map, that will interpret the inside value of every Substring
	 * (it is saved for every position start the possible positions end, 
	 * for every start-end combination the possible state-label pairs 
	 * and for every such combination the probability) 
	 */
	private Map<Integer, Map<Integer, Map<tuple<Integer>, Double>>> inScores(
			List<Integer> sent) {
		Map<Integer,Map<Integer,Map<tuple<Integer>,Double>>> ret = new TreeMap<Integer,Map<Integer,Map<tuple<Integer>,Double>>>();
		baseElems(ret,sent);
		// Spans are visited by increasing length, so both halves are complete before they are
		// combined. The result maps start to end to (state,label) to probability.
		for (int dist = 2;dist<=sent.size();dist++)for (int start = 0;start+dist<=sent.size();start++) 
				for (int mid = 1;mid<dist;mid++) combineInside(ret,start,start+mid,start+dist);	
		return ret;
	}

	private void combineInside(
			Map<Integer, Map<Integer, Map<tuple<Integer>, Double>>> ret,
			int start, int mid, int end) {
		Map<Integer,Map<tuple<Integer>, Double>> int1 = ret.get(start);
		Map<Integer,Map<tuple<Integer>, Double>> int2 = ret.get(mid);
		// A missing row only happens when baseElems found no transitions from the start state.
		if (int1==null||int2==null) return;
		Map<tuple<Integer>, Double> startmap = int1.get(mid);
		Map<tuple<Integer>, Double> endmap = int2.get(end);
		Map<tuple<Integer>, Double> combmap = int1.get(end);
		if (combmap==null) {
			combmap=new TreeMap<tuple<Integer>,Double>();
			int1.put(end,combmap);
		}
		if (combmap==null) {
			combmap=new TreeMap<tuple<Integer>,Double>();
			int1.put(end,combmap);
		}
		for (tuple<Integer> cand1 : startmap.keySet()) for (tuple<Integer> cand2 : endmap.keySet()){
			Double val = endmap.get(cand2)*startmap.get(cand1);
			// Rules are looked up by (left state, right state). Each reached state is stored
			// together with the rule's label as (state,label).
			tuple<Integer> combcand = new tuple<Integer>(new Integer[] {cand1.at(0),cand2.at(0)});
			// labtran and rhtran are shared fields used as scratch. unitExtend and labExtend use
			// only locals, so both stay valid during this loop.
			labtran = transitions.get(combcand);
			if (labtran != null) for (Integer lab:labtran.keySet()){
				rhtran = labtran.get(lab);
				for (Integer rhs:rhtran.keySet()){
					combcand = new tuple<Integer>(new Integer[]{rhs,lab});
					Double val1 = combmap.get(combcand);
					if (val1 == null) val1=0.0;
					combmap.put(combcand, val1+ val*rhtran.get(rhs));
					// Every new item is also extended by unit rules and, if its state is final, by
					// a labelled rule from the start state.
					unitExtend(combcand,val*rhtran.get(rhs),combmap);
				}
			}
		}
	}
	/**extends the given combcand with every possibility of a unit rule (probability times given d) 
	 * go into labExtend if the state of combcand is final
	 * @param combcand rule to been exteded
	 * @param d this value has to calculated
	 * @param combmap calculated value will be added to this map
	 */
	private void unitExtend(tuple<Integer> combcand, double d,
			Map<tuple<Integer>, Double> combmap) {
		// A state with nonzero finality also feeds labExtend, weighted by that finality.
		if (finality.get(combcand.at(0))!=null&&finality.get(combcand.at(0))!=0){
			labExtend(combcand.get(1),d*finality.get(combcand.at(0)),combmap);
		}
		// The state alone is the key of its unit rules. The recursion ends only if the unit rules
		// reached from here form no cycle.
		tuple<Integer> tup = combcand.subtup(0, 1);
		Map<Integer, Map<Integer, Double>> ltran = transitions.get(tup);
		if (ltran==null) return;
		for (Integer lab:ltran.keySet()){
			Map<Integer, Double> rtran = ltran.get(lab);
			for (Integer rhs:rtran.keySet()){
				tup = new tuple<Integer>(new Integer[]{rhs,lab});
				Double val = combmap.get(tup);
				if (val == null) val=0.0;
				combmap.put(tup, val+ d*rtran.get(rhs));
				unitExtend(tup,d*rtran.get(rhs),combmap);
			}
		}
		
	}
	/**adds for every rule from the start state with the given label the reached state with that label
	 * (probability times given d)
	 * @param lab
	 * @param d
	 * @param combmap
	 */
	private void labExtend(Integer lab, double d,
			Map<tuple<Integer>, Double> combmap) {
		
		Map<Integer, Map<Integer, Double>> ltran = transitions.get(new tuple<Integer>(new Integer[]{start_state}));
		if (ltran==null) return;
		Map<Integer, Double> rtran = ltran.get(lab);
		if (rtran==null) return;
		// Items reached here are not extended further by unit rules.
		for (Integer rhs:rtran.keySet()){
			tuple<Integer> tup = new tuple<Integer>(new Integer[]{rhs,lab});
			Double val = combmap.get(tup);
			if (val == null) val=0.0;
			combmap.put(tup, val+ d*rtran.get(rhs));
		}
		
	}
	/**saves for the base elements (trivial substrings) the labels and the vertexes with the probabilities as insideprobabilities
	 * 
	 * @param ret the Map to put the inside values
	 * @param sent the sentence
	 */
	private void baseElems(
			Map<Integer, Map<Integer, Map<tuple<Integer>, Double>>> ret,
			List<Integer> sent) {
		// With no rule from the start state, ret stays empty and combineInside then does nothing.
		Map<Integer, Map<Integer, Double>> ltran = transitions.get(new tuple<Integer>(new Integer[]{start_state}));
		if (ltran==null) return;
		for (int pos = 0;pos<sent.size();pos++){
			Integer lab = sent.get(pos);
			Map<Integer,Map<tuple<Integer>, Double>> intermap = new TreeMap<Integer,Map<tuple<Integer>, Double>>();
			ret.put(pos,intermap);
			Map<tuple<Integer>, Double> posmap = new TreeMap<tuple<Integer>, Double>();
			intermap.put(pos+1,posmap);
			Map<Integer, Double> rtran = ltran.get(lab);
			// A word with no rule keeps an empty span map, so combinations over it yield nothing.
			if (rtran==null) continue;
			for (Integer rhs:rtran.keySet()){
				tuple<Integer> tup = new tuple<Integer>(new Integer[]{rhs,lab});
				posmap.put(tup,rtran.get(rhs));
				unitExtend(tup,rtran.get(rhs),posmap);
			}
		}
		
	}

	/**
	 * Rewrites every rule whose left tuple has more than two states into rules over pairs, since
	 * combineInside only looks up pairs. For (1,2,3,4) a new state, say 9, is made. (2,3,4) gets
	 * label -2 to 9 with 1.0, all rules of (1,2,3,4) move to (1,9), and (2,3,4) is queued again. A
	 * second call finds nothing left to do.
	 */
	private void binarize() {
		SortedSet<tuple<Integer>> todo = ListLong();
		while(!todo.isEmpty()){
			tuple<Integer> current = todo.last();
			todo.remove(current);
			tuple<Integer> half1 = current.subtup(0, 1);
			tuple<Integer> half2 = current.subtup(1);
			// If half2 already has rules, the -2 entry is added to its existing map.
			labtran = transitions.get(half2);
			if (labtran==null) {
				labtran=new TreeMap<Integer,Map<Integer,Double>>();
				transitions.put(half2,labtran);
			}
			rhtran = labtran.get(-2);
			if (rhtran == null){
				rhtran = new TreeMap<Integer,Double>();
				labtran.put(-2, rhtran);
			}
			Integer aim = newState();
			rhtran.put(aim, 1.0);
			labtran = transitions.get(current);
			Map<Integer, Map<Integer, Double>> ltran = new TreeMap<Integer, Map<Integer, Double>>();
			half1=half1.concat(aim);
			transitions.put(half1,ltran);
			for (Integer lab :labtran.keySet()){
				Map<Integer, Double> rtran = new TreeMap<Integer, Double>();
				ltran.put(lab, rtran);
				rhtran=labtran.get(lab);
				for (Integer rhs:rhtran.keySet()){
					rtran.put(rhs, rhtran.get(rhs));
				}
			}
			// The long tuple is removed only after its rules were copied to the new pair key.
			transitions.remove(current);
			if (half2.size()>2) todo.add(half2);
		}
		
	}

	/**
	 * Collects into a separate set so transitions can be changed while the queue is worked off.
	 */
	private SortedSet<tuple<Integer>> ListLong() {
		SortedSet<tuple<Integer>> ret = new TreeSet<tuple<Integer>>();
		for(tuple<Integer> cand:transitions.keySet()) 
			if (cand.size()>2) ret.add(cand);
		return ret;
		
	}
}
