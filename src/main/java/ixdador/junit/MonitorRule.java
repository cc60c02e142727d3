package ixdador.junit;

import ixdador.Logic;

import org.junit.rules.MethodRule;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;

/**
 * JUnit4 MethodRule for Monitor annotation
 */

public final class MonitorRule implements MethodRule { 

	/**
	 * Wraps each test method so that its listed monitors run only for the duration of that test.
	 */
	@Override
	public Statement apply(final Statement statement, final FrameworkMethod frameworkMethod, Object o) {
	
		return new Statement() {
			
			@Override
			public void evaluate() throws Throwable {
				
				Monitor monitor = frameworkMethod.getAnnotation(Monitor.class);
				
				if (monitor != null) {
					
					String[] monitorName = monitor.value();
					
					// If a start call throws, the test is not run and no stop is called, because
					// the try is entered only after all starts succeed.
					for (String s: monitorName) Logic.start(s); //start the monitors specified in the annotation
					
					try {
						//run the test
						statement.evaluate();
					}
					finally {

						for (String s: monitorName) Logic.stop(s); //stop the monitors even if an error occurs
					}
				}
				else {
					//no monitors, just run the test
					statement.evaluate();
				}
			}
		};
	}
}
