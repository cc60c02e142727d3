/*
 * Advises method and constructor executions outside the monitor's own packages and forwards those
 * matching a registered Event to the Monitor for its logic. Events are stored per logic label in
 * two maps: one for BEFORE events, and one shared by AFTER and ONTHROW events. Event.parse fills
 * the maps through getEvents, and Logic.dispose empties them through remove. The advice does
 * nothing until setDisable(false) is called; after that, check matches each running logic's events
 * against the join point, collects the bound values and passes them on.
 */
package ixdador;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.ConstructorSignature;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.weaver.tools.JoinPointMatch;
import org.aspectj.weaver.tools.PointcutExpression;
import org.aspectj.weaver.tools.PointcutParameter;
import org.aspectj.weaver.tools.ShadowMatch;

@Aspect
public class EventCapture{
	/**
	 * Keyed by logic label in insertion order. Each set holds that logic's BEFORE events.
	 */
	private static Map<String, MySet<Event>> beforeEvents;
	/**
	 * Holds AFTER and ONTHROW events together, so check filters them by position.
	 */
	private static Map<String, MySet<Event>> afterEvents;
	/**
	 * Set to true in the static block, so every advice returns at once until enabled.
	 */
	private static boolean disable;

	/**
	 * Any throwable from the static block is kept here and reported by aspectOf rather than
	 * failing class loading.
	 */
	private static Throwable initFailureCause;
	static {
		try{
			beforeEvents = new LinkedHashMap<String,MySet<Event>>();
			afterEvents = new LinkedHashMap<String,MySet<Event>>();
			disable = true;
			postClinit();
		}catch(Throwable e){
			initFailureCause = e;
		}
	}	
	public EventCapture() {
		super();
	}
	
	/**
	 * Every method and constructor execution outside the ixdador packages is advised, so the
	 * monitor's own calls raise no events.
	 */
	@Before(value = "((execution(* *(..)) || execution(*.new(..))) && (!within(ixdador.*) && (!within(ixdador.re.*) && (!within(ixdador.fsm.*) && (!within(ixdador.rule.*) && !within(ixdador.junit.*))))))", argNames = "")
	public void beforeEvent(JoinPoint thisJoinPoint) {
		if (!EventCapture.isDisable())
			check(thisJoinPoint, Event.Position.BEFORE,null);
	}
	
	/**
	 * The returned value arrives as o and becomes the value of the event's return name.
	 * Constructors are handled by afterEvent instead.
	 */
	@AfterReturning(pointcut = "(execution(* *(..)) && (!within(ixdador.*) && (!within(ixdador.re.*) && (!within(ixdador.fsm.*) && (!within(ixdador.rule.*) && !within(ixdador.junit.*))))))", returning = "o", argNames = "o")
	public void afterReturningEvent(Object o, JoinPoint thisJoinPoint) {
		if (!EventCapture.isDisable())
			check(thisJoinPoint, Event.Position.AFTER,o);
	}
	
	/**
	 * The thrown exception is passed in place of a return value, so an ONTHROW event with a return
	 * name binds the throwable to that name. Only methods are advised here, so constructors raise
	 * no ONTHROW events.
	 */
	@AfterThrowing(pointcut = "(execution(* *(..)) && (!within(ixdador.*) && (!within(ixdador.re.*) && (!within(ixdador.fsm.*) && (!within(ixdador.rule.*) && !within(ixdador.junit.*))))))", throwing = "o", argNames = "o")
	public void afterThrowingEvent(Throwable o, JoinPoint thisJoinPoint) {
		if (!EventCapture.isDisable())
			check(thisJoinPoint, Event.Position.ONTHROW,o);
	}
	
	/**
	 * Constructors give no return value, so the value bound to a return name is null.
	 */
	@After(value = "(execution(*.new(..)) && (!within(ixdador.*) && (!within(ixdador.re.*) && (!within(ixdador.fsm.*) && (!within(ixdador.rule.*) && !within(ixdador.junit.*))))))", argNames = "")
	public void afterEvent(JoinPoint thisJoinPoint) {
		if (!EventCapture.isDisable())
			check(thisJoinPoint, Event.Position.AFTER,null);
	}

	
	/**
	 * Matches the join point against each event of every running logic in the map for this
	 * position. The static ShadowMatch test on the Method or Constructor comes first. The
	 * JoinPointMatch then checks this, target and arguments at run time and yields the parameter
	 * bindings. Join points of any other kind leave jpm null and raise nothing.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	static void check(JoinPoint jp, Event.Position position, Object returnd){
		try{
		Map<String,MySet<Event>> events;
		if (position.equals(Event.Position.BEFORE)){
			events = beforeEvents;
		}
		else{
			events = afterEvents;
		}
		if (events != null)
		{
		for (String propertyName : events.keySet()){
			// A logic that is paused, stopped or not yet started sees no events.
			if (!Logic.get(propertyName).isRunning())
				continue;
			//do the method matching first
			MySet<Event> hse = events.get(propertyName);
			for (Event e : hse){
				// A failure is printed for this event alone, so the other events and logics
				// still see the join point.
				try{
				if (!e.position.equals(position))
					continue;
				
				PointcutExpression pe = e.pointcutexpression;
					
				JoinPointMatch jpm = null; 
				if (jp.getKind().equals("method-execution")){
					MethodSignature signature = (MethodSignature) jp.getSignature();
					Method m = signature.getMethod();
					ShadowMatch sm = pe.matchesMethodExecution(m);
					jpm = sm.matchesJoinPoint(jp.getThis(),jp.getTarget(), jp.getArgs());	
				}
				else if (jp.getKind().equals("constructor-execution")){
					ConstructorSignature signature = (ConstructorSignature) jp.getSignature();
					Constructor m = signature.getConstructor();
					ShadowMatch sm = pe.matchesConstructorExecution(m);
					jpm = sm.matchesJoinPoint(jp.getThis(),jp.getTarget(), jp.getArgs());
				}
					if (jpm != null && jpm.matches()){	
						PointcutParameter[] pps = jpm.getParameterBindings();
						// The foreach bindings pick the monitor instance: Monitor.monitor uses
						// this set, together with the property name, to find or create it.
						Set<Object> foreach = new HashSet<Object>();
						Map<String, Object> values = new LinkedHashMap<String,Object >();
						// Bindings whose names the event does not list are ignored.
						for (PointcutParameter pp: pps){
							if (e.boundForeachVars.contains(pp.getName())){
								values.put(pp.getName(), pp.getBinding());
								foreach.add(pp.getBinding());
							}
							else if (e.boundVariables.contains(pp.getName())){
								values.put(pp.getName(), pp.getBinding());
							}								
						}
						// Example: for "after r = Foo.bar()", a call returning 5 puts r -> 5 in
						// values; if r is also a foreach name, 5 joins the foreach set as well.
						if (e.returnd != null){
							values.put(e.returnd, returnd);
							if (e.l.foreaches.containsKey(e.returnd))
								foreach.add(returnd);
						}
						// The event label is the event's toString, and the method is the join
						// point's short signature.
						Monitor.monitor(propertyName, foreach,values).event(e.toString(),jp.getSignature().toShortString(), values);
			
					}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
				}
		}
		}
		}catch(Exception ex)
		{
			// Errors outside the per-event try, such as those from the logic lookup, are printed
			// and end the check for this join point.
			ex.printStackTrace();
		}
					
	}
	
	public static boolean isDisable() {
		return disable;
	}
	public static void setDisable(boolean disable) {
		EventCapture.disable = disable;
	}
	
	/**
	 * Returns true whether or not the label had events.
	 */
	public static boolean remove(String logicName){
		beforeEvents.remove(logicName);
		afterEvents.remove(logicName);
		return true;
	}
	
	/**
	 * Creates and registers an empty set on first use, so callers can add to the returned set
	 * directly. ONTHROW shares the AFTER map.
	 */
	public static MySet<Event> getEvents(String logicName, Event.Position pos){
		MySet<Event> events;
		if (pos.equals(Event.Position.BEFORE)){
			events = beforeEvents.get(logicName);
			if (events == null){
				events = new MySet<Event>();
				beforeEvents.put(logicName,events);
			}
		}
		else{
			events = afterEvents.get(logicName);
			if (events == null){
				events = new MySet<Event>();
				afterEvents.put(logicName,events);
			}
		}
		return events;
	}
	
	/**
	 * Returns the single instance made in the static block. If that block failed, the exception
	 * carries its cause.
	 */
	public static EventCapture aspectOf(){
	    if (perSingletonInstance == null) {
	      throw new NoAspectBoundException("ixdador_EventCapture",initFailureCause);
	    }
	    return perSingletonInstance;
	 }
	public static boolean hasAspect() {
        if (perSingletonInstance != null){
        	return true;
        }else {
            return false;
        }
    }
	private static void postClinit() {
	   perSingletonInstance = new EventCapture();
	}

	/**
	 * Set by postClinit during static initialisation.
	 */
	public static EventCapture perSingletonInstance;
}
