// Stand-in for a Create Numismatics bank account: a balance in spurs.
package dev.ithundxr.createnumismatics.content.backend;

public class BankAccount {
    private int balance;

    public int getBalance() {
        return balance;
    }

    /** Takes the amount, or returns false and changes nothing when the balance is short. */
    public boolean deduct(int amount) {
        if (balance < amount) {
            return false;
        }
        balance -= amount;
        return true;
    }

    public void deposit(int amount) {
        balance += amount;
    }
}
