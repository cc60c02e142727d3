/*
 * Base for a property logic: a named object in a static registry that holds its variable and
 * foreach declarations and the imports used to resolve type names in event patterns. The
 * constructor parses the imports and registers the logic under its label, and a duplicate label
 * fails. The running flag, changed by start, pause and stop, decides whether EventCapture passes
 * events to the logic. reset drops its monitors, and dispose also removes its events and its
 * registration, after which every lifecycle call returns false.
 */
package ixdador;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import timers.TimerManager;

public abstract class Logic {
	private static Map<String, Logic> logics = new LinkedHashMap<String, Logic>();
	private static boolean verbose = false;
	/**
	 * Maps a variable name to its declared type name. Event.parse puts the type in the pattern and
	 * binds the name.
	 */
	protected Map<String, String> vars = new LinkedHashMap<String,String>();
	/**
	 * Works like vars, but for foreach variables, whose bound values select the monitor instance.
	 */
	protected Map<String, String> foreaches = new LinkedHashMap<String, String>();
	private String[] packages;
	private String[] classes;
	private String label = "";
	private boolean running = false;
	private boolean disposed = false;
	/**
	 * Registers this logic under its label once its imports parse; timers.Timer is always appended
	 * to the imports.
	 */
	protected Logic(String label, String imports) throws Exception{
		this.label = label;
		if (imports == null)
			imports = "import timers.Timer;";
		else
			imports += " import timers.Timer;";
		setImports(imports);
		initialise();
	}
	
	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public String getLabel(){
		return label;
	}
	
	public String[] getPackages() {
		return packages;
	}

	public String[] getClasses() {
		return classes;
	}

	public static Logic get(String label){
		return logics.get(label);
	}
	
	public static boolean isVerbose(){
		return verbose;
	}
	
	public static void setVerbose(boolean b){
		verbose = b;
	}
	
	public static void initialise(Logic l) throws Exception{
		l.initialise();
	}
	
	/**
	 * Each static lifecycle call returns false for an unknown label, and otherwise returns the
	 * instance call's result.
	 */
	public static boolean start(String label){
		if (logics.containsKey(label)){
			return logics.get(label).start();
		}
		return false;
	}

	public static boolean pause(String label){
		if (logics.containsKey(label)){
			return logics.get(label).pause();
		}
		return false;
	}

	public static boolean reset(String label){
		if (logics.containsKey(label)){
			return logics.get(label).reset();
		}
		return false;
	}

	public static boolean stop(String label){
		if (logics.containsKey(label)){
			return logics.get(label).stop();
		}
		return false;
	}

	public static boolean dispose(String label){
		if (logics.containsKey(label)){
			return logics.get(label).dispose();
		}
		return false;
	}

	public boolean initialise() throws Exception{
		if (label == null)
			label = toString();
		// Labels are unique across all logics; checking before put means an existing logic is
		// never replaced.
		if (logics.containsKey(label)){
			throw new Exception("Logic with same name already exists");
		}
		logics.put(getLabel(), this);
		return true;
	}
	
	public boolean start(){
		if (disposed)
			return false;
		running = true;
		return true;
	}

	public boolean pause(){
		if (disposed)
			return false;
		running = false;
		return true;
	}

	public boolean reset(){
		if (disposed)
			return false;
		// Clears the timer assertion state before the monitors for this label are removed.
		TimerManager.getAndResetTimerAssertion();
		return Monitor.remove(label);
	}

	public boolean stop() throws AssertionError{
		if (disposed)
			return false;
		reset();
		running = false;
		return true;
	}

	public boolean dispose() throws AssertionError{
		if (disposed)
			return false;
		// stop resets first, so monitors are gone before the events and the registration are
		// removed.
		stop();
		disposed = true;
		EventCapture.remove(label);
		logics.remove(label);
		return true;			
	}
	
	/**
	 * Example: "import a.b.*; import a.C; import timers.Timer;" gives packages [a.b.] and classes
	 * [a.C, timers.Timer]. A star anywhere but at the end throws, and text left after the last
	 * semicolon makes the parse fail.
	 */
	public void setImports(String imports) throws Exception{
		if (imports != null){
			ArrayList<String> classes = new ArrayList<String>();
			ArrayList<String> packages = new ArrayList<String>();
			while (imports.indexOf("import") != -1){
				if (imports.indexOf(";") == -1)
				{
					break;
				}
				// The offset 7 skips the word import and the space after it.
				String imp = imports.substring(imports.indexOf("import")+7, imports.indexOf(";")).trim();
				imports = imports.substring(imports.indexOf(";")+1).trim();
				if (imp.indexOf("*") == imp.length()-1){
					packages.add(imp.substring(0,imp.length()-1));
				}
				else if (imp.indexOf("*") != -1){
					throw new Exception("invalid import " + imp);
				}
				else{
					classes.add(imp);
				}
			}
			if (imports.trim().length() > 0)
			{
				throw new Exception("Imports were not successfully parsed");						
			}
			this.classes = classes.toArray(new String[classes.size()]);
			this.packages = packages.toArray(new String[packages.size()]);
		}
		else
		{
			// These assign the fields, because the local lists exist only inside the branch above.
			classes = new String[0];
			packages = new String[0];							
		}				
	}
}
