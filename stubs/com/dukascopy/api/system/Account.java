// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

import com.dukascopy.api.IAccount;

import java.util.Currency;

// The account: the user id given to connect, and the values of the feed's last ACCOUNT line.
class Account implements IAccount {

	String id = "";
	private AccountState state = AccountState.OK;
	private Currency currency = Currency.getInstance("USD");
	private double leverage = 100, creditLine = 0, equity = 0;

	// ACCOUNT,<state>,<currency>,<leverage>,<credit line>,<equity>
	void update(String[] fields) {
		state = AccountState.valueOf(fields[1].trim());
		currency = Currency.getInstance(fields[2].trim());
		leverage = Double.parseDouble(fields[3]);
		creditLine = Double.parseDouble(fields[4]);
		equity = Double.parseDouble(fields[5]);
	}

	public AccountState getAccountState() {
		return state;
	}

	public String getAccountId() {
		return id;
	}

	public Currency getAccountCurrency() {
		return currency;
	}

	public double getLeverage() {
		return leverage;
	}

	public double getCreditLine() {
		return creditLine;
	}

	public double getEquity() {
		return equity;
	}
}
