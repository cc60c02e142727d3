package timers;

/**
 * A timer that a property declares as a variable, e.g. Timer t = new Timer(200) (milliseconds).
 * Once started, timeout() runs on the timer's own thread when the time is up, unless the timer
 * is stopped first, so that "after t.timeout()" is an event.
 */
public class Timer {
	private long millis;
	private Thread thread;

	public Timer(long millis){
		this.millis = millis;
	}

	/**
	 * Starts the timer, restarting it if it is running.
	 */
	public synchronized void start(){
		stop();
		thread = new Thread(this::run);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop(){
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	/**
	 * Run on the timer's thread when the time is up.
	 */
	public void timeout(){
	}

	/**
	 * An AssertionError that leaves timeout() is handed to TimerManager.
	 */
	private void run(){
		try{
			Thread.sleep(millis);
		}catch(InterruptedException ex){
			return;
		}
		synchronized (this){
			if (thread != Thread.currentThread())
				return;
			thread = null;
		}
		try{
			timeout();
		}catch(AssertionError assertion){
			TimerManager.setTimerAssertion(assertion);
		}
	}
}
