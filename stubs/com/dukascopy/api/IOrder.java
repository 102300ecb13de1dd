// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

public interface IOrder {

	// the order report prints the ordinal: keep this order
	enum State { CREATED, OPENED, FILLED, CLOSED, CANCELED }

	String getId();

	String getLabel();

	Instrument getInstrument();

	State getState();

	IEngine.OrderCommand getOrderCommand();

	boolean isLong();

	long getGoodTillTime();

	long getFillTime();

	double getOpenPrice();

	double getRequestedAmount();

	double getAmount();

	void close();

	void setRequestedAmount(double amount);

	void setOpenPrice(double price);
}
