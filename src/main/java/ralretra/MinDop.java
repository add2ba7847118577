/*
 * Builds a binary-rule parser from a PairFst corpus after minimizing and preparing it. Each
 * classvectors key gets a state. A one-symbol key gets a lexical path from start_state, and a
 * longer key gets a rule for each split into two keys that are also classes. Factor entries add
 * such paths and rules aimed at the class of their first mapped key, scaled by its weight.
 * Finality comes from wordWeight; then the corpus reference and lookup maps are dropped, and
 * subtrees() and normalize() run.
 */
package ralretra;

import ralretra.util.tuple;

import java.util.Map;
import java.util.TreeMap;

public class MinDop extends BottomParser {
	protected PairFst data;
	protected Map<Integer,tuple<String> > stateexam;
	protected Map<tuple<String>,Integer> reverseexam;
	
	/**
	 * setFinality reads data and reverseexam, so it must run before data is set to null and the
	 * maps are cleared.
	 */
	public MinDop(PairFst corpus) {
		data = corpus;
		data.minimize();
		data.prepare();
		stateexam = new TreeMap<Integer,tuple<String> >();
		reverseexam = new TreeMap<tuple<String>,Integer>();
		transitions.put(new tuple<Integer>(new Integer[]{start_state}), new TreeMap<Integer,Map<Integer,Double> >());
		constructTransitions();
		setFinality();
		data = null;
		stateexam.clear();
		reverseexam.clear();
		subtrees();
		normalize();
	}

	private void constructTransitions() {
		for(tuple<String> exam : data.classvectors.keySet()) {
			Integer goal = ensureClass(exam);	
			if(exam.size() > 1)
				constructFromExam(goal,exam);
			else
				constructBase(goal,exam);
		}
		constructFactors();
	}

	/**
	 * Gives each distinct string tuple one state, recorded both ways in reverseexam and stateexam.
	 * A split part may get its state here before its own turn in the classvectors loop, and that
	 * state is reused then.
	 */
	protected Integer ensureClass(tuple<String> exam) {
		Integer goal = reverseexam.get(exam);
		if (goal == null) {
			goal = newState();
			reverseexam.put(exam,goal);
			stateexam.put(goal,exam);
		}
		return goal;
	}

	private void constructFactors() {
		for(tuple<String> factor : data.factormap.keySet()) {
			if(factor.size() > 1)
				constructFromFactor(factor);
			else
				constructFactorBase(factor);
		}
	}

	/**
	 * Adds a lexical path: from start_state to a fresh state on the symbol, then an unlabelled
	 * step of weight 1.0 to the class state.
	 */
	public void constructBase(Integer to, tuple<String> base) {
		Integer inter = newState();
		addTransition(new tuple<Integer>(new Integer[]{start_state}), inter, base.get(0), 1.0);
		addTransition(new tuple<Integer>(new Integer[]{inter}), to, -1, 1.0);
	}
	
	/**
	 * Same path shape, aimed at the state of the first key in the factor's map and weighted by
	 * that map's first value.
	 */
	public void constructFactorBase(tuple<String> base) {
		Map<tuple<String>,Double> mapto = data.factormap.get(base);
		Integer goal = reverseexam.get(mapto.keySet().iterator().next());
		Integer inter = newState();
		addTransition(new tuple<Integer>(new Integer[]{start_state}), inter, base.get(0), 1.0);
		addTransition(new tuple<Integer>(new Integer[]{inter}), goal, -1, mapto.values().iterator().next());
	}
	
	private void constructFromExam(Integer goal, tuple<String> exam) {
		constructFromExam(goal,exam,1.0);
	}
	
	/**
	 * For (a,b,c) the splits are (a)+(b,c) and (a,b)+(c); each gets a rule of weight scale only
	 * when both parts are classvectors keys.
	 */
	private void constructFromExam(Integer goal, tuple<String> exam, Double scale) {
		for (int pos = 1; pos < exam.size(); pos++) {
			tuple<String> partone = exam.subtup(0,pos);
			tuple<String> parttwo = exam.subtup(pos);
			if(classtest(partone) && classtest(parttwo)) {
				Integer fromone = ensureClass(partone), fromtwo = ensureClass(parttwo);
				addTransition(new tuple<Integer>(new Integer[]{fromone,fromtwo}),goal,-1,scale);
			}
		}
	}
	
	private boolean classtest(tuple<String> totest) {
		if(data.classvectors.containsKey(totest))
			return true;
		return false;
	}
	
	private void constructFromFactor(tuple<String> exam) {
		Map<tuple<String>,Double> mapto = data.factormap.get(exam);
		constructFromExam(reverseexam.get(mapto.keySet().iterator().next()),
		exam,mapto.values().iterator().next());
	}
	
	/**
	 * Only classes whose wordWeight is above zero become final.
	 */
	private void setFinality() {
		for(tuple<String> exam : reverseexam.keySet()) {
			Double val = data.wordWeight(exam);
			if(val>0)
				finality.put(reverseexam.get(exam), val);
		}
	}
}
