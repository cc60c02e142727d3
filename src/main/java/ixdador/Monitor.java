/*
 * Links one property and one set of foreach values to a ruler loaded from a class file, and keeps
 * every such monitor in a static set. EventCapture calls monitor to find the monitor for the
 * values bound at a join point, then calls event to hand the values and the event label to its
 * ruler.
 */
package ixdador;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ixdador.rule.Ruler;

public class Monitor{
	private static MySet<Monitor> instances = new MySet<Monitor>();
	private Object foreach;
	private String propertyName;
	private Ruler ruler;
	
	/**
	 * Loads ruler.<propertyName>Ruler from ruler/<propertyName>Ruler.class under the working
	 * directory, or under its parent when that path ends in .jar, and builds it with the values
	 * map. For a property named Lock the file is ruler/LockRuler.class.
	 */
	@SuppressWarnings("rawtypes")
	public Monitor(String propertyName, Set<Object> foreach,Map<String,Object> values) throws Exception{
		this.foreach = foreach;
		this.propertyName = propertyName;
		String targetDirectory = new File(".").getCanonicalPath();
		if (targetDirectory.endsWith(".jar") || targetDirectory.endsWith(".JAR"))
			targetDirectory = targetDirectory.substring(0,targetDirectory.lastIndexOf("/"));		
		ClassLoader cl_old = Thread.currentThread().getContextClassLoader();
		CustomClassLoader ccl = new CustomClassLoader(cl_old);	
		Class clas = ccl.findClass("ruler." + propertyName+"Ruler", targetDirectory + "/ruler/" +propertyName+"Ruler.class");
		Constructor c = clas.getConstructor(Map.class);
		ruler = (Ruler)c.newInstance(values);
	}
	
	/**
	 * A new Monitor and ruler are built on every call. If an equal monitor already exists, that
	 * one is returned and the new one is dropped, so state stays with the first instance.
	 */
	public static Monitor monitor(String propertyName, Set<Object> foreach,Map<String,Object> values) throws Exception{
		Monitor m = new Monitor(propertyName,foreach,values);
		return instances.getOrAdd(m);
	}
	
	public static boolean remove(Monitor monitor){
		if (instances.remove(monitor) != null){
			return true;
		}
		return false;
	}
	
	public static boolean remove(String propertyName){
		Iterator<Monitor> iter = instances.iterator();
		while (iter.hasNext()){
			Monitor m = iter.next();
			if (m.getPropertyName().equals(propertyName)){
				iter.remove();
				instances.remove(m);
			}
		}
		return true;
	}
	
	public void setObject(Object o){
		foreach = o;
	}
	
	public Object getObject(){
		return foreach;
	}

	public String getPropertyName(){
		return propertyName;
	}

	/**
	 * Hashing uses only the foreach value, while equals also compares property names, so equal
	 * monitors still hash alike.
	 */
	public int hashCode(){
		if (foreach == null)
			return 0;
		return foreach.hashCode();
	}
	
	public boolean equals(Object o){
		if (o instanceof Monitor){
			if (!propertyName.equals(((Monitor)o).propertyName))
				return false;
			if (((Monitor)o).getObject() == null){
				if (getObject() == null)
					return true;
				else
					return false;
			}
			return ((Monitor)o).getObject().equals(getObject());
		}
		return false;
	}
	
	public String toString(){
		if (foreach != null)
			return foreach.toString();
		else
			return null;
	}
	
	/**
	 * Variables are set before trigger so the ruler sees this join point's values.
	 */
	public void event(String eventLabel, String method, Map<String,Object> values) throws Exception{
		ruler.setVariables(values);
		ruler.trigger(this,eventLabel,method);
	}
}
