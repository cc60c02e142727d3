package bank;

import ixdador.rule.Rule;

/**
 * Monitors "no withdrawal of more than is left of the deposits" over an Account; run with
 * mvn -q test-compile exec:exec.
 */
public class Example {

	public static void main(String[] args){
		Rule rule = Rule.create("Overdraft", "import bank.*;",
				new String[]{"int amount", "int deposited = 0"},
				new String[]{
					"after Account.deposit(amount) -> deposited += amount",
					"before Account.withdraw(amount) \\ amount > deposited -X",
					"before Account.withdraw(amount) -> deposited -= amount"});
		rule.start();

		Account account = new Account();
		account.deposit(100);
		account.withdraw(30);
		account.withdraw(70);
		System.out.println("Kept: two withdrawals within the 100 deposited");
		try{
			account.withdraw(1);
		}catch(AssertionError e){
			System.out.println("Broken: " + e);
		}
	}
}
