// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

public interface IMessage {

	enum Type {
		INSTRUMENT_STATUS, NEWS, MAIL, CONNECTION_STATUS, ORDER_SUBMIT_OK, ORDER_FILL_OK, ORDER_CHANGED_OK, ORDER_CLOSE_OK, ORDERS_MERGE_OK
	}

	Type getType();

	String getContent();

	IOrder getOrder();
}
