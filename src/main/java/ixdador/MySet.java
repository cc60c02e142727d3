/*
 * Maps each item to itself, so get and getOrAdd return the stored instance equal to the probe
 * rather than the probe itself; Event and Monitor rely on this to reuse cached objects. Iteration
 * follows HashMap order.
 */
package ixdador;

import java.util.HashMap;
import java.util.Iterator;

public class MySet<T> implements Iterable<T>{
	private HashMap<T,T> items = new HashMap<T,T>();
	
	public boolean contains(T item){
		return items.containsKey(item);
	}
	
	public boolean add(T item){
		if (!items.containsKey(item)){
			items.put(item,item);
			return true;
		}
		else
			return false;
	}
	
	public T get(T item){
		return items.get(item);
	}
	public T remove(T item){
		return items.remove(item);
	}
	
	public T getOrAdd(T item){
		if (items.containsKey(item))
			return items.get(item);
		else{
			items.put(item,item);
			return item;
		}
	}
	
	public Iterator<T> iterator() {
		return items.keySet().iterator();
	}
	public String toString(){
		return items.keySet().toString();
	}
}
