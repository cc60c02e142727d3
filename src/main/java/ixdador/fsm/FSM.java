package ixdador.fsm;

import ixdador.EventCapture;
import ixdador.Logic;
import ixdador.rule.Rule;

/**
 * Finite State Machine
 */

public class FSM extends Logic {

	private Rule rule;
	
	protected FSM(String label, String imports) throws Exception {
		super(label, imports);
	}
	
	/**
	 * Finite State Machine to Rule Generator
	 * @param label the name of the property
	 * @param imports any imports required (except ixdador.*, rule.*), can be null
	 * @param foreach parameter, can be null
	 * @param variables the declared variables (with optional assignments)
	 * @param transitions the transitions of the FSM
	 * @return an instance of FSM, or null if it could not be built
	 */
	public static FSM create(String label, String imports, String foreach, String[] variables, String[] transitions){
		
		// Capture stays off while the generated rule and its fields are built. It is turned back
		// on below the catch, so an Exception thrown while building still re-enables it.
		EventCapture.setDisable(true); //prevent FSM variables from being instrumented
		FSM fsm = null;
		
		try{
			
			//Try to create the FSM instance
			fsm = new FSM(label, imports);
			
			String[] foreachParam;

			//Check to see if the foreach is provided, if so prepare for Rule creation
			if (foreach!=null && foreach.length()>0){

				// Only the presence of a space is checked here, e.g. "String user". Rule.create
				// later splits at that first space into type and name.
				int indx = foreach.indexOf(" ");
				if (indx==-1)
					throw new Exception("variable type and name expected in foreach parameter");

				// Passed as a one-element array because Rule.create accepts several foreach
				// parameters.
				foreachParam = new String[]{foreach};
			}
			else
				foreachParam = new String[]{};

			//Parse the FSM's transitions and convert into rules
			String[] rules=null;

			if (transitions!=null && transitions.length>0){

				// One rule per transition, kept in the same order.
				rules = new String[transitions.length];
				int cnt =0;
				
				for (String s : transitions)
					rules[cnt++] = Transition.parse(s, fsm);
				
				//an internal variable to hold the current state of the FSM rule
				String[] variablesPlusCurrentState = new String[variables.length + 1];
				System.arraycopy(variables, 0, variablesPlusCurrentState, 0, variables.length);
				// Every machine begins in the state named "start", so the transitions must use
				// "start" as the source name of the initial state.
				variablesPlusCurrentState[variables.length] = "String currentState=\"start\"";

				//now create the rules
				fsm.rule = Rule.create(label+"_fsmToRules", imports, foreachParam, variablesPlusCurrentState, rules);

				if (isVerbose()) System.out.println("Successfully converted fsm to rules");
			}
			else
				throw new Exception("At least one transition expected");
		}
		catch(Exception ex){

			// Errors are printed, not rethrown. The caller gets null if the FSM or its rule
			// could not be built.
			ex.printStackTrace();
		}
		if (fsm != null && fsm.rule == null){
			fsm.dispose();
			fsm = null;
		}
		
		EventCapture.setDisable(false);
		return fsm;		
	}
	
	/**
	 * Overloads pass an empty variable list and default the missing imports and foreach to null.
	 */
	public static FSM create(String label, String imports, String foreach, String[] transitions){
		
		return create(label, imports, foreach, new String[]{}, transitions);
	}
	
	public static FSM create(String label, String imports, String[] transitions){
		
		return create(label, imports, null, new String[]{}, transitions);
	}
	
	public static FSM create(String label, String[] transitions){
		
		return create(label, null, null, new String[]{}, transitions);
	}	
	
	/**
	 * Lifecycle calls go to the generated rule first, then to Logic's own state.
	 */
	@Override
	public boolean start(){
		
		rule.start();
		return super.start();
	}	
	
	@Override
	public boolean pause(){
		
		rule.pause();
		return super.pause();
	}
	
	@Override
	public boolean reset(){
		
		if (rule != null) rule.reset();
		return super.reset();
	}
	
	@Override
	public boolean stop(){
		
		if (rule != null) rule.stop();
		return super.stop();
	}
	
	@Override
	public boolean dispose(){
		
		if (rule != null) rule.dispose();
		return super.dispose();
	}	
}
