package timers;

/**
 * Keeps the AssertionError that a timer raised on its own thread, so that it is thrown on the
 * monitored program's thread at the property's next event, reset or stop.
 */
public class TimerManager {
	private static AssertionError timerAssertion;

	public static synchronized void setTimerAssertion(AssertionError assertion){
		timerAssertion = assertion;
	}

	/**
	 * Throws the AssertionError kept since the last call and clears it; with none kept it does
	 * nothing.
	 */
	public static synchronized void getAndResetTimerAssertion() throws AssertionError{
		AssertionError assertion = timerAssertion;
		timerAssertion = null;
		if (assertion != null)
			throw assertion;
	}
}
