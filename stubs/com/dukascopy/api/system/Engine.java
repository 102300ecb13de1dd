// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

import com.dukascopy.api.IEngine;
import com.dukascopy.api.IMessage;
import com.dukascopy.api.IOrder;
import com.dukascopy.api.ITick;
import com.dukascopy.api.Instrument;
import com.dukascopy.api.JFException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

// The engine: the live orders (OPENED or FILLED), their fills on the feed's ticks, and a message to the strategy for each change.
class Engine implements IEngine {

	private final Client client;
	private final List orders = new ArrayList();
	private final Set labels = new HashSet();
	private long lastId = 0;

	Engine(Client client) {
		this.client = client;
	}

	/**
	 * The slippage, stop loss, take profit and good-till time are ignored here, whereas JForex
	 * applies them to the order.
	 */
	public synchronized IOrder submitOrder(String label, Instrument instrument, OrderCommand command, double amount, double price, double slippage, double stopLoss, double takeProfit, long goodTillTime) {
		boolean market = command == OrderCommand.BUY || command == OrderCommand.SELL;
		ITick tick = client.history.getLastTick(instrument);
		if (instrument == null) {
			throw new JFException("Instrument is null");
		}
		if (!(amount > 0)) {
			throw new JFException("Amount must be above 0");
		}
		if (market && tick == null) {
			throw new JFException("No market price for " + instrument);
		}
		Order order = add(label, instrument, command, amount, price);
		change(order, IMessage.Type.ORDER_SUBMIT_OK, "SUBMITTED");
		if (market) {
			// The fill price is the best ask or bid of the last tick in history, whereas JForex
			// fills at the price its server executes at.
			client.executeTask(new MarketFill(order, command == OrderCommand.BUY ? tick.getAsks()[0] : tick.getBids()[0], tick.getTime()));
		}
		return order;
	}

	// a market order fills at once, on the strategy thread, after its SUBMIT_OK message
	private class MarketFill implements Callable {

		private final Order order;
		private final double price;
		private final long time;

		MarketFill(Order order, double price, long time) {
			this.order = order;
			this.price = price;
			this.time = time;
		}

		public Object call() {
			synchronized (Engine.this) {
				if (order.state == IOrder.State.OPENED) {
					fill(order, price, time);
					change(order, IMessage.Type.ORDER_FILL_OK, "FILLED at " + price);
				}
			}
			return null;
		}
	}

	private Order add(String label, Instrument instrument, OrderCommand command, double amount, double price) {
		// Only an empty or reused label is refused here, whereas JForex also limits which
		// characters and how many a label may hold.
		if (label == null || label.isEmpty() || labels.contains(label)) {
			throw new JFException("Label empty or already used: " + label);
		}
		Order order = new Order(this, Long.toString(++lastId), label, instrument, command, amount, price);
		labels.add(label);
		orders.add(order);
		return order;
	}

	private void fill(Order order, double price, long time) {
		order.amount = order.requestedAmount;
		order.openPrice = price;
		order.fillTime = time;
		order.state = IOrder.State.FILLED;
	}

	// a bid fills whole at its price once the best ask is at or below it, an offer once the best bid is at or above it
	synchronized void fill(Instrument instrument, ITick tick) {
		for (Object o : orders) {
			Order order = (Order) o;
			if (order.state == IOrder.State.OPENED && order.instrument == instrument
				&& (order.isLong() ? tick.getAsks()[0] <= order.openPrice : tick.getBids()[0] >= order.openPrice)) {
				fill(order, order.openPrice, tick.getTime());
				change(order, IMessage.Type.ORDER_FILL_OK, "FILLED at " + order.openPrice);
			}
		}
	}

	private void change(Order order, IMessage.Type type, String text) {
		client.send(new Message(type, "Order #" + order.id + " " + text, order, order.instrument, false));
	}

	public synchronized List getOrders() {
		return new ArrayList(orders);
	}

	public synchronized IOrder getOrderById(String id) {
		for (Object o : orders) {
			if (((Order) o).id.equals(id)) {
				return (Order) o;
			}
		}
		return null;
	}

	public synchronized IOrder getOrder(String label) {
		for (Object o : orders) {
			if (((Order) o).label.equals(label)) {
				return (Order) o;
			}
		}
		return null;
	}

	// an OPENED order is cancelled, a FILLED one closed at the market
	synchronized void close(Order order) {
		if (order.state == IOrder.State.OPENED) {
			order.state = IOrder.State.CANCELED;
		}
		else if (order.state == IOrder.State.FILLED) {
			order.state = IOrder.State.CLOSED;
		}
		else {
			throw new JFException("Order #" + order.id + " is already " + order.state);
		}
		orders.remove(order);
		change(order, IMessage.Type.ORDER_CLOSE_OK, order.state.toString());
	}

	synchronized void setRequestedAmount(Order order, double amount) {
		if (order.state == IOrder.State.OPENED && amount == 0) {
			close(order);
		}
		else if (Math.max(amount, order.amount) != order.requestedAmount) {
			order.requestedAmount = Math.max(amount, order.amount);
			change(order, IMessage.Type.ORDER_CHANGED_OK, "amount changed to " + order.requestedAmount);
		}
	}

	/**
	 * The price changes before this returns, whereas JForex only sends a request and the order
	 * changes when the server answers.
	 */
	synchronized void setOpenPrice(Order order, double price) {
		if (order.state != IOrder.State.OPENED) {
			throw new JFException("Order #" + order.id + " is " + order.state + ": its price can't be changed");
		}
		order.openPrice = price;
		change(order, IMessage.Type.ORDER_CHANGED_OK, "price changed to " + price);
	}

	// the orders are closed; where their signed amounts don't net to zero, a new order holds the net amount at their amount-weighted price
	public synchronized IOrder mergeOrders(String label, Collection mergeOrders) {
		Instrument instrument = null;
		double net = 0, amount = 0, value = 0;
		for (Object o : mergeOrders) {
			Order order = (Order) o;
			if (order.state != IOrder.State.FILLED || (instrument != null && order.instrument != instrument)) {
				throw new JFException("Only filled orders of one instrument can be merged");
			}
			instrument = order.instrument;
			net += order.isLong() ? order.amount : -order.amount;
			amount += order.amount;
			value += order.amount * order.openPrice;
		}
		if (mergeOrders.size() < 2) {
			throw new JFException("At least two orders are needed to merge");
		}
		Order merged = Math.abs(net) < 1e-9 ? null : add(label, instrument, net > 0 ? OrderCommand.BUY : OrderCommand.SELL, Math.abs(net), 0);
		for (Object o : mergeOrders) {
			Order order = (Order) o;
			order.state = IOrder.State.CLOSED;
			orders.remove(order);
			change(order, IMessage.Type.ORDERS_MERGE_OK, "merged into " + label);
		}
		if (merged != null) {
			fill(merged, value / amount, System.currentTimeMillis());
			change(merged, IMessage.Type.ORDERS_MERGE_OK, "MERGED at " + merged.openPrice);
		}
		return merged;
	}
}
