/*
 * Holds a weighted bottom-up tree automaton whose rules take a tuple of child states and an
 * integer label to a weighted target state, plus a finality weight per state. It exports the
 * automaton as a text dump or as BitPar grammar, lexicon and start files. The start state, created
 * by each constructor, acts as the leaf: rules whose left side is that state alone are lexical,
 * and label -1 marks the X-labelled rules. inside() sends weights upward from the start state, and
 * out() sends them back down from finality; normalize() and subtrees() compute both maps before
 * rewriting the rule table, and trim() uses them to drop dead states and rules. Rules enter
 * through addTransition, which creates missing map levels and sums repeated weights, and many
 * methods reuse the inherited labtran and rhtran fields as scratch, so a call may overwrite them.
 */
package ralretra;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class BottomUp extends ralretra.Automaton{
    /**
     * Rule table keyed by left-side tuple, then label, then target state, holding the weight;
     * being TreeMaps, every loop and every exported file follows key order.
     */
    Map<ralretra.util.tuple<Integer>,Map<Integer,Map<Integer,Double>>> transitions;
    /**
     * Finality weight per state; the BitPar writers and labFinalityExtensions treat null or 0.0 as
     * not final, while writeOut skips only null.
     */
    Map<Integer,Double> finality;
    /**
     * start_state is allocated by newState right after the superclass is built, so it exists
     * before any rule is added; q is passed on unchanged.
     */
    public BottomUp(Integer q) {
	super(q);
	start_state=newState(); 
	transitions = new TreeMap<ralretra.util.tuple<Integer>,Map<Integer,Map<Integer,Double>>>();
	finality = new TreeMap<Integer,Double>();
    }
    /**
     * Same setup as the other constructor, with 0 passed to the superclass.
     */
    public BottomUp() {
	super(0);  	
	start_state=newState(); 
	transitions = new TreeMap<ralretra.util.tuple<Integer>,Map<Integer,Map<Integer,Double>>>();
	finality = new TreeMap<Integer,Double>();}


    /**
     * writes the grammar to three files in the format expected by the
     * BitPar probabilistic chart parser, with every weight set to 1
     */
    public void writeToBitParShort(BufferedWriter grammarfile, BufferedWriter lexicon, BufferedWriter meta) throws IOException{
	// The start file holds only the start state number and a line break.
	meta.write(start_state.toString());
	meta.newLine();
	boolean first = true;
	// Each final state s with nonzero weight becomes the rule '1 X s', with X as the top symbol
	// rewriting to s.
	for (Integer rhs : finality.keySet()) {
	    if (first) first = false; else grammarfile.newLine();
	    if (finality.get(rhs)!=null && (!finality.get(rhs).equals(0.0))) {
		grammarfile.write("1");
		grammarfile.write(" ");
		grammarfile.write("X");
		grammarfile.write(" ");
		grammarfile.write(rhs.toString());
	    }            
	}
	// One-element tuple of the start state, compared with each left side to tell lexical rules
	// from grammar rules.
	ralretra.util.tuple<Integer> lextup = new ralretra.util.tuple<Integer>(new Integer[]{start_state});
	first=true;
	for (ralretra.util.tuple<Integer> pair : transitions.keySet()) {
	    Map<Integer,Map<Integer,Double>> inter1 = transitions.get(pair);
	    for (Integer label : inter1.keySet()) {
		Map<Integer,Double> inter2 = inter1.get(label);
		for (Integer rhs : inter2.keySet()) {
		    if (lextup.equals(pair)) {
			// left hand side is the start state alone, so write lexicon
			if (! label.equals(-1)){
			    // A lexicon line is the label text from reverseAlph, a tab, the target state and
			    // weight 1, so a label printing as dog with target 5 gives dog, a tab, then '5 1'.
			    if (first) first = false; else lexicon.newLine();
			    lexicon.write(reverseAlph(label));
			    lexicon.write("\t");
			    lexicon.write(rhs.toString());
			    lexicon.write(" ");
			    lexicon.write("1");
			} else {
			    // An X-labelled rule from the start state becomes a unary grammar rule with the
			    // target state as parent and X as its child.
			    grammarfile.newLine();
			    grammarfile.write("1");
			    grammarfile.write(" ");
			    grammarfile.write(rhs.toString());
			    grammarfile.write(" ");
			    grammarfile.write("X");
			}
		    } else {
			// Any other rule is written parent first, so a,b -> c gives '1 c a b'; the label is
			// not written.
			grammarfile.newLine();
			grammarfile.write("1");
			grammarfile.write(" ");
			grammarfile.write(rhs.toString());
			for (Integer lhsel : pair) {
			    grammarfile.write(" ");
			    grammarfile.write(lhsel.toString());
			}
		    }
		}
	    }
	}
    }



/**
     * writes the grammar to three files in the format expected by the
     * BitPar probabilistic chart parser
     */
    public void writeToBitPar(BufferedWriter grammarfile, BufferedWriter lexicon, BufferedWriter meta) throws IOException{
	// Same layout as writeToBitParShort, but each line carries the stored weight instead of 1,
	// e.g. final weight 0.25 on state 7 gives '0.25 X 7'.
	meta.write(start_state.toString());
	meta.newLine();
	boolean first = true;
	for (Integer rhs : finality.keySet()) {
	    if (first) first = false; else grammarfile.newLine();
	    if (finality.get(rhs)!=null && (!finality.get(rhs).equals(0.0))) {
		grammarfile.write(finality.get(rhs).toString());
		grammarfile.write(" ");
		grammarfile.write("X");
		grammarfile.write(" ");
		grammarfile.write(rhs.toString());
	    }            
	}
	ralretra.util.tuple<Integer> lextup = new ralretra.util.tuple<Integer>(new Integer[]{start_state});
	first=true;
	for (ralretra.util.tuple<Integer> pair : transitions.keySet()) {
	    Map<Integer,Map<Integer,Double>> inter1 = transitions.get(pair);
	    for (Integer label : inter1.keySet()) {
		Map<Integer,Double> inter2 = inter1.get(label);
		for (Integer rhs : inter2.keySet()) {
		    if (lextup.equals(pair)) {
			// left hand side is the start state alone, so write lexicon
			if (! label.equals(-1)){
			    if (first) first = false; else lexicon.newLine();
			    lexicon.write(reverseAlph(label));
			    lexicon.write("\t");
			    lexicon.write(rhs.toString());
			    lexicon.write(" ");
			    lexicon.write(inter2.get(rhs).toString());

			} else {
			    grammarfile.newLine();
			    grammarfile.write(inter2.get(rhs).toString());
			    grammarfile.write(" ");
			    grammarfile.write(rhs.toString());
			    grammarfile.write(" ");
			    grammarfile.write("X");
			}
		    } else {
			grammarfile.newLine();
			// Weight text comes from Double.toString, so very small weights appear in exponent
			// form such as 1.0E-5.
			grammarfile.write(inter2.get(rhs).toString());
			grammarfile.write(" ");
			grammarfile.write(rhs.toString());
			for (Integer lhsel : pair) {
			    grammarfile.write(" ");
			    grammarfile.write(lhsel.toString());
			}
		    }
		}
	    }
	}
    }

    /**
     * Writes the start state, a '------' line, one 'state;weight' line per non-null finality
     * entry, another '------', then one '<a,b>,label -> c,weight' line per rule.
     */
    public void writeOut(String outf) throws IOException{
	FileWriter outstream = null;
	BufferedWriter output = null;
	outstream = new FileWriter(outf);
	output = new BufferedWriter(outstream);
	output.write(start_state.toString(),0,start_state.toString().length());
	output.newLine();
	output.write("------",0,6);
	output.newLine();
	for (Integer key: finality.keySet()){
	    if (finality.get(key)!=null){
		output.write(key.toString(),0,key.toString().length());
		output.write(";",0,1);
		output.write(finality.get(key).toString(),0,finality.get(key).toString().length());
		output.newLine();
	    }
	}
	// No line break follows this separator; each rule line below begins with its own newLine.
	output.write("------",0,6);
	for (ralretra.util.tuple<Integer> lhs :transitions.keySet()){
	    for (Integer label: transitions.get(lhs).keySet()){
		for (Integer rhs : transitions.get(lhs).get(label).keySet()){
		    output.newLine();
		    output.write("<",0,1);
		    boolean first = true;
		    for (Integer elem: lhs){
			if (! first) output.write(",",0,1); else first = false;
			output.write(elem.toString(),0,elem.toString().length());
		    }
		    output.write(">",0,1);
		    output.write(",",0,1);
		    output.write(reverseAlph(label),0,reverseAlph(label).length());
		    output.write(" -> ",0,4);
		    output.write(rhs.toString(),0,rhs.toString().length());
		    output.write(",",0,1);
		    output.write(transitions.get(lhs).get(label).get(rhs).toString(),0,transitions.get(lhs).get(label).get(rhs).toString().length());
		}
	    }

	}
	output.close();
    }

    /**
     * Turns the label string into its integer code through ensureAlph, then stores the rule as the
     * integer overload does.
     */
    protected void addTransition(ralretra.util.tuple<Integer> from, Integer to, String label, Double val){
	addTransition(from, to, ensureAlph(label), val);
    } 
    
    /**
     * Replaces any earlier finality of the state, whereas addFinality sums.
     */
    protected void setFinality(Integer state, Double val){
	ensureState(state);
	finality.put(state,val); 
    }

    /**
     * Finality 0.5 followed by another 0.5 on the same state leaves 1.0.
     */
    protected void addFinality(Integer state, Double val){
	ensureState(state);
	if (finality.get(state) == null) 
	    finality.put(state,val);
	else
	    finality.put(state,(val + finality.get(state)));
    }

    /**
     * Registers every state the rule mentions, then walks or creates the three map levels; a
     * repeated rule adds to its weight, so adding <a,b>,3 -> c with 0.5 twice stores 1.0.
     */
    protected void addTransition(ralretra.util.tuple<Integer> from, Integer to, Integer label, Double val){
        
	//add states if they don't already exist
	ensureState(to);
	for (Integer state :from) ensureState(state);
	//if the key has never been inserted before, initialize all 
	//intermediate maps etc.
	if (transitions.get(from) == null) { 
	    Map<Integer,Double> inter1 = new TreeMap<Integer,Double>();
	    inter1.put(to,val);
	    Map<Integer,Map<Integer,Double>> inter2 = new TreeMap<Integer,Map<Integer,Double>>();
	    inter2.put(label,inter1);
	    transitions.put(from,inter2);
	} else {
	    // labtran and rhtran are inherited fields, so this call overwrites whatever a caller held
	    // in them.
	    labtran = transitions.get(from);
	    if (labtran.get(label) == null){
		Map<Integer,Double> inter1 = new TreeMap<Integer,Double>();
		inter1.put(to,val);
		labtran.put(label,inter1);
	    } else {
		rhtran= labtran.get(label);
		if (rhtran.get(to) == null) {
		    rhtran.put(to,val);
		} else { //all maps have been initialized correctly
		    rhtran.put(to,val+rhtran.get(to));
		}
	    }
	}
    }

    /**
     * normalizes everything to sum to 1
     **/
        public void normalize(){
	// Both maps are computed before any rule changes, so every later step uses the weights of the
	// unnormalized automaton.
	Map<Integer,Double> in = inside();
	Map<Integer,Double> out= out(in);
	//abandon all states that can not finish
	trim(in,out);
	//first put into formal probabilities
	Set<ralretra.util.tuple<Integer>> lhss = new TreeSet<ralretra.util.tuple<Integer>>(transitions.keySet());
	Set<Integer> labs = new TreeSet<Integer>();
	Set<Integer> rhss = new TreeSet<Integer>();
	for (ralretra.util.tuple<Integer> lhs :lhss){
	    //calculates in(l) and then multiplies
	    Double genval = 1.0;
	    for (Integer elem : lhs) genval *= in.get(elem);
	    labtran=transitions.get(lhs);
	    // have to use a hard copy due to concurrent update issues
	    labs.clear(); labs.addAll(labtran.keySet());
	    for (Integer lab : labs){
		rhtran=labtran.get(lab);
		rhss.clear();
		rhss.addAll(rhtran.keySet());
		for (Integer rhs : rhss){
		    // A rule a,b -> c with weight w gets w·in(a)·in(b)/in(c); inside() sums exactly these
		    // products into in(c), so when in(c) is that full sum the rules into c add up to 1,
		    // e.g. weights 0.2 and 0.6 with child products 1 give in(c)=0.8 and new weights 0.25
		    // and 0.75.
		    Double val = genval*rhtran.get(rhs);
		    rhtran.put(rhs,val/in.get(rhs));
		}
	    }
	}
	
	Set<Integer> finkeys= new TreeSet<Integer>(finality.keySet());
	// Final weights become f(s)·in(s)/Σ f·in, so f(a)=2, in(a)=1 and f(b)=1, in(b)=2 give a sum of
	// 4 and both become 0.5.
	Double val = 0.0;
	for (Integer finkey :finkeys){
	    if (finality.get(finkey) !=null)
		val+=finality.get(finkey)*in.get(finkey);
	}
	for (Integer finkey :finkeys){
	    if (finality.get(finkey) !=null)
		finality.put(finkey,finality.get(finkey)*(in.get(finkey)/val));
	}
    }





    /**
     * Replaces the label map under where with a copy holding a fresh target map per label, so
     * later weight changes through transitions do not reach the inner maps of labmap; labtran and
     * rhtran are left pointing into the copy.
     */
    protected void copyLab(Map<Integer,Map<Integer,Double>> labmap, ralretra.util.tuple<Integer> where){
	labtran = new TreeMap<Integer,Map<Integer,Double>>();
	transitions.put(where,labtran);
	Set<Integer> labs = new TreeSet<Integer>(labmap.keySet());
	for (Integer lab : labs){
	    rhtran = new TreeMap<Integer,Double>(labmap.get(lab));
	    labtran.put(lab,rhtran);
	}
    }





    /*
      remove all states and transitions that do not lead to success
     */
    protected void trim(Map<Integer,Double> in, Map<Integer,Double> out){
	Set<ralretra.util.tuple<Integer>> keys = new TreeSet<ralretra.util.tuple<Integer>>(transitions.keySet());
	Set<Integer> labs = new TreeSet<Integer>();
	Set<Integer> rhss = new TreeSet<Integer>();
	//trim the set of states
	for (Integer state : new ArrayList<Integer>(states)){
	    if ( (in.get(state)== null) || (in.get(state) == 0.) || (out.get(state) == null )||(out.get(state) == 0.) ) {
		states.remove(state);
		finality.remove(state);
	    }
	}
	//calculate the change to the transitions
	for (ralretra.util.tuple<Integer> key : keys){
	    // One dead state in a left side removes every rule of that left side, and break stops
	    // checking its remaining states.
	    for (Integer elem : key.toSet()){
		if ( (in.get(elem)== null) || (in.get(elem) == 0.) ||(out.get(elem) == null )|| (out.get(elem) == 0.) ) {
		    transitions.remove(key);
		    break;
		}
	    }
	    // labtran is null when the key was just removed, which skips the target pruning for it.
	    labtran=transitions.get(key);
	    if (labtran != null ){
		labs.clear(); labs.addAll(labtran.keySet());
		for (Integer lab : labs){
		    rhtran=labtran.get(lab);
		    rhss.clear(); 
		    rhss.addAll(rhtran.keySet());
		    // Dead targets go first, then empty label maps, then empty left sides, so no empty
		    // inner map is left behind.
		    for (Integer rhs : rhss){
			if ( (in.get(rhs)== null) || (in.get(rhs) == 0.) ||(out.get(rhs) == null )|| (out.get(rhs) == 0.) ) {
			    rhtran.remove(rhs);
			}
		    }
		    if (rhtran.isEmpty()) labtran.remove(lab);
		}
		if (labtran.isEmpty()) transitions.remove(key);
	    }
	}
    }
    

    
    /**
     * computes the inside and outside weights
     */
    protected ArrayList<Map<Integer,Double>> weights(){
	// Index 0 holds the inside map and index 1 the outside map.
	Map<Integer,Double> in = inside();
	Map<Integer,Double> out= out(in);
	ArrayList<Map<Integer,Double>> ret= new ArrayList<Map<Integer,Double>>();
	ret.add(in);
	ret.add(out);
	return ret;
    }


    /*
     Calculate all dependencies reverse i.e. every state is mapped to the right hand
     sides of all transitions whose left hand side contains it
     */
    private Map<Integer,Set<Integer>> revDependencies(){
	// Every state gets an entry, possibly empty, so out() starts a value for states that never
	// appear in a left side.
	Map<Integer,Set<Integer>> ret = new TreeMap<Integer,Set<Integer>>();
	//initialize
	for (Integer state : states){
	    ret.put(state, new TreeSet<Integer>());
	}
	for (ralretra.util.tuple<Integer> tup : transitions.keySet()){
	    Set<Integer> tup_el= tup.toSet();
	    labtran = transitions.get(tup);
	    for (Integer lab : labtran.keySet()){
		Set<Integer> rights = labtran.get(lab).keySet();
		// toSet is used, so a state occurring twice in one left side is recorded once.
		for (Integer depend : tup_el) ret.get(depend).addAll(rights);
	    }
	}
	return ret;
    }


    /*
      compute the maps out(i) for this bottom-up
     */
    private  Map<Integer,Double> out(Map<Integer,Double> in){
	// Outside weights start at each state's finality, or 0 when it has none.
	Map<Integer,Double> ret = new TreeMap<Integer,Double>();
	Map<Integer,Set<Integer>> depd = revDependencies();
	Set<Integer> cand = new TreeSet<Integer>(depd.keySet());
        //first initialize to finality
	for (Integer elem : cand){
	    if (finality.get(elem) != null) ret.put(elem,finality.get(elem));
	    else ret.put(elem,0.);
	}
	// select chooses the processing order from the candidates and reverse dependencies; each state
	// it returns collects contributions from the rules in which it is a child.
	Integer next= select(cand,depd);
	while (next != null ){
              for (ralretra.util.tuple<Integer> lhs : transitions.keySet()){
	       		// A left side with a state of no inside weight adds nothing; trim removes it.
	       		if (lhs.contains(next) && lhs.covered(in.keySet())){
	       			//for every other element
	       			Double genval = 1.0;
	       			// genval is the product of the other children's inside weights: for (a,b) -> c
	       			// with next = a it is in(b), and out(a) grows by w·in(b)·out(c).
	       			for (Integer elem : lhs) genval *= in.get(elem);
					genval /= in.get(next);
	        		labtran=transitions.get(lhs);
		   		for (Integer label : labtran.keySet()) {
		   			rhtran=labtran.get(label);
					for  (Integer rhs : rhtran.keySet()){
						Double val=rhtran.get(rhs)*genval*ret.get(rhs);
						// The addition repeats once per occurrence of next, so for (a,a) -> c with
						// weight w, genval = in(a) and out(a) grows by 2·w·in(a)·out(c), the
						// derivative of w·in(a)².
						for (Integer elem : lhs) {
							if (elem.equals(next)) ret.put(next,ret.get(next)+val);
						}
					}
				}
			}
	    	}
		next = select(cand,depd,next);
	}
	return ret;
    }


	/**
	 * Starting from in(start_state) = 1, a lexical rule [start] -> x with weight 0.3 gives in(x) =
	 * 0.3, and a rule (x,x) -> y with weight 0.5 then gives in(y) = 0.5·0.3·0.3 = 0.045.
	 */
	private Map<Integer,Double> inside(){
		Map<Integer,Double> in = new TreeMap<Integer,Double>();
		Map<Integer,Set<Integer>> depd= dependencies();
		// Only states that are the target of some rule are candidates for select.
		Set<Integer> cand =new TreeSet<Integer>(depd.keySet());
		in.put(start_state,1.);
		Integer next=select(cand,depd,start_state);
		while (next != null ){
			for (ralretra.util.tuple<Integer> tup : transitions.keySet()){
				//test if everything is covered, if not disregard
				if (tup.covered(in.keySet())){
				//everything is covered
				//now product1 * product 2 * ... prod_n * val
				Double genval = 1.0;
				for (Integer elem : tup) genval *= in.get(elem);
					labtran=transitions.get(tup);
					// Rules under every label from this left side that reach next are summed into
					// in(next).
					for (Integer lab : labtran.keySet()) {
						rhtran=labtran.get(lab);
						if  (rhtran.get(next)!= null){
							Double val=labtran.get(lab).get(next)*genval;
							if (val != null)
							{
								if (in.get(next)==null) 
									in.put(next,val);
								else
									in.put(next,val+in.get(next));                             	
							}
						}
					}
				}
			}
			next = select(cand,depd,next);
		}
		return in;
	}

    /* 
       record dependencies in the form of a map from each state to the
       states of the left hand sides that lead to it
     */
    protected Map<Integer,Set<Integer>> dependencies(){
	// Unlike revDependencies, only targets of some rule get an entry, and the start state has none
	// unless a rule leads back to it.
	Map<Integer,Set<Integer>> ret = new TreeMap<Integer,Set<Integer>>();
	for (ralretra.util.tuple<Integer> tup : transitions.keySet()){
	    labtran = transitions.get(tup);
	    for (Integer lab : labtran.keySet()){
		for (Integer rhs : labtran.get(lab).keySet()){
		    Set<Integer> mapto= ret.get(rhs);
		    if (mapto != null) mapto.addAll(tup.toSet());
		    else ret.put(rhs,tup.toSet());
		}
	    }
	}
	return ret;
    }

    /**
       adds a new state standing for any subtree: for every binary rule a,b -> c
       the rules <a,alpha>, <alpha,b> and <alpha,alpha> -> c are added with the
       rule weight multiplied by the inside weights of the replaced states;
       afterwards the outside weights are added to the finality of all
       X-labelled states
    **/
    protected void subtrees(){
	// Both maps are taken before the alpha state and its rules exist, and finalfinish at the end
	// still uses this outside map.
	Map<Integer,Double> in = inside();
	Map<Integer,Double> out= out(in);

	Set<ralretra.util.tuple<Integer>> lhss = new TreeSet<ralretra.util.tuple<Integer>>(transitions.keySet());
	Set<ralretra.util.tuple<Integer>> altlhss = new TreeSet<ralretra.util.tuple<Integer>>(lhss);
	// can't delete elements from previous key values so we create a copy and then cherry pick 
	for (ralretra.util.tuple<Integer> lhs : altlhss) {
	    // Only left sides of two or more states are extended, and of those just positions 0 and 1
	    // are read.
	    if (lhs.size()<2) lhss.remove(lhs);
	}
	Set<Integer> labs = new TreeSet<Integer>();
	Set<Integer> rhss = new TreeSet<Integer>();
	
	// algoal is the alpha state; the -1 rule [start] -> alpha with weight 1 lets it stand at a
	// leaf, and (alpha,alpha) makes it recursive once the loop fills that rule.
	Integer algoal = newState();
	
	// let alpha go to everything and make self recursive
	if (transitions.get(new ralretra.util.tuple<Integer>(new Integer[]{start_state})) == null) transitions.put( new ralretra.util.tuple<Integer> (new Integer[]{start_state}), new TreeMap<Integer,Map<Integer,Double>>());
	if (transitions.get(new ralretra.util.tuple<Integer>(new Integer[]{start_state})).get(-1) == null) transitions.get(new ralretra.util.tuple<Integer>(new Integer[]{start_state})).put(-1, new TreeMap<Integer,Double>());
	transitions.get(new ralretra.util.tuple<Integer>(new Integer[]{start_state})).get(-1).put(algoal,1.0);
	ralretra.util.tuple<Integer> alpair= new ralretra.util.tuple<Integer>(new Integer[]{algoal,algoal});
	transitions.put(alpair, new TreeMap<Integer,Map<Integer,Double>>());
	transitions.get(alpair).put(-1, new TreeMap<Integer,Double>());
	
	// lhss was fixed before the alpha left sides were added, so the new rules are never extended
	// themselves.
	for (ralretra.util.tuple<Integer> lhs : lhss){
	    // put in alphas
	    ralretra.util.tuple<Integer> alt1 = new ralretra.util.tuple<Integer>(new Integer[]{lhs.at(0),algoal});
	    ralretra.util.tuple<Integer> alt2 = new ralretra.util.tuple<Integer>(new Integer[]{algoal,lhs.at(1)});
	    if (transitions.get(alt1) == null ) {
		transitions.put(alt1, new TreeMap<Integer,Map<Integer,Double>>());
		transitions.get(alt1).put(-1, new TreeMap<Integer,Double>());
	    } else if (transitions.get(alt1).get(-1) == null ) {
		transitions.get(alt1).put(-1, new TreeMap<Integer,Double>());
	    }
	    if (transitions.get(alt2) == null ) {
		transitions.put(alt2, new TreeMap<Integer,Map<Integer,Double>>());
		transitions.get(alt2).put(-1, new TreeMap<Integer,Double>());
	    } else if (transitions.get(alt2).get(-1) == null ) {
		transitions.get(alt2).put(-1, new TreeMap<Integer,Double>());
	    }
	    // For a,b -> c with in(a)=0.2, in(b)=0.5 and w=0.4, the loop adds 0.2 to (a,alpha) -> c,
	    // 0.08 to (alpha,b) -> c and 0.04 to (alpha,alpha) -> c, all under label -1.
	    Double val1= in.get(lhs.at(0) );
	    Double val2= in.get(lhs.at(1) );

	    
	    labtran=transitions.get(lhs);
	    // have to use a hard copy due to concurrent update issues
	    labs.clear(); labs.addAll(labtran.keySet());
	    for (Integer lab : labs){
		rhtran=labtran.get(lab);
		rhss.clear();
		rhss.addAll(rhtran.keySet());
		for (Integer rhs : rhss){
		    // Rules under every label of this left side are merged into the single -1 label of the
		    // alpha left sides, summing when several reach the same target.
		    Double val = rhtran.get(rhs);
		    if (transitions.get(alt1).get(-1).get(rhs) == null) 
			transitions.get(alt1).get(-1).put(rhs,val2*val);
		    else 
			transitions.get(alt1).get(-1).put(rhs,val2*val+transitions.get(alt1).get(-1).get(rhs));
		    
		    if (transitions.get(alt2).get(-1).get(rhs) == null) 
			transitions.get(alt2).get(-1).put(rhs,val1*val);
		    else 
			transitions.get(alt2).get(-1).put(rhs,val1*val+transitions.get(alt2).get(-1).get(rhs));
		    
		    if (transitions.get(alpair).get(-1).get(rhs) == null) 
			transitions.get(alpair).get(-1).put(rhs,val1*val2*val);
		    else 
			transitions.get(alpair).get(-1).put(rhs,val1*val2*val+transitions.get(alpair).get(-1).get(rhs));
		    
		    	
		}
	    }
	    
	}
	finalfinish(out);
    }


    /**
     * Adds the outside weight to the finality of each remaining state that is the target of some
     * -1 rule, summing with finality already set; states with no outside weight are skipped.
     */
    protected void finalfinish(Map<Integer,Double> out){
	Set<Integer> stats= new TreeSet<Integer> (states);
	Set<Integer> xed= xLabeled();
	// only states reached by an X-labelled transition
	stats.retainAll(xed);
	for (Integer stat : stats ){
	    if (out.get(stat)!= null ) {
		if (finality.get(stat) != null) 
		    finality.put(stat,finality.get(stat)+out.get(stat));
		else
		    finality.put(stat,out.get(stat));
	    }
	}
    }


    /**
     * Collects the targets of every label -1 rule under any left side; rhtran is left at the last
     * map read.
     */
    protected Set<Integer> xLabeled(){
	Set<Integer> ret= new TreeSet<Integer>();
	for (ralretra.util.tuple<Integer> lhs :transitions.keySet()){
	    rhtran=transitions.get(lhs).get(-1);
	    if (rhtran != null)
	 	for (Integer rhs : rhtran.keySet()) ret.add(rhs);
	}
	return ret;
    }


    /**
       map the label, then rhss, then left hand sides of rules that end in a final state
    **/
    protected Map<Integer,Map<Integer,Set<ralretra.util.tuple<Integer>>>> labFinalityExtensions(){
	// Nests label, then final target state, then the set of left sides; targets with null or 0.0
	// finality are left out, so a label appears only if one of its rules reaches a final state.
	Map<Integer,Map<Integer,Set<ralretra.util.tuple<Integer>>>> ret= new TreeMap<Integer,Map<Integer,Set<ralretra.util.tuple<Integer>>>>();
	for (ralretra.util.tuple<Integer> lhs :transitions.keySet()){
	    labtran=transitions.get(lhs);
	    for (Integer lab : labtran.keySet()){
		rhtran=labtran.get(lab);
		for (Integer rhs : rhtran.keySet()){
		    Double val = finality.get(rhs);
		    if ((val != null) && (val != 0.)) {
			Map<Integer,Set<ralretra.util.tuple<Integer>>> inter= ret.get(lab);
			if (inter== null){
			    inter= new TreeMap<Integer,Set<ralretra.util.tuple<Integer>>>();
			    ret.put(lab,inter);
			}
			Set<ralretra.util.tuple<Integer>> interset = inter.get(rhs);
			if (interset == null){
			    interset= new TreeSet<ralretra.util.tuple<Integer>>();
			    inter.put(rhs,interset);
			}
			interset.add(lhs);
		    }
		}
	    }
	}
	return ret;
    }




    /**
       checks if there is a transition to a unit and makes a reverse mapping
    **/
    protected Map<Integer,Set<Integer>> unitReverse(){
	// For each left side of fewer than two states, maps each target under any label to the set of
	// states at position 0; lexical rules from the start state therefore put start_state in the
	// set of every state they reach.
	Map<Integer,Set<Integer>> ret = new TreeMap<Integer,Set<Integer>>();
	for (ralretra.util.tuple<Integer> lhs :transitions.keySet()){
	    if (lhs.size() < 2){
		labtran=transitions.get(lhs);
		for (Integer lab : labtran.keySet()){
		    rhtran=labtran.get(lab);
		    for (Integer rhs : rhtran.keySet()){
			Set<Integer> inter =ret.get(rhs);
			if (inter==null) {
			    inter = new TreeSet<Integer>();
			    ret.put(rhs,inter);
			}
			inter.add(lhs.at(0));
		    }
		}
	    }
	}
	return ret;
    }

}
