/*
 * Builds a BottomParser that shares, not copies, the transitions, finality and states of a given
 * BottomUp automaton.
 */
package ralretra;

public class EmTsg extends BottomParser{

	public EmTsg(BottomUp input){
		transitions=input.transitions;
		finality=input.finality;
		states=input.states;
	}
	
	public void train(String corpus, Double threshold){
	}
	
	public void train(String corpus, Integer times){
	}
}
