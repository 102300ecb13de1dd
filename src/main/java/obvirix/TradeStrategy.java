/*
 * Implements the JForex strategy callbacks and turns platform events into comma-separated text
 * records queued on a MessageDispatcher. onStart stores the context, console, history and engine
 * in static fields that the tasks and static report builders read. It then sends an account update
 * and a dump of open orders. onMessage tracks the last filled order id, tradable symbols, news,
 * order events and mail, and onTick forwards quotes for subscribed instruments. Order placement,
 * cancel-all and merging are handed to the platform as task objects through executeTask. The
 * execution report builder keeps per-order amounts in the static orderAmounts map so that repeated
 * fills are reported as increments.
 */
package obvirix;

import com.dukascopy.api.IAccount;
import com.dukascopy.api.IBar;
import com.dukascopy.api.IConnectionStatusMessage;
import com.dukascopy.api.IConsole;
import com.dukascopy.api.IContext;
import com.dukascopy.api.IEngine;
import com.dukascopy.api.IHistory;
import com.dukascopy.api.IInstrumentStatusMessage;
import com.dukascopy.api.IMessage;
import com.dukascopy.api.INewsMessage;
import com.dukascopy.api.IOrder;
import com.dukascopy.api.IStrategy;
import com.dukascopy.api.ITick;
import com.dukascopy.api.IUserInterface;
import com.dukascopy.api.Instrument;
import com.dukascopy.api.Period;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class TradeStrategy implements IStrategy {
	
	/**
	 * Stays null until onStart runs; the position and open-order report builders return an empty
	 * string while it is null.
	 */
	static IEngine engine = null;
	private static IContext context;
	
	private IUserInterface userInterface;
	static IConsole console;
	public static IHistory history;
	
	/**
	 * Holds the most recent %ACCUPD record built by onAccount.
	 */
	public static String accountUpdate = "";
	
	/**
	 * Holds the id parsed from the last message text containing " FILLED "; buildExecReport sends
	 * it as field 45 through Main.strategy.
	 */
	public long filledOrderId = 0;
	
	/**
	 * Collects the id of every order seen in an ORDER_ message; entries are only ever added here.
	 */
	public static java.util.Set orderIds = new HashSet();
	/**
	 * Maps an order id to the amount last reported for it, scaled by pipFactor and stored as a
	 * Long, so buildExecReport can send only the change.
	 */
	public static java.util.HashMap orderAmounts = new HashMap();
	
	MessageDispatcher sender;
	
	public TradeStrategy(MessageDispatcher _sender) {
		sender = _sender;
	}
	
	public void onStart(IContext _context) {
		context = _context;
		console = _context.getConsole();
		userInterface = context.getUserInterface();
		history = context.getHistory();
		
		// onAccount runs before the engine is stored because it reads only the account and Main.
		onAccount(context.getAccount());
		
		engine = context.getEngine();
		
		// Must follow the engine assignment, because buildOpenOrdersReport returns "" while engine
		// is null, and an empty dump is not sent.
		String dumpOpenOrders = TradeStrategy.buildOpenOrdersReport();
		if (!dumpOpenOrders.isEmpty()) {
			sender.enqueue(dumpOpenOrders);
		}
	}
	
	public void onAccount(IAccount account) {
		
		// Blocked and disabled accounts return early without an %ACCUPD record, while margin call
		// and margin closing fall through to it.
		if (Main.shuttingDown == false && account.getAccountState() == IAccount.AccountState.BLOCKED) {
			Main.statusLabelText = "AccountStatus: BLOCKED!";
			Main.statusText = "Dukascopy/JForex Account [" + account.getAccountId() + "] is BLOCKED!";
			// Main.accountState remembers the last state, so each status notice is queued only
			// when the state changes.
			if (Main.accountState != account.getAccountState()) {
				sender.enqueue("~STATUS,ACCOUNT_BLOCKED");
			}
			Main.accountState = account.getAccountState();
			return;
		}

		if (Main.shuttingDown == false && account.getAccountState() == IAccount.AccountState.DISABLED) {
			Main.statusLabelText = "AccountStatus: DISABLED!";
			Main.statusText = "Ducascopy/JForex Account [" + account.getAccountId() + "] is DISABLED!";
			if (Main.accountState != account.getAccountState()) {
				sender.enqueue("~STATUS,ACCOUNT_DISABLED");
			}
			Main.accountState = account.getAccountState();
			return;
		}

		if (Main.shuttingDown == false && account.getAccountState() == IAccount.AccountState.MARGIN_CALL) {
			Main.statusLabelText = "AccountStatus: MARGIN CALL!";
			if (Main.accountState != account.getAccountState()) {
				sender.enqueue("~MSG," + Main.statusLabelText);
			}
			Main.accountState = account.getAccountState();
		}

		if (Main.shuttingDown == false && account.getAccountState() == IAccount.AccountState.MARGIN_CLOSING) {
			Main.statusLabelText = "AccountStatus: MARGIN CLOSING!";
			if (Main.accountState != account.getAccountState()) {
				sender.enqueue("~MSG," + Main.statusLabelText);
			}
			Main.accountState = account.getAccountState();
		}

		// Built in a local variable and copied into the static field once complete; leverage,
		// credit line and equity use two decimals.
		String accountUpdate = "";
		accountUpdate += "%ACCUPD,";
		
		accountUpdate += "31=" + account.getAccountId();
		accountUpdate += ",15=" + account.getAccountCurrency().toString();
		
		accountUpdate += ",101=DCF";
		accountUpdate += ",106=DCF";
		
		accountUpdate += ",73=" + Main.formatDecimal(account.getLeverage(), 2);
		accountUpdate += ",76=" + Main.formatDecimal(account.getCreditLine(), 2);
		
		accountUpdate += ",78=" + Main.formatDecimal(account.getEquity(), 2);
		TradeStrategy.accountUpdate = accountUpdate; 
		Main.accountId = account.getAccountId();
		sender.enqueue(accountUpdate);
	}
	
	public void onMessage(IMessage _message) {
		String msg = _message.toString();
		if (!msg.isEmpty() && !msg.contains("Tradable")) {
			context.getConsole().getOut().println("msg: "+msg);
		}
		
		// The spaces around FILLED make it match only as a separate word.
		if (!msg.isEmpty() && msg.contains(" FILLED ")) {
					// Order id follows the '#' up to the next space
					int p = msg.indexOf('#');
					if (p != -1) {
						String orderId = "";
						p++;
						while(p < msg.length() && msg.charAt(p) != ' ') {
							orderId += msg.charAt(p);
							p++;
						}
						this.filledOrderId = Long.parseLong(orderId);
					}			
		}		
		
		// Report instruments to buy and sell
		if (_message.getType() == IMessage.Type.INSTRUMENT_STATUS)
			{
			IInstrumentStatusMessage isMessage = (IInstrumentStatusMessage)_message;
			if (isMessage.getInstrument() != null) {
					String inst = Main.toHashSymbol(isMessage.getInstrument().toString());
					if (isMessage.isTradable()) {
						if (!Main.symbolSet.contains(inst)) {
							Main.symbolSet.add(inst);
							Main.initialized = true;
						}
					} else {
						if (Main.symbolSet.contains(inst)) {
							Main.symbolSet.remove(inst);
							Main.initialized = true;
						}
					}
				}
			}
		else if (_message.getType() == IMessage.Type.NEWS)
			{
				INewsMessage newsMessage = (INewsMessage)_message;
				String s = newsMessage.getHeader().trim();
				if (s != null && !s.isEmpty()) {
					// News is sent with the current Main date and time stamps and the trimmed
					// header prefixed by "D:".
					sender.enqueue("~#FXN," + Main.dateStamp + "," + Main.timeStamp + "," + "N" + ",D:" + s);
				}
			}
		else if (_message.getType().toString().contains("ORDER_"))
			{
			try {
				String content = _message.getContent();
				IOrder _order = _message.getOrder();
				if (_order != null) {
					// The id is recorded before the label filter, so skipped orders still appear
					// in orderIds.
					TradeStrategy.orderIds.add(_order.getId());
					
						// Orders whose label contains "/" or "_global_" produce no MSG, EXC or ORD
						// records.
						if (_order.getLabel().contains("/") || _order.getLabel().contains("_global_")) {
							return;
						}
						
						if (content != null && !content.isEmpty()) {
							content = content.replace("less than 10000", "less than 1000");
							String id = "0";
							if (_order.getId() != null) {
								id = _order.getId();
							}
							sender.enqueue("%MSG," + Main.toHashSymbol(_order.getInstrument().toString()) + ",51=" + id + ",99=" + _order.getLabel() + ",30=" + content);
						}
						
						// The execution report is empty unless the order is filled and its amount
						// changed since the last report.
						String execReport = buildExecReport(_order);
						if (execReport != "") {
							sender.enqueue(execReport);
							context.getConsole().getOut().println("exc: "+msg);
							// Each execution record is kept in Main.execReports, one per line.
							synchronized(Main.execReports) {
								if (Main.execReports.isEmpty()) {
									Main.execReports = execReport;
								} else {
									Main.execReports += "\n" + execReport;
								}						
							}
						}
						
						// An ORD record is queued for every order message that passes the label
						// filter, after any EXC record.
						sender.enqueue(TradeStrategy.buildOrderReport(_order));
						
						if (execReport != "") {
							// Stamping the time here starts the 2.5 second wait that
							// checkMergeTimeout checks.
							Main.lastExecutionTime = System.currentTimeMillis();
						}
				}
			} catch (Exception e) {}
			
		} else if (_message.getType() == IMessage.Type.CONNECTION_STATUS)
			{
			try {
				IConnectionStatusMessage csMessage = (IConnectionStatusMessage)_message;
			} catch (Exception e) {}			
		} else if (_message.getType() == IMessage.Type.MAIL)
			{
			try {
					sender.enqueue("~MSG," + _message.toString());			
			} catch (Exception e) {}
		}
	}
	
	public void onStop() {
	}
	
	public void onTick(Instrument _instrument, ITick _tick) {
		String symbol = _instrument.toString();
		// States are looked up by the raw instrument string, and only subscribed instruments
		// forward quotes; errors are printed and dropped.
		InstrumentState state = (InstrumentState)Main.instrumentStates.get(symbol);
		if (state != null && state.subscribed) {
			try {
				Main.updateQuotes(symbol, _tick.getBids(), _tick.getAsks(), _tick.getBidVolumes(), _tick.getAskVolumes());
			} catch (Exception e) {
				context.getConsole().getOut().println("onTickErr[" + state.symbol + "] " + e);
			}
		}
	}

	public void onBar(Instrument _instrument, Period _period, IBar _askBar, IBar _bidBar) {
	}

	public static String buildExecReport(IOrder _order) {
		// Only filled orders produce an execution record, and every other state yields "".
		if (_order.getState() != IOrder.State.FILLED) {
			return "";
		}
		
		String symbol = Main.toHashSymbol(_order.getInstrument().toString());
		
		String side = "";
		String type = "";
		String amount = "";
		String price = "";
		String time = "";
		String localMkt = "SWFX";
		String contingency = "";
		String gtcgtd = "";
		String execInst = "";
		String avgPx = "";
		String product = "";
		String filledQty = "";
		
		// Stop commands are reported with type MKT, and limit and place commands with type LMT;
		// any other command leaves side empty.
		if (_order.getOrderCommand() == IEngine.OrderCommand.BUY)
			{
			side = "B";
			type = "MKT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.BUYLIMIT ||
			_order.getOrderCommand() == IEngine.OrderCommand.BUYLIMIT_BYBID ||
			_order.getOrderCommand() == IEngine.OrderCommand.PLACE_BID)
			{
			side = "B";
			type = "LMT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.BUYSTOP ||
			_order.getOrderCommand() == IEngine.OrderCommand.BUYSTOP_BYBID) 
			{
			side = "B";
			type = "MKT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.SELL)
			{
			side = "S";
			type = "MKT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.SELLLIMIT ||
			_order.getOrderCommand() == IEngine.OrderCommand.SELLLIMIT_BYASK ||
			_order.getOrderCommand() == IEngine.OrderCommand.PLACE_OFFER)
			{
			side = "S";
			type = "LMT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.SELLSTOP ||
			_order.getOrderCommand() == IEngine.OrderCommand.SELLSTOP_BYASK)
			{
			side = "S";
			type = "MKT";
			}

		String execId = "0";
		if (_order.getId() != null) {
			execId = _order.getId();
		}
		
		String clOrdId = "0";
		if (_order.getLabel() != null) {
			clOrdId = _order.getLabel();
		}

		if (_order.getGoodTillTime() == 0) {
		    gtcgtd = "GTC";
		} else {
		    gtcgtd = "DAY";
		}
		
		// Amounts are scaled to whole units, so an amount of 0.5 becomes 500 normally, or 500000
		// for XAUUSD and XAGUSD.
		int pipFactor = 1000;
		if (_order.getInstrument().equals(Instrument.XAUUSD) || _order.getInstrument().equals(Instrument.XAGUSD)) {
			pipFactor = 1000000;
		}
		
		// Prices use one more decimal than the instrument's pip scale, so a pip scale of 4 gives 5
		// decimals.
		price = Main.formatDecimal(_order.getOpenPrice(), _order.getInstrument().getPipScale()+1);
		// The requested amount minus the current amount, scaled and truncated; a requested amount
		// of 1.0 with an amount of 0.4 gives 600.
		filledQty = Integer.toString((int)((_order.getRequestedAmount()-_order.getAmount())*pipFactor));
		
		long orderamount = 0;
		// When an amount was reported before, an unchanged amount suppresses the record, and a
		// changed one is reported as the difference; for example, 300 stored and a new amount of
		// 0.5 gives 500 − 300 = 200.
		if (TradeStrategy.orderAmounts.containsKey(execId)) {
			try {
				// If the stored value is not a Long, the error is printed and the previous amount
				// counts as 0.
				orderamount = (Long) TradeStrategy.orderAmounts.get(execId);
			} catch (Exception e) {
				TradeStrategy.console.getErr().println(e.getMessage());
			}
			
			// Same amount as already reported, then don't report it again
			if (Double.compare(_order.getAmount()*pipFactor, orderamount) == 0) {
				return "";
			}
			
			TradeStrategy.orderAmounts.remove(execId);
		}

		amount = Long.toString(Math.round(_order.getAmount()*pipFactor)-orderamount);

		String ordStatus = _order.getState().toString();
		
		String orderRef = Long.toString(Main.strategy.filledOrderId);

		// The full rounded amount, not the difference, is stored for the next comparison.
		TradeStrategy.orderAmounts.put(execId, Math.round(_order.getAmount()*pipFactor));

		String exec = 
			"%"+"EXC" +
			","+symbol +
			",88="+side + 
			",998="+"5" +
			","+"CS_EXECUTION" +
			",51="+execId +
			",50="+execId + 
			",45="+orderRef +
			",52="+amount + 
			",53="+price + 
			",57="+localMkt + 
			",54="+filledQty + 
			",99="+clOrdId + 
			",48="+Main.dateStamp + 
			",49="+Main.timeStamp +
			",999="+"STATUS_NONE";

		return exec;
	}
	
	public static String buildOrderReport(IOrder _order) {
		String symbol = Main.toHashSymbol(_order.getInstrument().toString());
		
		String side = "";
		String type = "";
		String amount = "";
		String price = "";
		String time = "";
		String localMkt = "SWFX";
		String contingency = "";
		String gtcgtd = "";
		String execInst = "";
		String product = "";
		String stateS = "";
		
		if (_order.getOrderCommand() == IEngine.OrderCommand.BUY)
			{
			side = "B";
			type = "MKT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.BUYLIMIT ||
			_order.getOrderCommand() == IEngine.OrderCommand.BUYLIMIT_BYBID ||
			_order.getOrderCommand() == IEngine.OrderCommand.PLACE_BID)
			{
			side = "B";
			type = "LMT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.BUYSTOP ||
			_order.getOrderCommand() == IEngine.OrderCommand.BUYSTOP_BYBID) 
			{
			side = "B";
			type = "MKT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.SELL)
			{
			side = "S";
			type = "MKT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.SELLLIMIT ||
			_order.getOrderCommand() == IEngine.OrderCommand.SELLLIMIT_BYASK ||
			_order.getOrderCommand() == IEngine.OrderCommand.PLACE_OFFER)
			{
			side = "S";
			type = "LMT";
			}
		else if (_order.getOrderCommand() == IEngine.OrderCommand.SELLSTOP ||
			_order.getOrderCommand() == IEngine.OrderCommand.SELLSTOP_BYASK)
			{
			side = "S";
			type = "MKT";
			}

		String orderId = "0";
		if (_order.getId() != null) {
			orderId = _order.getId();
		}
		
		String clOrdId = "0";
		if (_order.getLabel() != null) {
			clOrdId = _order.getLabel();
		}

		if (_order.getGoodTillTime() == 0) {
		    gtcgtd = "GTC";
		} else {
		    gtcgtd = "DAY";
		}
		
		int pipFactor = 1000;
		if (_order.getInstrument().equals(Instrument.XAUUSD) || _order.getInstrument().equals(Instrument.XAGUSD)) {
			pipFactor = 1000000;
		}
		
		price = Main.formatDecimal(_order.getOpenPrice(), _order.getInstrument().getPipScale()+1);
		// The scaled requested amount is truncated to an int.
		String orderQty = Integer.toString((int)(_order.getRequestedAmount()*pipFactor));
		String leavesQty = orderQty;
		
		// leavesQty equals the order quantity only while the order is OPENED; otherwise it is the
		// requested amount minus the amount.
		if (_order.getState() != IOrder.State.OPENED) {
			leavesQty = Integer.toString((int)((_order.getRequestedAmount()-_order.getAmount())*pipFactor));
		}
		
		// A filled order whose requested amount equals its amount is reported as "3,DONE", and
		// other orders as their state's enum ordinal and name.
		if (_order.getState() == IOrder.State.FILLED && Double.compare(_order.getRequestedAmount(), _order.getAmount()) == 0) {
			stateS = "3,DONE";
		} else {
			stateS = Integer.toString(_order.getState().ordinal())+","+_order.getState().toString();
		}
		
		String order = 
			"%"+"ORD" +
			","+symbol +
			",33="+side + 
			","+execInst + 
			",51="+orderId +
			",50="+orderId + 
			",44="+amount + 
			",35="+type + 
			",38="+gtcgtd + 
			",34="+orderQty +
			",36="+price +
			","+contingency +
			",29="+localMkt + 
			",54="+leavesQty +
			",99="+clOrdId + 
			",48="+Main.dateStamp + 
			",49="+Main.timeStamp +
			",999="+stateS;

		return order;
	}

	public void submitOrder(String orderLabel, String instrumentS, String orderSide, String price, String quantity, String orderType, String timeInForce, String products) {
		// Instrument.fromString may yield null, in which case the price scale and pip factor keep
		// their defaults.
		Instrument instrument = Instrument.fromString(Main.toSymbolPair(instrumentS));
		// The first character of the side selects the command: 'B' and 'S' with type MKT become
		// BUY and SELL, and any other type becomes PLACE_BID or PLACE_OFFER. An empty side keeps
		// PLACE_BID.
		IEngine.OrderCommand orderCommand = IEngine.OrderCommand.PLACE_BID;

		if (orderSide.isEmpty()) {
			
		} else if (orderSide.charAt(0) == 'B') {
			if (orderType.equals("MKT")) {
				orderCommand = IEngine.OrderCommand.BUY;
			} else {
				orderCommand = IEngine.OrderCommand.PLACE_BID;
			}
		}

		if (orderSide.isEmpty()) {
			
		} else if (orderSide.charAt(0) == 'S') {
			if (orderType.equals("MKT")) {
				orderCommand = IEngine.OrderCommand.SELL;
			} else {
				orderCommand = IEngine.OrderCommand.PLACE_OFFER;
			}
		}

		// The quantity is divided by pipFactor, so "500" becomes 0.5, or "500000" becomes 0.5 for
		// gold and silver.
		int pipFactor = 1000;
		if (instrument != null && (instrument.equals(Instrument.XAUUSD) || instrument.equals(Instrument.XAGUSD))) {
			pipFactor = 1000000;
		}

		int priceScale = 2;
		double priceValue = 0;
		double amountValue = 0;
		
		if (instrument != null) {
			priceScale = instrument.getPipScale()+1;
		}

		// A price or quantity that fails to parse stays 0, and a zero amount makes CreateOrderTask
		// treat the request as a cancel.
		try {
			priceValue = Main.roundTo(Double.parseDouble(price), priceScale);
		} catch (Exception e) {
			
		}

		try {
			amountValue = Double.parseDouble(quantity)/pipFactor;
		} catch (Exception e) {
			
		}
		
		PendingOrder pending = new PendingOrder(this);
		pending.label = orderLabel;
		// The tag carries the instrument text so that a rejection can show it in brackets.
		pending.tag = instrumentS;
		pending.instrument = instrument;
		pending.command = orderCommand;
		pending.price = priceValue;
		pending.amount = amountValue;
		pending.timestamp = 0;
		CreateOrderTask task = new CreateOrderTask(this, pending);
		context.executeTask(task);
	}
	
	public void cancelAllOrders() {
		CancelAllTask task = new CancelAllTask(this);
		context.executeTask(task);
	}

	public void checkMergeTimeout() {
		// No merge is scheduled while execution is inactive or a position report holds
		// Main.ordersBusy.
		if (!Main.executionActive || Main.ordersBusy) {
			return;
		}
		
		// A merge starts once at least 2500 ms have passed since the last execution. Resetting the
		// time to 0 first means, for example, that a call 3000 ms after a fill schedules one merge
		// and later calls see 0 and do nothing.
		if (Main.lastExecutionTime != 0 && (System.currentTimeMillis()-Main.lastExecutionTime) >= 2500) {
			Main.lastExecutionTime = 0;
			MergeAllTask task = new MergeAllTask(this);
			context.executeTask(task);
		}
	}
	
	public static String buildPositionReport() {
		if (TradeStrategy.engine == null) {
			return "";
		}
		
		String report = "";
		// The previous busy flag is saved; when it was already set, filledOrders is left
		// untouched. The flag is set to false at the end whatever its saved value.
		boolean suspended = Main.ordersBusy; Main.ordersBusy = true;
		
		Iterator iit = Main.instrumentStates.values().iterator();
		while (iit.hasNext()) {
			InstrumentState state = (InstrumentState)iit.next();
			state.position = 0;
			state.averagePrice = 0;
			state.reported = false;
			
			if (!suspended) {
				state.filledOrders.clear();
			}
		}

		Iterator it = TradeStrategy.engine.getOrders().iterator();
		while (it.hasNext()) {
			IOrder _order = (IOrder)it.next();
			// Orders without a fill time are skipped and add nothing to positions.
			if (_order.getFillTime() == 0) { // Inactive
				continue;
			}

			String symbol = Main.toHashSymbol(_order.getInstrument().toString());
			if (!Main.instrumentStates.containsKey(symbol)) {
				// An unseen symbol is subscribed, and the state lookup below may still return
				// null, which skips the order.
				Main.subscribe(symbol);
			}
			
			InstrumentState state = (InstrumentState)Main.instrumentStates.get(symbol);
			
			if (state != null) {
				double dif = 0;

				// Short orders count negative, and both directions are scaled by the state's
				// multiplier.
				if (!_order.isLong()) {
					dif = -1*_order.getAmount()*state.multiplier;
				} else {
					dif = _order.getAmount()*state.multiplier;
				}
				
				if (Double.compare(state.averagePrice, 0) == 0) {
					state.averagePrice = _order.getOpenPrice();
				} else {
					// The average price is weighted by absolute sizes; 1000 at 1.10 plus 1000 at
					// 1.20 gives 1.15. An average of 0 is taken as empty, so the first fill sets
					// the price directly.
					state.averagePrice = (state.averagePrice*Math.abs(state.position)+_order.getOpenPrice()*Math.abs(dif))/(Math.abs(state.position)+Math.abs(dif));
				}
				
				state.position += dif;
				state.touched = true;
				if (!suspended) {
					// Only orders whose requested amount equals their amount are added to
					// filledOrders.
					if (Double.compare(_order.getRequestedAmount(), _order.getAmount()) == 0) {
						state.filledOrders.add(_order);
					}
				}
			}
		}
		
		String upd = "%"+"POS"+",";

		iit = Main.instrumentStates.values().iterator();
		while (iit.hasNext()) {
			InstrumentState state = (InstrumentState)iit.next();
			// touched is never cleared here, so any instrument with a fill in an earlier call is
			// still listed; the position is truncated to an int, and each entry ends with a comma.
			if (!state.reported && state.touched) { // Only report positions once
				upd += state.symbol + "," + (int)state.position + "," + Main.formatDecimal(state.averagePrice, state.instrument.getPipScale()+1) + ","; 
			}
			state.reported = true;
		}
		
		Main.ordersBusy = false;		
		return upd;
	}	

	
	public static String buildOpenOrdersReport() {
		String orders = "";
		if (TradeStrategy.engine == null) {
			return orders;
		}
		
		Iterator it = TradeStrategy.engine.getOrders().iterator();
		while (it.hasNext()) {
			IOrder order = (IOrder)it.next();
			// Orders are filtered by label as in onMessage; the remaining ORD records are joined
			// with newlines, and the result is "" when none remain.
			if (order.getLabel().contains("/") || order.getLabel().contains("_global_")) {
				continue;
			}
			
			if (!orders.isEmpty()) {
				orders += "\n";
			}
			orders += TradeStrategy.buildOrderReport(order);
		}
		
		return orders;
	}	

}
