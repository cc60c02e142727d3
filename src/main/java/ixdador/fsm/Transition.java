package ixdador.fsm;

/**
 * Helper class for FSM transitions
 * Transitions are of the format: source [event \ condition >> action] destination
 */

public class Transition {

	//prevent instantiation
	private Transition() {}

	/**
	 * Builds one rule string from a transition. For example, "s1 [e \ x>0 >> n++] end" gives
	 * "e\currentState.equals("s1") && x>0-|n++;", followed by a log line and currentState = "end".
	 * A "bad" destination maps to -X, "end" maps to -|, and any other destination maps to -/.
	 */
	public static String parse(String s, FSM fsm)throws Exception{
		
		if (s==null || s.length()==0)
			throw new Exception("Transition cannot be an empty string");

		int indxOpenBrack = s.indexOf("[");

		if (indxOpenBrack==-1)
			throw new Exception("[ expected in "+s);

		String source = s.substring(0, indxOpenBrack).trim();

		//-find the index bounds of the event expression
		int indxCloseBrack = s.indexOf("]");
		
		if (indxCloseBrack==-1)
			throw new Exception("] expected in "+s);

		//-get the destination state
		String destination = s.substring(indxCloseBrack+1).trim();

		//-find the event segment
		String event = s.substring(indxOpenBrack+1, indxCloseBrack).trim();

		//find if a guard, action defined
		int indxAct = event.indexOf(">>");
		String action;

		if (indxAct!=-1){

			action = event.substring(indxAct+2).trim();

			// A single missing trailing semicolon is added, so an action may omit it.
			if (action.length()>0 && !action.endsWith(";"))
				action+=";";
			event = event.substring(0, indxAct).trim();		
		}
		else{ //no action defined
			indxAct = event.length();
			action = "";
		}

		String condition;
		// The guard is looked for once the action is cut off, so a backslash in the action is kept.
		int indxCond = event.indexOf("\\");

		if (indxCond!=-1){

			condition = event.substring(indxCond+1).trim();
			event = event.substring(0, indxCond).trim();
		}
		else
			condition = "true";

		//Build the rule
		return event +"\\currentState.equals(\""+
		source+
		"\") && "+
		condition +

		( destination.equals("bad") ? "-X" : (destination.equals("end") ? "-|" : "-/")) + 

		action +
		
		"\r\n if (Logic.isVerbose()) System.out.println(\"Log: FSM transitioned from \\\"\" + currentState + \"\\\" to \\\""+destination+"\\\"\");" +

		"\r\n currentState = \"" + destination + "\";";
	}
}
