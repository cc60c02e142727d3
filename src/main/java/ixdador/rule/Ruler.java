package ixdador.rule;

import java.util.Map;

import ixdador.Monitor;

/**
 * Interface implemented by dynamically generated ruler classes
 */

public interface Ruler {

	/**
	 * Keys are public field names of the implementing class. Values are assigned to those fields.
	 */
	public void setVariables(Map<String,Object> values)throws Exception;
		
	/**
	 * Called for each captured event. The monitor is used for logging and for removal when the
	 * rule ends.
	 */
	public void trigger(Monitor monitor, String event, String method);
}
