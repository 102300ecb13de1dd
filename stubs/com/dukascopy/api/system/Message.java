// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

import com.dukascopy.api.IInstrumentStatusMessage;
import com.dukascopy.api.INewsMessage;
import com.dukascopy.api.IOrder;
import com.dukascopy.api.Instrument;

// A message to the strategy: its text is both its content and its toString().
class Message implements IInstrumentStatusMessage, INewsMessage {

	private final Type type;
	private final String text;
	private final IOrder order;
	private final Instrument instrument;
	private final boolean tradable;

	Message(Type type, String text, IOrder order, Instrument instrument, boolean tradable) {
		this.type = type;
		this.text = text;
		this.order = order;
		this.instrument = instrument;
		this.tradable = tradable;
	}

	public Type getType() {
		return type;
	}

	public String getContent() {
		return text;
	}

	public IOrder getOrder() {
		return order;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public boolean isTradable() {
		return tradable;
	}

	public String getHeader() {
		return text;
	}

	public String toString() {
		return text;
	}
}
