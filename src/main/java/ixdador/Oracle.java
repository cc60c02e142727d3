/*
 * Groups logics and applies each lifecycle call to all of them in the given order, ignoring their
 * individual results and returning true.
 */
package ixdador;

public class Oracle{
	private Logic[] logics;
	public Oracle(Logic ... logics){
		this.logics = logics;		
	}
	
	public boolean start(){
		for (Logic l : logics)
			l.start();
		return true;
	}
	
	public boolean stop(){
		for (Logic l : logics)
			l.stop();
		return true;
	}

	public boolean reset(){
		for (Logic l : logics)
			l.reset();
	    return true;
	}

	public boolean dispose(){
		for (Logic l : logics)
			l.dispose();
		return true;
	}

}
