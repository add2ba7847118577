package ralretra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class Automaton extends SmallGrammarMain{
	/**A ArrayList to save the all States of the Automaton*/
	 protected ArrayList<Integer> states;	
	 protected Integer start_state;
	 int next_state;
	 Map<Integer,Map<Integer,Double>> labtran;									
	 Map<Integer,Double> rhtran;						
	/** Return an Iterator through the States of the Automaton.*/
	public Iterator<Integer> stateIterator(){return states.iterator();}
	
	/**A empty Automaton will be constructed */
	public Automaton(int nex_s){
		
		states = new ArrayList<Integer>();
		num_alph = new TreeMap<Integer,String>();	
		alph_num= new TreeMap<String,Integer>();
		next_state=nex_s;
		// Symbol 0 is reserved for the empty string, so new symbols start at 1.
		num_alph.put(0, "");
		alph_num.put("", 0);
		next_alph=1;
	}
	/*give back the number of the new state*/
	public Integer newState(){
		states.add(next_state);
		int ret = next_state++;
		return ret;
	}
	/*new state with name will build, if there is no state with name in automaton*/
	public void ensureState(Integer state){
		if (!states.contains(state)){
			states.add(state);
			// Keeps newState from later handing out a number already taken here.
			if (next_state<=state) next_state=state+1;
		}
	}
	/**
	 * Give an Element back of the cands-Set (this method should be overrided in the children)
	 * @param cands Set with possible start-points
	 * @param take_from all transitions, where the parse can go
	 * @return will be return an object of cands-set
	 */
	protected Integer select(Set<Integer> cands,Map<Integer, Set<Integer>> take_from){
		return choose(cands, take_from);
	};	
	/**
	 * Give an Element back of the cands-Set (this method should be overrided in the children)
	 * @param cands Set with possible start-points
	 * @param take_from all transitions, that goes to given
	 * @param given Element, that will tested
	 * @return will be return an object of cands-set
	 */
	protected Integer select(Set<Integer> cands,Map<Integer, Set<Integer>> take_from,Integer given){
		return choose(cands, take_from,given);
	};	
	
	/**
	 * Fills each missing entry with the sum over splits of done[num]*done[curr-num]. Entries are
	 * filled in increasing order, so every term is already present. done must hold entry 1 and any
	 * entry below from. With done={1:1.0}, entries 2, 3 and 4 become 1, 2 and 5. Entries already
	 * present are kept.
	 */
	protected void catalanAdd(Map<Integer, Double> done, int from,
			int til) {
		for (int curr = from;curr<=til;curr++) if (done.get(curr)==null){
			double sum = 0.0;
			for (int num = 1;num<curr;num++) 
				sum+=done.get(num)*done.get(curr - num);
			done.put(curr, sum);
		}
		
	}
	
}
