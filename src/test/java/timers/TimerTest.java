/*
 * Tests a rule with a 500 ms Timer: deposit starts it, getBalance stops it, and its timeout fails.
 * The 1000 ms sleeps let the timer run out, and the failure it raised on its own thread is
 * expected at the next event or at stop.
 */
package timers;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

import bank.Account;
import ixdador.rule.Rule;

public class TimerTest {

	@Test
	public void anExpiredTimerFailsTheNextEventAndStop() throws Exception{
		Rule rule = Rule.create("Deadline", "import bank.*;", new String[]{"Timer t = new Timer(500)"}, new String[]{
			"after Account.deposit(..) -> t.start()",
			"after Account.getBalance() -> t.stop()",
			"after t.timeout() -X"});
		rule.start();
		try{
			Account account = new Account();
			account.deposit(1);
			// This stops the timer before it expires, so getBalance at 700 passes.
			account.getBalance();
			Thread.sleep(1000);
			account.getBalance();
			account.deposit(1);
			Thread.sleep(1000);
			// The timer started at 701 expired during the sleep.
			assertThrows("the timer expired before getBalance", AssertionError.class, account::getBalance);
			account.deposit(1);
			Thread.sleep(1000);
			// The timer started at 704 expired, and stop is expected to throw its failure.
			assertThrows("the timer expired before stop", AssertionError.class, rule::stop);
		}finally{
			rule.dispose();
		}
	}
}
