// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

import com.dukascopy.api.IEngine;
import com.dukascopy.api.IOrder;
import com.dukascopy.api.Instrument;

// An order of the engine; its changes go through the engine.
class Order implements IOrder {

	private final Engine engine;
	final String id, label;
	final Instrument instrument;
	final IEngine.OrderCommand command;
	State state = State.OPENED;
	double requestedAmount, amount = 0, openPrice;
	long fillTime = 0;

	Order(Engine engine, String id, String label, Instrument instrument, IEngine.OrderCommand command, double amount, double price) {
		this.engine = engine;
		this.id = id;
		this.label = label;
		this.instrument = instrument;
		this.command = command;
		this.requestedAmount = amount;
		this.openPrice = price;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public State getState() {
		return state;
	}

	public IEngine.OrderCommand getOrderCommand() {
		return command;
	}

	public boolean isLong() {
		return command.name().startsWith("BUY") || command == IEngine.OrderCommand.PLACE_BID;
	}

	/**
	 * This always gives 0, whereas JForex gives the order's good-till time.
	 */
	public long getGoodTillTime() {
		return 0;
	}

	public long getFillTime() {
		return fillTime;
	}

	public double getOpenPrice() {
		return openPrice;
	}

	public double getRequestedAmount() {
		return requestedAmount;
	}

	public double getAmount() {
		return amount;
	}

	/**
	 * The close takes effect before this returns, whereas JForex only sends a close request and
	 * updates the order later.
	 */
	public void close() {
		engine.close(this);
	}

	public void setRequestedAmount(double amount) {
		engine.setRequestedAmount(this, amount);
	}

	public void setOpenPrice(double price) {
		engine.setOpenPrice(this, price);
	}
}
