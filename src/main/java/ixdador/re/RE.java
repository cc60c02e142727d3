package ixdador.re;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.RegExp;
import dk.brics.automaton.State;
import dk.brics.automaton.Transition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ixdador.EventCapture;
import ixdador.Logic;
import ixdador.fsm.FSM;

/**
 * Regular Expression
 */

public class RE extends Logic {
	
	/**
	 * EXPECTED_BEHAVIOUR complements the automaton, so the regexp lists allowed traces.
	 * BAD_BEHAVIOUR keeps it as is, so a matching trace is a failure.
	 */
	public enum Matching {EXPECTED_BEHAVIOUR, BAD_BEHAVIOUR}
	
	private FSM fsm;
	
	protected RE(String label, String imports) throws Exception {
		super(label, imports);
	}
	
	/**
	 * Helper method to identify end (blocked) and bad (failure) states
	 * @param s
	 * @return true if there are no transitions to other states
	 */
	private static boolean isBlocked(State s){
		
		//get out of this state
		Set<Transition> transitions = s.getTransitions();
		
		// Self-loops do not count as a way out. A state with only self-loops, or with no
		// transitions, is blocked.
		for (Transition t : transitions)
			if (!t.getDest().equals(s))
				return false;
		
		//got nowhere to go
		return true;
	}
	
	private static String stateName(State initial, State s){
		
		if (s.equals(initial))
			return "start";
		
		// Depends on the automaton library's State.toString marking states as accept or reject. A
		// blocked reject state becomes "end", and a blocked accept state becomes "bad". Those two
		// names are what Transition maps to -| and -X.
		if (s.toString().contains("reject") && isBlocked(s))
			return "end";
		
		if (s.toString().contains("accept") && isBlocked(s))
			return "bad";
		
		// Any other state takes its name from its toString text, up to the first space at or after
		// index 7. Transitions are matched on these names, so each state needs a distinct one.
		return s.toString().substring(0, s.toString().indexOf(" ", 7));
	}

	/**
	 * Finite State Automaton to FSM transformer
	 * @param label the name of the property
	 * @param imports any imports required (except ixdador.*, rule.*), can be null
	 * @param foreach parameter, can be null
	 * @param matching type, specifies if the FSM matches the expected or bad behaviour
	 * @param events, the definitions of events used by the RE (case-sensitive)
	 * @param regexp, the Regular Expression
	 * @return an instance of RE, or null if it could not be built.
	 */
	public static RE create(String label, String imports, String foreach, Matching matching, String[] events, final String regexp){
		
		EventCapture.setDisable(true); //prevent FSM variables from being instrumented
		RE re = null;
		
		try{
			
			re = new RE(label, imports);			
			
			//prepare the event defs
			Map<String, String> defs = new LinkedHashMap<String, String>();
			
			// Each event is written as "name = definition". A name is later looked up by a single
			// character from the automaton, so names longer than one character are never used.
			for(String s : events){
				
				int indxEq = s.indexOf("=");
				String name, definition;
				
				if (indxEq==-1)
					throw new Exception(" = Expected in definition "+s);
				
				name = s.substring(0, indxEq).trim();
				
				if (defs.containsKey(name))
					throw new Exception("Duplicate definition found for "+name);
				
				definition = s.substring(indxEq+1).trim();				
				defs.put(name, definition);
			}			
			
			//Convert the regular expression into an automaton
			Automaton automaton = new RegExp(regexp).toAutomaton();
			
			// Makes the automaton deterministic, so each state has at most one destination for a
			// given character.
			automaton.determinize();

			//Depending on what the user wants to match
			if (matching.equals(Matching.EXPECTED_BEHAVIOUR))
				
					automaton = automaton.complement(); //convert the regular expression to an expected behaviour
			
			// Only live states produce transitions. A state that cannot reach an accepting state
			// is dropped, together with its outgoing edges.
			Set<State> states = automaton.getLiveStates();
			State initial = automaton.getInitialState();
			
			ArrayList<String> trans = new ArrayList<String>();
			
			for (State s : states){
				
				Set<Transition> transitions = s.getTransitions();
				
				for (Transition t : transitions){
					
					char min = t.getMin();
					char max = t.getMax();

					// Character ranges are clamped to 'A'..'z'. Characters outside that range
					// never become events, and the clamped range also covers [ \ ] ^ _ and `.
					if (min < 'A')
						min = 'A';

					if (max > 'z')
						max = 'z';

					for (char x = min;  x <= max; x++){
						
						String xx = Character.toString(x);		

						// A character only counts if it appears somewhere in the regexp text. Such
						// a letter with no definition is an error; any other undefined character
						// there is regexp syntax, such as the brackets of a class.
						if (!defs.containsKey(xx) && regexp.contains(xx) && Character.isLetter(x))
							throw new Exception("No definition found for "+xx);
						
						if (defs.containsKey(xx) && regexp.contains(xx))
							trans.add(stateName(initial, s)+ "  [" + defs.get(xx) + "]  " + stateName(initial, t.getDest()));
					}
				}
			}
			
			if (isVerbose()) System.out.println("Successfully converted re to fsm");
			// The inner FSM is labelled label + "_regexToFsm". Rule.create then adds "_fsmToRules"
			// on top of that.
			re.fsm = FSM.create(re.getLabel()+"_regexToFsm", imports, foreach, trans.toArray(new String[trans.size()]));
		}
		catch(Exception ex){
			
			// Errors are printed, not rethrown. The caller gets null if re or its fsm could not be
			// built.
			ex.printStackTrace();
		}
		if (re != null && re.fsm == null){
			re.dispose();
			re = null;
		}

		EventCapture.setDisable(false);
		return re;
	}	
	
	public static RE create(String label, String imports, Matching matching, String[] events, String regexp) throws Exception {
		
		return create(label, imports, null, matching, events, regexp);
	}
	
	public static RE create(String label, Matching matching, String[] events, String regexp) throws Exception {
		
		return create(label, null, null, matching, events, regexp);
	}
	
	@Override
	public boolean start(){
		
		fsm.start();
		return super.start();
	}	
	
	@Override
	public boolean pause(){
		
		fsm.pause();
		return super.pause();
	}
	
	@Override
	public boolean reset(){
		
		if (fsm != null) fsm.reset();
		return super.reset();
	}
	
	@Override
	public boolean stop(){
		
		if (fsm != null) fsm.stop();
		return super.stop();
	}
	
	@Override
	public boolean dispose(){
		
		if (fsm != null) fsm.dispose();
		return super.dispose();
	}	
}
