/*
 * Tests regular-expression logics kept per Account. Events named d and w stand for deposit and
 * withdraw, and the expression is read either as expected behaviour or as bad behaviour, with
 * traces checked against each.
 */
package ixdador.re;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import bank.Account;

public class RETest {

	/**
	 * Each entry binds a one-letter name that the expression then uses as a character.
	 */
	private static final String[] EVENTS = {"d = account.deposit(..)", "w = account.withdraw(..)"};

	@Test
	public void expectedBehaviourFailsATraceItDoesNotAllow(){
		RE re = RE.create("Expected", "import bank.*;", "Account account", RE.Matching.EXPECTED_BEHAVIOUR, EVENTS, "d+w");
		re.start();
		try{
			Account kept = new Account();
			kept.deposit(1);
			kept.deposit(1);
			kept.withdraw(1);
			Account broken = new Account();
			// "d+w" needs a deposit first, so a withdrawal on a fresh account is expected to fail.
			assertThrows(AssertionError.class, () -> broken.withdraw(0));
		}finally{
			re.dispose();
		}
	}

	@Test
	public void badBehaviourFailsTheTraceItNames(){
		RE re = RE.create("Bad", "import bank.*;", "Account account", RE.Matching.BAD_BEHAVIOUR, EVENTS, "dw");
		re.start();
		try{
			Account kept = new Account();
			// w then d does not spell dw, so no failure is raised.
			kept.withdraw(0);
			kept.deposit(1);
			Account broken = new Account();
			broken.deposit(1);
			// d then w spells dw, so this withdrawal is expected to fail.
			assertThrows(AssertionError.class, () -> broken.withdraw(1));
		}finally{
			re.dispose();
		}
	}

	@Test
	public void aCharacterClassNeedsEachOfItsEventsDefined(){
		// x names no event, so create returns null; the same label is then reused.
		assertNull(RE.create("Classes", "import bank.*;", "Account account", RE.Matching.EXPECTED_BEHAVIOUR, EVENTS, "d[dx]*"));
		RE re = RE.create("Classes", "import bank.*;", "Account account", RE.Matching.EXPECTED_BEHAVIOUR, EVENTS, "d[dw]*");
		re.start();
		try{
			Account kept = new Account();
			kept.deposit(1);
			kept.withdraw(1);
			kept.deposit(1);
			Account broken = new Account();
			// d[dw]* must begin with d, so a first withdrawal fails.
			assertThrows(AssertionError.class, () -> broken.withdraw(0));
		}finally{
			re.dispose();
		}
	}
}
