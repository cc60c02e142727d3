/*
 * Parses a textual event description into an Event holding an AspectJ pointcut expression, and
 * caches each parsed event per logic and position so that repeated descriptions share one
 * instance. parse strips the position keyword, an optional return binding, the type, the method
 * and the bracketed parameters. It then maps names that the Logic declares as variables or foreach
 * variables to their declared types and records them as bindings. The pattern is parsed with the
 * logic's imports and bound names, and EventCapture later matches join points against it.
 */
package ixdador;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ixdador.fsm.FSM;

import org.aspectj.weaver.reflect.ReflectionWorld;
import org.aspectj.weaver.tools.PointcutExpression;

public class Event{
	public enum Position{BEFORE,AFTER,ONTHROW};
	public Position position;
	private String type;
	private String method;
	private ArrayList<String> parameters = null;
	public String returnd;
	/**
	 * Set once in parse. A pattern that fails to parse leaves no Event in the cache.
	 */
	public PointcutExpression pointcutexpression;
	/**
	 * Names in the description that the logic declares in vars. A name found in foreaches goes to
	 * boundForeachVars instead, never to both.
	 */
	public Set<String> boundVariables = new HashSet<String>();
	public Set<String> boundForeachVars = new HashSet<String>();
	public Logic l;
	
	private Event(){super();}
	
	/**
	 * Equality and hashing both use toString, so two events are equal exactly when position,
	 * return name, type, method and parameter list print the same; the per-logic cache in parse
	 * depends on this.
	 */
	public int hashCode(){
		return toString().hashCode();
	}
	
	public String toString(){
		return position + " " + (returnd != null ? returnd + " = " : "") +type + "." +  method + (parameters != null ? "(" + parameters + ")" : "");
	}
	public boolean equals(Object o){
		if (o instanceof Event)
			return o.toString().equals(toString());
		else
			return false;
	}
	
	/**
	 * Copies A and then B into one array, each in its set's iteration order.
	 */
	public static String[] concat(Set<String> A, Set<String> B) {
	   int aLen = A.size();
	   int bLen = B.size();
	   String[] C= new String[aLen+bLen];
	   int c = 0;
	   for (String a : A){
		   C[c++] = a;
	   }
	   for (String a : B){
		   C[c++] = a;
	   }
	   return C;
	}
	
	/**
	 * Example: "after r = Foo.bar(x, y)" gives position AFTER, returnd r, type Foo, method bar and
	 * parameters [x, y]; when none of these names is declared, the pattern is execution( *
	 * Foo.bar(..)) && args( x,y).
	 */
	public static Event parse(String s, Logic l) throws Exception{
		s = s.trim();
		Event e = new Event();
		e.l = l;
		int indxBefore = s.indexOf("before ");
		int indxAfter = s.indexOf("after ");
		int indxThrow = s.indexOf("onthrow ");
		if (indxBefore == 0){
			e.position = Position.BEFORE;
			s = s.substring(7);
		}
		else if (indxAfter == 0){
			e.position = Position.AFTER;
			s = s.substring(6);
		}
		else if (indxThrow == 0){
			e.position = Position.ONTHROW;
			s = s.substring(8);
		}
		else{
			// With no keyword the event is AFTER and the whole string is kept.
			e.position = Position.AFTER;
		}
		
		int indxEq = s.indexOf("=");
		if (indxEq != -1){
			if (e.position.equals(Position.BEFORE)){
				throw new Exception("Matching return value is incompatible with BEFORE events");
			}
			e.returnd = s.substring(0,indxEq).trim();
			s = s.substring(indxEq+1);	
		}
		
		int indxDot = s.indexOf(".");
		int indxOpenBrack = s.indexOf("(");
		int indxCloseBrack = s.indexOf(")");
		
		// Without a dot indxDot is -1, so the method below starts at index 0 and the type matches
		// any class.
		if (indxDot != -1)
			e.type = s.substring(0,indxDot).trim();
		else
			e.type = "*";

		if (indxOpenBrack  == -1)
			e.method = s.substring(indxDot+1,s.length()).trim();
		else
			e.method = s.substring(indxDot+1, indxOpenBrack).trim();
		
		if (e.method.length() == 0)
			e.method = "*";
		
		if (e.method.equals("new") && e.returnd != null){
			throw new Exception("Matching on RETURN is incompatible with constructors");
		}
		
		if (indxOpenBrack != -1){
			e.parameters = new ArrayList<String>();
			String t = s;
			if (indxCloseBrack == -1)
				throw new Exception(") Expected in " + s);
			// Turning ) into a comma lets the loop find the end of the last parameter with the
			// same search it uses for the others.
			t = t.replace(")", ",");			
			int indxCommaOld = indxOpenBrack;
			int indxComma = t.indexOf(",",indxOpenBrack);
			// split the bracketed parameter list on commas, the closing bracket acting as the last separator
			do{
				String param = null;
				if (indxComma == -1)
					param = s.substring(indxCommaOld+1, indxCloseBrack).trim();
				else
					param = s.substring(indxCommaOld+1, indxComma).trim();
				// Empty entries, as in "bar()", are dropped, so an empty bracket gives an empty
				// but non-null list.
				if (!param.equals(""))
					e.parameters.add(param);
				indxCommaOld = indxComma;					
			}
			while ((indxComma = t.indexOf(",", indxComma+1)) != -1);
		}
		// The lookup uses the new event's toString, so a description that prints the same returns
		// the earlier instance with its already parsed pointcut.
		MySet<Event> events = EventCapture.getEvents(l.getLabel(),e.position);
		if (events.contains(e)){
			return events.get(e);
		}
		
		String target = e.type;
		String params = "";
		if (!e.type.equals("*")){
			// A foreach variable wins over a plain variable of the same name. In either case the
			// pattern names the declared type and the event records the binding.
			if (l.foreaches.containsKey(e.type)){
				target = l.foreaches.get(e.type);
				e.boundForeachVars.add(e.type);
			}
			else if (l.vars.containsKey(e.type)){
				target = l.vars.get(e.type);
				e.boundVariables.add(e.type);
			}
		}
		if (e.parameters != null){
			if (e.parameters.size() != 0){
				for (String p : e.parameters){
					if (l.foreaches.containsKey(p)){
						params += p + ",";
						e.boundForeachVars.add(p);
					}
					else if (l.vars.containsKey(p)){
						params += p + ",";
						e.boundVariables.add(p);
					}
					else
						params += p + ",";
				}
			}
			else{
				// This single space is removed by the trailing-character cut below, which gives
				// args( ).
				params = " ";
			}
		}
		String pattern =null ;
		if (e.method.equals("new"))
			pattern = "execution(" + target + "." + e.method + "(..))";
		else
			pattern = "execution( * " + target + "." + e.method + "(..))";
		
		if (e.boundForeachVars.contains(e.type) || e.boundVariables.contains(e.type)){
			pattern += " && target(" + e.type + ")";
		}
		
		if (e.parameters != null)
		{
			pattern += " && args( ";
			pattern += params;
			// Drops the trailing comma left by the loop above, or the single space for an empty
			// list.
			pattern = pattern.substring(0,pattern.length()-1) + ")";
		}
		
		if (FSM.isVerbose()){
			System.out.println("Log: Formed pattern " + pattern);
		}
		try {
			// Bound variables come first, then foreach variables.
			String[] parameterBindings = concat(e.boundVariables, e.boundForeachVars);
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			MyPointcutParser pp = new MyPointcutParser(new ReflectionWorld(cl), l.getPackages(), l.getClasses(), parameterBindings);
			PointcutExpression pe = pp.parsePointcutExpression(pattern);
			e.pointcutexpression = pe;
			if (FSM.isVerbose())
				System.out.println("Log: Parsed pointcut " + pe.getPointcutExpression());
		} catch (Exception ex) {
			System.out.println("Failed on pattern " + pattern);
			// The pattern is printed before the rethrow, and the event is not cached.
			throw ex;
		}

		events.add(e);
		return e;
	}
	
}
