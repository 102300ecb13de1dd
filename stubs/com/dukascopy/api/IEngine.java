// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

import java.util.Collection;
import java.util.List;

/**
 * Only the nine-argument submitOrder is declared; JForex also has shorter overloads.
 */
public interface IEngine {

	enum OrderCommand {
		BUY, SELL, BUYLIMIT, SELLLIMIT, BUYSTOP, SELLSTOP, BUYLIMIT_BYBID, SELLLIMIT_BYASK, BUYSTOP_BYBID, SELLSTOP_BYASK, PLACE_BID, PLACE_OFFER
	}

	IOrder submitOrder(String label, Instrument instrument, OrderCommand command, double amount, double price, double slippage, double stopLoss, double takeProfit, long goodTillTime);

	List<IOrder> getOrders();

	IOrder getOrderById(String id);

	IOrder getOrder(String label);

	IOrder mergeOrders(String label, Collection<IOrder> orders);
}
