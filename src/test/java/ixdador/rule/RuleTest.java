/*
 * Tests Rule features one at a time. "->" runs an action that keeps state, "-X" fails, "-|" ends
 * the monitor so it starts afresh, and "-/" keeps later rules from the event. A foreach variable
 * keeps one monitor per object, and a rule that cannot be built returns null and frees its label.
 */
package ixdador.rule;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import bank.Account;

public class RuleTest {

	@Test
	public void arrowKeepsStateAndBadFails(){
		Rule rule = Rule.create("ArrowBad", "import bank.*;", new String[]{"int deposits = 0"}, new String[]{
			"after Account.deposit(..) -> deposits++",
			"after Account.getBalance() \\ deposits > 1 -X"});
		rule.start();
		try{
			Account account = new Account();
			account.deposit(1);
			// After one deposit, deposits > 1 is false, so getBalance passes.
			account.getBalance();
			account.deposit(1);
			// The second deposit makes deposits 2, so the guard holds.
			assertThrows(AssertionError.class, account::getBalance);
		}finally{
			rule.dispose();
		}
	}

	@Test
	public void endStartsTheMonitorAfresh(){
		Rule rule = Rule.create("End", "import bank.*;", new String[]{"int deposits = 0"}, new String[]{
			"after Account.deposit(..) -> deposits++",
			"after Account.getBalance() \\ deposits > 1 -X",
			"after Account.withdraw(..) -|"});
		rule.start();
		try{
			Account account = new Account();
			account.deposit(1);
			// The withdrawal ends the monitor, so the deposit at 624 counts from zero and
			// getBalance at 625 sees 1.
			account.withdraw(1);
			account.deposit(1);
			account.getBalance();
		}finally{
			rule.dispose();
		}
	}

	@Test
	public void returnKeepsLaterRulesFromTheEvent(){
		Rule rule = Rule.create("Return", "import bank.*;", new String[]{"int amount"}, new String[]{
			"after Account.deposit(amount) \\ amount < 10 -/",
			"after Account.deposit(amount) -X"});
		rule.start();
		try{
			Account account = new Account();
			// 1 < 10 stops the event at the first rule, so -X is not reached; 10 fails the guard
			// and reaches it.
			account.deposit(1);
			assertThrows(AssertionError.class, () -> account.deposit(10));
		}finally{
			rule.dispose();
		}
	}

	@Test
	public void foreachKeepsOneMonitorPerObject(){
		// The foreach variable account gives each Account its own deposits counter.
		Rule rule = Rule.create("PerAccount", "import bank.*;", "Account account", new String[]{"int deposits = 0"}, new String[]{
			"after account.deposit(..) -> deposits++",
			"after account.getBalance() \\ deposits == 0 -X"});
		rule.start();
		try{
			Account kept = new Account();
			Account broken = new Account();
			kept.deposit(1);
			// The deposit to kept does not count for broken, which still has 0.
			assertThrows(AssertionError.class, broken::getBalance);
			kept.getBalance();
		}finally{
			rule.dispose();
		}
	}

	@Test
	public void aRuleThatCannotBeBuiltIsNullAndFreesItsLabel(){
		// an unknown type leaves no pointcut to match
		assertNull(Rule.create("Retried", "import bank.*;", new String[]{"after Acount.deposit(..) -X"}));
		// Reusing the label shows that the failed create freed it.
		Rule rule = Rule.create("Retried", "import bank.*;", new String[]{"after Account.deposit(..) -X"});
		rule.start();
		try{
			assertThrows(AssertionError.class, () -> new Account().deposit(1));
		}finally{
			rule.dispose();
		}
	}
}
