/*
 * Tests the life cycle of logics, through a Rule instance and through the static Logic methods
 * keyed by label, plus Oracle grouping, import forms and verbose logging. Most cases use a
 * two-deposit rule: deposits counts deposit calls, and getBalance fails once more than one deposit
 * has been seen. fails() turns that failure into a boolean, so state can be probed without ending
 * the test.
 */
package ixdador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import bank.Account;
import ixdador.rule.Rule;

public class LogicTest {

	/**
	 * In Java source "\\" is a single backslash, which puts the guard deposits > 1 after the
	 * event.
	 */
	private static final String[] TWO_DEPOSITS = {
		"after Account.deposit(..) -> deposits++",
		"after Account.getBalance() \\ deposits > 1 -X"};

	private static Rule twoDeposits(String label){
		return Rule.create(label, "import bank.*;", new String[]{"int deposits = 0"}, TWO_DEPOSITS);
	}

	/**
	 * Returns true only on AssertionError; any other exception from getBalance propagates.
	 */
	private static boolean fails(Account account){
		try{
			account.getBalance();
			return false;
		}catch(AssertionError expected){
			return true;
		}
	}

	@Test
	public void lifecycleByInstance(){
		Rule rule = twoDeposits("Lifecycle");
		Account account = new Account();
		rule.start();
		account.deposit(1);
		rule.pause();
		// Made while paused, this deposit is not counted, so the count stays 1 and getBalance at
		// 334 passes.
		account.deposit(1);
		rule.start();
		assertFalse("a paused logic takes no events", fails(account));
		rule.reset();
		// After reset the count starts from zero, so this makes 1 and the next deposit makes 2,
		// which fails at 339.
		account.deposit(1);
		assertFalse("reset drops the monitors' state", fails(account));
		account.deposit(1);
		assertTrue(fails(account));
		assertTrue(rule.dispose());
		// Every call after dispose is expected to return false; because the || chain stops only at
		// a true, all five are called.
		assertFalse(rule.start() || rule.pause() || rule.reset() || rule.stop() || rule.dispose());
		account.deposit(1);
		account.deposit(1);
		assertFalse("a disposed logic takes no events", fails(account));
		Rule again = twoDeposits("Lifecycle");
		// A second create with the same label must not return null once the first is disposed.
		assertNotNull("dispose frees the label", again);
		again.dispose();
	}

	@Test
	public void lifecycleByLabel(){
		// The returned Rule is dropped, so this test reaches the logic only through its label.
		twoDeposits("ByLabel");
		Account account = new Account();
		assertTrue(Logic.start("ByLabel"));
		account.deposit(1);
		account.deposit(1);
		assertTrue(fails(account));
		assertTrue(Logic.reset("ByLabel"));
		// The two deposits before the reset no longer count.
		assertFalse(fails(account));
		account.deposit(1);
		assertTrue(Logic.pause("ByLabel"));
		account.deposit(1);
		assertTrue(Logic.start("ByLabel"));
		// One deposit was counted and the one made while paused was not, so the count is 1.
		assertFalse(fails(account));
		assertTrue(Logic.stop("ByLabel"));
		account.deposit(1);
		assertFalse("a stopped logic takes no events", fails(account));
		assertTrue(Logic.dispose("ByLabel"));
		// After dispose the label is unknown, so start returns false.
		assertFalse(Logic.start("ByLabel"));
	}

	@Test
	public void oracleAppliesEachCallToEveryLogic(){
		Rule deposits = twoDeposits("OracleDeposits");
		Rule withdrawals = Rule.create("OracleWithdrawals", "import bank.*;", new String[]{"after Account.withdraw(..) -X"});
		Oracle oracle = new Oracle(deposits, withdrawals);
		oracle.start();
		Account account = new Account();
		account.deposit(1);
		assertThrows("withdrawals are monitored", AssertionError.class, () -> account.withdraw(1));
		account.deposit(1);
		assertTrue("deposits are monitored", fails(account));
		oracle.stop();
		assertFalse(deposits.isRunning() || withdrawals.isRunning());
		oracle.dispose();
		assertEquals(null, Logic.get("OracleDeposits"));
		assertEquals(null, Logic.get("OracleWithdrawals"));
	}

	@Test
	public void importsNamePackagesAndClasses(){
		Rule byClass = Rule.create("ClassImport", "import bank.Account;", new String[]{"after Account.getBalance() -X"});
		Rule byPackage = Rule.create("PackageImport", "import bank.*;", new String[]{"after Account.withdraw(..) -X"});
		Oracle oracle = new Oracle(byClass, byPackage);
		oracle.start();
		try{
			assertTrue(fails(new Account()));
			assertThrows(AssertionError.class, () -> new Account().withdraw(0));
			// The first import puts a class after a wildcard and the second lacks its semicolon;
			// both are expected to be refused.
			for (String imports : new String[]{"import bank.*.Account;", "import bank.Account"})
				assertThrows(imports, Exception.class, () -> byClass.setImports(imports));
		}finally{
			oracle.dispose();
		}
	}

	@Test
	public void verbosePrintsTheLog(){
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is swapped for an autoflushing buffer and is restored in finally, together
		// with setVerbose(false), so later tests print normally.
		System.setOut(new PrintStream(log, true));
		Logic.setVerbose(true);
		Rule rule = null;
		try{
			rule = Rule.create("Verbose", "import bank.*;", new String[]{"after Account.deposit(..) -> "});
			rule.start();
			new Account().deposit(1);
		}finally{
			Logic.setVerbose(false);
			System.setOut(out);
			rule.dispose();
		}
		// The log is expected to show the pattern formed for the event and the trigger line naming
		// the rule and its event.
		assertTrue(log.toString(), log.toString().contains("Log: Formed pattern execution( * Account.deposit(..))"));
		assertTrue(log.toString(), log.toString().contains("Log: Rule[Verbose] ([]) triggered on \"AFTER Account.deposit([..])\""));
	}
}
