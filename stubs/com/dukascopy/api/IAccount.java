// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

import java.util.Currency;

public interface IAccount {

	enum AccountState { OK, MARGIN_CALL, MARGIN_CLOSING, BLOCKED, DISABLED }

	AccountState getAccountState();

	String getAccountId();

	Currency getAccountCurrency();

	double getLeverage();

	double getCreditLine();

	double getEquity();
}
