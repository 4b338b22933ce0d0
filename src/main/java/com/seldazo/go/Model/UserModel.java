/*
 * Signed-in user as Gson reads and writes it in Pref; only balance has a setter, which
 * Functions.updateCoins uses to add points.
 */
package com.seldazo.go.Model;

public class UserModel {

    private String id;
    private String email;
    private int balance;
    private boolean premium;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public boolean isPremium() {
        return premium;
    }
}
