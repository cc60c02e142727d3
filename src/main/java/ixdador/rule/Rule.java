package ixdador.rule;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import ixdador.Event;
import ixdador.EventCapture;
import ixdador.Logic;

public class Rule extends Logic {

	/**
	 * The operator in a rule selects the Type: -> gives NORMAL, -| gives END, -X gives BAD, and -/
	 * gives RET.
	 */
	enum Type {NORMAL, BAD, END, RET};
	
	protected Rule(String label, String imports) throws Exception {
		super(label, imports);
	}
	
	/**
	 *  Java Compiler
	 * @param classPath : the classpath (e.g. System.getProperty("java.class.path") under jdk)
	 * @param targetFolder : the target folder for the generated classes
	 * @param files : files to compile
	 * @throws java.lang.Exception
	 */
    @SuppressWarnings("resource")
	private static void compile(String classPath, String targetFolder, File[] files) throws Exception {
    	
    	JavaCompiler compiler = ToolProvider.getSystemJavaCompiler(); 
    	if (compiler == null) 
    		throw new Exception("Problem encountered... seems you are not running on a JDK");

    	//Prepare the classpath and destination folder as compiler arguments
    	List<String> optionList = new ArrayList<String>(); 
    	optionList.addAll(Arrays.asList("-classpath", classPath)); 
    	optionList.addAll(Arrays.asList("-d", targetFolder)); 

    	StandardJavaFileManager sjfm = compiler.getStandardFileManager(null, null, null); 
    	Iterable<? extends JavaFileObject> fileObjects = sjfm.getJavaFileObjects(files); 
    	
    	JavaCompiler.CompilationTask task = compiler.getTask(null, null, null, optionList, null, fileObjects); 

    	// A null writer sends compiler diagnostics to System.err. Only the overall result decides
    	// whether this throws.
    	boolean compiled = task.call();
    	sjfm.close();
    	if (!compiled)
    	      throw new Exception("Compilation failed :'(");
    }   
    
	/**
	 * Rule Generator
	 * @param label the name of the property
	 * @param imports any imports required (except ixdador and rule.*), can be null
	 * @param foreach parameters, each defined in the format {type name}
	 * @param variables variable declarations (with optional assignments) as an array
	 * @param rules the rules as an array
	 * @return an instance of the generated Rule, or null if it could not be built
	 */
	public static Rule create(String label, String imports, String[] foreach, String[] variables, String[] rules) {
		
		EventCapture.setDisable(true); //prevent Rule variables from being instrumented
		Rule rule = null;
		
		try{
			
			//Try instantiate the class
			rule = new Rule(label, imports);
			// The label becomes part of a class name in package ruler, so it must be a valid Java
			// identifier.
			String newClassName = label+"Ruler";

			//Generate the Rules code
			StringBuilder sb = new StringBuilder();

			// The imports text is inserted verbatim, so it must hold complete import statements,
			// including their semicolons.
			sb.append(
					"package ruler;\r\n\r\n" +
					" import ixdador.rule.*;\r\n" +
					" import ixdador.*;\r\n" +
					" import java.util.Map;\r\n" +
					" import timers.Timer;\r\n" +
					" import timers.TimerManager;\r\n" + 
	                (imports!=null ? imports : "") +
					"\r\n\r\n public class " + newClassName + " implements Ruler {" +
					"\r\n");			
			
			//Add the foreach parameter if specified
			for (String s : foreach){
				
				// Splits at the first space. For example, "String user" gives type String and name
				// user.
				int indxSpace = s.indexOf(" ");
				String name, type;
				
				if (indxSpace==-1)
					throw new Exception("Type and variable name expected "+s);
				
				name = s.substring(indxSpace+1).trim();
				
				// foreach and variable names are kept apart; both become fields, so the variables
				// below may not repeat a foreach name.
				if (rule.foreaches.containsKey(name))
					throw new Exception("Duplicate definition found for "+name);
				
				type = s.substring(0, indxSpace).trim();
				
				rule.foreaches.put(name, type);
				// Fields are public because the generated setVariables assigns them through
				// getField, which only sees public fields. The map keys must therefore equal these
				// names.
				sb.append("\r\n   public "+type+" "+name+";");
			}
			
			//Add the variable declarations
			for (String s : variables){
				
				// The format is "type name[=init]". For example, "int count=0" gives type int,
				// name count and init 0. The type ends at the first space, and the name ends at
				// the first "=".
				int indxSpace = s.indexOf(" ");
				
				if (indxSpace==-1)
					throw new Exception("Type and variable name expected "+s);
				
				int indxEq = s.indexOf("=");
				String init = null;
				String name, type;
				
				if (indxEq!=-1)
					init = s.substring(indxEq+1).trim();
				else indxEq = s.length();
				
				name = s.substring(indxSpace+1, indxEq).trim();
				
				if (rule.vars.containsKey(name) || rule.foreaches.containsKey(name))
					throw new Exception("Duplicate definition found for "+name);
				
				type = s.substring(0, indxSpace).trim();
				
				rule.vars.put(name, type);
				
				if (init==null)
					sb.append("\r\n   public "+type+" "+name+";");
				else{
					
					// A semicolon is added only when the initializer does not already end with
					// one.
					if (init.endsWith(";"))
						sb.append("\r\n   public "+type+" "+name+"="+init);
						else
					sb.append("\r\n   public "+type+" "+name+"="+init+";");
				}
			}
				
			//Add the constructor, setVariables and trigger methods
			sb.append("\r\n\r\n public " + newClassName + 
					  "(Map<String,Object> foreach)throws Exception{" +
					  "\r\n    setVariables(foreach);" +
					  "\r\n }" +
					  "\r\n public void setVariables(Map<String,Object> values)throws Exception {" +
					  "\r\n   for (String s : values.keySet())" +
					  "\r\n      this.getClass().getField(s).set(this, values.get(s));" +
					  "\r\n }" +
					  "\r\n public void trigger(Monitor monitor, String event, String method){" +
					  "\r\n   TimerManager.getAndResetTimerAssertion();");

			//Process all the rules
			for (String r : rules){

				int indxCondition, indxArrow, indxEnd, indxFail, indxRet, indxAction;

				// Grammar: event \ condition OP action, where OP is one of -> -| -X -/. Each part
				// is optional.
				indxCondition = r.indexOf("\\"); 
				indxArrow = r.indexOf("->");
				indxEnd = r.indexOf("-|");
				indxFail = r.indexOf("-X");
				indxRet = r.indexOf("-/");
				
				Type type = Type.NORMAL;
				indxAction = -1;
				int cnt = 0;
				
				if (indxArrow!=-1){ indxAction=indxArrow; cnt++;}
				
				if (indxEnd!=-1){ indxAction=indxEnd; cnt++; type=Type.END;}
				
				if (indxFail!=-1){ indxAction=indxFail; cnt++;type=Type.BAD;}
				
				if (indxRet!=-1){ indxAction=indxRet; cnt++;type=Type.RET;}
				
				// The first backslash must come before the operator. With no backslash at all,
				// indxCondition is -1 and the check passes.
				if (cnt!=0 && indxAction<indxCondition)
					throw new Exception("\\ expected before ->,-X,-|,-/ in "+r);
				
				// Any text that contains two different operators is rejected, including text
				// inside the action.
				if (cnt>1)
					throw new Exception("cannot use more than one of -> -| -X -/ in " + r);
					
				String action = "";
				
				if (cnt!=0){
					
					//-get the next action i.e. extract any action 
					action = r.substring(indxAction+2).trim();
					
					// A single missing trailing semicolon is added, so an action may omit it.
					if (action.length()>0 && !action.endsWith(";"))
						action+=";";

					//-get the rest of the rule
					r = r.substring(0, indxAction);
				}
				
				//prep the condition
				String condition = "true";
				
				if (indxCondition!=-1){
					
					condition = r.substring(indxCondition+1).trim();
					
					// An empty guard such as "e \ -> x" behaves as true.
					if (condition.length()==0)
						condition = "true";
					
					r = r.substring(0, indxCondition);
				}
				
				//prep event
				String event = r.trim();
				Event e = null; 

				if (event.length()>0){

					e = Event.parse(event, rule);
					
					// The guard is inserted as Java source. It can refer to the fields declared
					// above and to trigger's parameters.
					sb.append("\r\n   if (event.equals(\"" + e.toString() + "\") && "+condition+")" +
							  "\r\n   { ");					
				}
				else{
					
					//No event to match, hence this is only the guard
					sb.append("\r\n   if (" + condition + ")" + 
							  "\r\n   { ");				
				}
				
				//Now add the action
				sb.append("\r\n" + action);
				sb.append("\r\n if (Logic.isVerbose()) System.out.println(\"Log: Rule[\"+monitor.getPropertyName()+\"] (\" + monitor + \") triggered on \\\"\"+ event + \"\\\" matching \\\"\" + method + \"\\\"\");");

				//Handle END, BAD, RET actions if present
				if (type.equals(Type.END)){

					// END removes the monitor, so it receives no further events.
					sb.append("\r\n  Monitor.remove(monitor);");
					sb.append("\r\n if (Logic.isVerbose()) System.out.println(\"Log: Rule[\"+monitor.getPropertyName()+\"] (\" + monitor + \") ended ok\");");
				}
				else if (type.equals(Type.BAD)){

					sb.append("\r\n if (Logic.isVerbose()) System.out.println(\"Log: Rule[\"+monitor.getPropertyName()+\"] (\" + monitor + \") reached a bad state\");");
					// This assert only fails when the JVM runs with assertions enabled (-ea).
					sb.append("\r\n  assert false: \"Log: Rule[\" + monitor.getPropertyName()+\"] (\" + monitor + \") reached bad state\";");
				}

				// Non-NORMAL rules return, so later rules do not see this event. NORMAL rules fall
				// through, so several of them can fire on one event in declaration order.
				if (!type.equals(Type.NORMAL))
					sb.append("\r\n  return;");
				
				sb.append("\r\n }");
			}
			
			//Finish the trigger method
			sb.append("\r\n}");
			
			//Finish the rule class
			sb.append("\r\n}");

			//Begin the writing process and compilation
			String targetDirectory =  new File(".").getCanonicalPath();

			// When the working path is a jar, its parent directory is used instead. The parent is
			// found by the last "/".
			if (targetDirectory.endsWith(".jar") || targetDirectory.endsWith(".JAR"))
				targetDirectory = targetDirectory.substring(0, targetDirectory.lastIndexOf("/"));

			// The source is written to the target directory, and -d places the compiled class
			// under its ruler package folder there.
			String targetFile = targetDirectory+"/"+newClassName+".java";
			PrintWriter pw = new PrintWriter(targetFile); 
			pw.write(sb.toString());
			pw.close();

			// Compiles against the running classpath so that ixdador and timers resolve.
			String classPath = System.getProperty("java.class.path");

			compile(classPath, targetDirectory, new File[]{new File(targetFile)});
		}
		catch(Exception ex){
			
			// Errors are printed, and the caller gets null: a rule whose class was not built is
			// disposed, which frees its label.
			ex.printStackTrace();
			if (rule != null)
				rule.dispose();
			rule = null;
		}
		
		EventCapture.setDisable(false);
		return rule;
	}
	
	/**
	 *  Generate a final implementation of a Java Rules Class
	 * @param imports, any imports required (except ixdador.* and rule.* packages), null if none
	 * @param foreach, the variables used for parameterizing the Monitor, these could be set when the monitor is created 
	 * @param rules as an array
	 */
	public static Rule create(String label, String imports, String foreach, String[] variables, String[] rules){

		// Wraps the single foreach parameter into the array form.
		return create(label, imports, new String[]{foreach}, variables, rules);
	}
	
	public static Rule create(String label, String imports, String[] variables, String[] rules) {
		
		return create(label, imports, new String[]{}, variables, rules);
	}
	
	public static Rule create(String label, String[] variables, String[] rules) {
		
		return create(label, null, new String[]{}, variables, rules);
	}
	
	public static Rule create(String label, String imports, String foreach, String[] rules){

		return create(label, imports, new String[]{foreach}, new String[]{}, rules);
	}
	
	public static Rule create(String label, String imports, String[] rules) {
		
		return create(label, imports, new String[]{}, new String[]{}, rules);
	}
	
	public static Rule create(String label, String[] rules) {
		
		return create(label, null, new String[]{}, new String[]{}, rules);
	}
}
