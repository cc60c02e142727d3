package ixdador.fsm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import bank.Account;

public class FSMTest {

	@Test
	public void transitionsReachEndAndBad(){
		FSM fsm = FSM.create("Deposits", "import bank.*;", "Account account", new String[]{"int n = 0", "String log = \"\""}, new String[]{
			"start [account.deposit(..) \\ n < 3 >> n++] start",
			"start [account.deposit(..)] bad",
			// a backslash in an action is not taken for a guard
			"start [account.getBalance() >> log += \"read\\n\"] end",
			"start [account.withdraw(..)] bad"});
		fsm.start();
		try{
			Account three = new Account();
			three.deposit(1);
			three.deposit(1);
			three.deposit(1);
			// a fourth deposit fails the guard and goes to bad
			assertThrows(AssertionError.class, () -> three.deposit(1));
			Account ended = new Account();
			ended.deposit(1);
			ended.getBalance();
			// the ended monitor starts afresh, where a withdrawal is bad
			assertThrows(AssertionError.class, () -> ended.withdraw(1));
		}finally{
			fsm.dispose();
		}
	}

	@Test
	public void aTransitionWithoutBracketsIsRefused(){
		for (String transition : new String[]{"start e] end", "start [e end"}){
			assertThrows(transition, Exception.class, () -> Transition.parse(transition, null));
			assertNull(transition, FSM.create("Malformed", new String[]{transition}));
		}
	}
}
