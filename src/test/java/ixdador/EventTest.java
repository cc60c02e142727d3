/*
 * Tests events through Rule and Oracle: before and after calls, bound arguments, return values and
 * thrown exceptions, constructor events, malformed events, and a logic whose action throws.
 */
package ixdador;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

import bank.Account;
import ixdador.rule.Rule;

public class EventTest {

	@Test
	public void positionsBindingsAndConstructors(){
		Rule rule = Rule.create("Events", "import bank.*;", new String[]{"int amount", "int r", "Throwable e"}, new String[]{
			"before Account.withdraw(amount) \\ amount > 100 -X",
			"onthrow e = Account.withdraw(..) \\ e instanceof IllegalStateException -X",
			"after r = Account.withdraw(..) \\ r == 0 -X",
			"after Account.new() -X"});
		Account account = new Account();
		account.deposit(10);
		// The rule starts only after the deposit, so the constructor and deposit(10) above raise
		// no events.
		rule.start();
		try{
			// a before event with a bound parameter fails ahead of the withdrawal's own exception
			assertThrows(AssertionError.class, () -> account.withdraw(200));
			// 20 exceeds the balance of 10, so withdraw throws IllegalStateException and the
			// onthrow event fails.
			assertThrows(AssertionError.class, () -> account.withdraw(20));
			account.withdraw(5);
			// 10 - 5 leaves 5, so this withdrawal returns 0 and matches r == 0.
			assertThrows(AssertionError.class, () -> account.withdraw(5));
			assertThrows(AssertionError.class, Account::new);
		}finally{
			rule.dispose();
		}
	}

	@Test
	public void parseRefusesMalformedEvents(){
		Rule rule = Rule.create("ParseErrors", new String[]{});
		try{
			// The first binds a result to a before event, the second binds a result to a
			// constructor, and the third lacks its closing parenthesis.
			for (String event : new String[]{"before r = Account.withdraw(..)", "after r = Account.new()", "Account.withdraw(int"})
				assertThrows(event, Exception.class, () -> Event.parse(event, rule));
		}finally{
			rule.dispose();
		}
	}

	@Test
	public void anActionThatThrowsLeavesTheEventToOtherLogics(){
		Rule failing = Rule.create("Failing", "import bank.*;", new String[]{"String note"}, new String[]{"after Account.deposit(..) -> note.length()"});
		Rule bad = Rule.create("DepositBad", "import bank.*;", new String[]{"after Account.deposit(..) -X"});
		Oracle oracle = new Oracle(failing, bad);
		oracle.start();
		try{
			assertThrows(AssertionError.class, () -> new Account().deposit(1));
		}finally{
			oracle.dispose();
		}
	}
}
