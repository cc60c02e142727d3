package bank;

/**
 * A small class for the example and the tests to monitor.
 */
public class Account {
	private int balance;

	public void deposit(int amount){
		balance += amount;
	}

	public int withdraw(int amount){
		if (amount > balance)
			throw new IllegalStateException("insufficient funds");
		balance -= amount;
		return balance;
	}

	public int getBalance(){
		return balance;
	}
}
