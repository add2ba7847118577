/*
 * Node of a weighted parse tree: a leaf holds a terminal number, while an inner node holds a
 * nonterminal number and its sub-parses, with mass equal to its own weight times the masses of all
 * sub-parses. Nodes sort by mass first, then by kind and label, then by sub-parses, and equals
 * follows that order.
 */
package ralretra;

import ralretra.util.tuple;

import java.util.Iterator;
import java.util.Map;

public class Parse implements Comparable<Parse> 
{
	private Integer term;
	private Integer nonterm;
	private tuple<Parse> refs;
	private Double mass;
	
	public Integer getTerm() { return term; }
	public Integer getNonTerm() { return nonterm; }
	public Iterator<Parse> getSubs() { return refs.iterator(); }
	public Parse(Integer t, Double weight) 
	{ term = t; mass = weight; }
	/**
	 * E.g. weight 0.5 over children of mass 0.4 and 0.5 gives mass 0.1, so children must be built
	 * first.
	 */
	public Parse(Integer n, Double weight, Parse... parses) 
	{
		nonterm = n;
		term = null;
		mass = weight;
		for(Parse parse: parses)
		{
			mass *= parse.getMass();
		}
		refs = new tuple<Parse>(parses);
	}
	
	Parse() { }
	
	public Double getMass() { return mass; }
	public Double setMass(Double val) { return (mass = val); }
	
	/**
	 * Prints a leaf as its terminal's string and an inner node as its label, or nothing when the
	 * label is missing, followed by its children in parentheses without separators, e.g. S(ab).
	 */
	public String toString(Map<Integer,String> alphs)
	{
		String ret = new String();
		if(term != null)
		{
			return ret.concat(alphs.get(term));
		}
		else if(nonterm != null)
		{
			
			if(alphs.get(nonterm) != null)
				ret = ret.concat(alphs.get(nonterm));
			else
				ret = ret.concat("");
			ret = ret.concat("(");
			for(Parse parse: refs)
			{
				ret = ret.concat(parse.toString(alphs));
			}
			ret = ret.concat(")");
			return ret;
		}
		return ret;
	}
	
	public int compareTo(Parse o) 
	{
		if(mass.compareTo(o.mass) != 0)
			return mass.compareTo(o.mass);
		// Both compatible
		if(nonterm != null)
		{
			// Other is earlier
			if(o.nonterm == null)
				return 1;
			if(nonterm.compareTo(o.nonterm) != 0)
				return nonterm.compareTo(o.nonterm);
		}
		else // Other is later
			if(o.nonterm != null)
				return -1;
		// Here they match
		if(term != null)
		{
			if(o.term == null)
				return 1;
			return term.compareTo(o.term);
		}
		else
		{
			if(o.term != null)
				return -1;
			return refs.compareTo(o.refs);
		}
	}
	
	public boolean equals(Object ot)
	{
		if (ot.getClass() != this.getClass()) 
			return false;
		Parse o = (Parse) ot;
		if(compareTo(o) == 0)
			return true;
		return false;
	}
}
