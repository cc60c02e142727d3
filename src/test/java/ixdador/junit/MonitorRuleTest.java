/*
 * Runs the nested Annotated class through JUnitCore to check that MonitorRule runs the logic named
 * in @Monitor only for the annotated test: monitored should fail on the NoBalance rule, and
 * unmonitored should pass.
 */
package ixdador.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import bank.Account;

public class MonitorRuleTest {

	/**
	 * Public and static so that JUnitCore can construct it; it runs only through the call at 509.
	 */
	public static class Annotated {
		@Rule
		public MonitorRule monitors = new MonitorRule();

		@Test
		@Monitor("NoBalance")
		public void monitored(){
			new Account().getBalance();
		}

		@Test
		public void unmonitored(){
			new Account().getBalance();
		}
	}

	@Test
	public void runsTheNamedMonitorsDuringTheAnnotatedTestOnly(){
		// The rule is created but not started here; MonitorRule is expected to start it by its
		// label.
		ixdador.rule.Rule rule = ixdador.rule.Rule.create("NoBalance", "import bank.*;", new String[]{"after Account.getBalance() -X"});
		try{
			Result result = JUnitCore.runClasses(Annotated.class);
			assertEquals(2, result.getRunCount());
			assertEquals(1, result.getFailureCount());
			Failure failure = result.getFailures().get(0);
			assertEquals("monitored", failure.getDescription().getMethodName());
			assertTrue(failure.getException() instanceof AssertionError);
			// The rule is expected to be stopped again after the failing test.
			assertFalse("stopped after the failed test", rule.isRunning());
		}finally{
			rule.dispose();
		}
	}
}
