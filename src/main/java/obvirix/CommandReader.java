/*
 * Reads comma-separated command lines from one client socket and acts on them for its session
 * until the stream ends or the thread is interrupted. Each line is upper-cased and dispatched on
 * its first field. Commands change the session's subscription keys, turn on news, grant execution
 * rights by password, place, modify or cancel orders, and stream historical bars. Replies are
 * queued on the session's writer, not written to the socket directly. On exit it interrupts the
 * writer and deregisters the session, mirroring what the writer does when it stops.
 */
package obvirix;

import com.dukascopy.api.IBar;
import com.dukascopy.api.Instrument;
import com.dukascopy.api.JFException;
import com.dukascopy.api.NewsFilter;
import com.dukascopy.api.OfferSide;
import com.dukascopy.api.Period;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

//----------------------------------------------------------------------------------------------------
public class CommandReader extends Thread {

	private ServerLink session;
	private MessageDispatcher messages;
	private BufferedReader input;

	//------------------------------------------------------------------------------------------------
	public CommandReader(ServerLink session, MessageDispatcher messages) throws IOException {
		
		this.session = session;
		this.messages = messages;
		// No charset is given, so the platform default charset decodes incoming bytes.
		this.input = new BufferedReader(new InputStreamReader(session.socket.getInputStream()));

	}

	//------------------------------------------------------------------------------------------------
	public void run() {
		try {
			while (this.isInterrupted() == false) {
				String inLine = input.readLine();
				// readLine returns null at end of stream, which ends the session normally.
				if (inLine == null) {
					break;
				}
				// The unaltered casing is kept for the *EXEC password; every other field is read
				// from the upper-cased copy.
				String rawLine = inLine;
				inLine = inLine.toUpperCase();
				// A line lacking a field a command needs throws on the array index, and the catch
				// below swallows it, so one bad line does not end the session; for example, a bare
				// "+U" fails at command[1].
				String[] command = inLine.split(",");
				try {
					// SESSION REQUESTED NEW UNIVERSE SUBSCRIBE
					if (command[0].equals("+U")) {
						// An initial quote line is sent only when level one has a nonzero bid or
						// ask, so a symbol that has not quoted yet gets nothing until live updates
						// arrive.
						InstrumentState state = (InstrumentState)Main.instrumentStates.get(command[1]);
						if (state != null) {
							if (Double.compare(state.bidRates[0],0.0) != 0 || Double.compare(state.askRates[0],0.0) != 0) {
								String myMsg = "" + state.alias + "," + Main.dateStamp + "," + Main.timeStamp + "," + "I" + "," + state.lastBidRate + "," + state.lastAskRate;
								session.writer.enqueue(myMsg);
							}
						}
						Main.subscribe(command[1]);
						// The subscription set holds three kinds of key for a symbol: the bare
						// symbol for depth, "*" plus symbol for top-of-book only, and "**" plus
						// symbol for universe, so the kinds never collide.
						session.subscriptions.add("**" + command[1]);
					}
					// SESSION REQUESTED NEW MARKET-DEPTH SUBSCRIBE
					if (command[0].equals("+M") || command[0].equals("+T")) {
						// +T takes the same path as +M but stops after level one and also records
						// the single-star top-only key.
						boolean bTopOnly = command[0].equals("+T");
						// Only a symbol not yet held at depth gets a snapshot and new keys; a
						// repeat request goes straight to the upgrade check below.
						if (!command[1].isEmpty() && !session.subscriptions.contains(command[1])) {
							InstrumentState state = (InstrumentState)Main.instrumentStates.get(command[1]);
							if (state != null) {
								// Levels 0 to 8 are scanned, so the rate and amount arrays need at
								// least nine entries. Each nonzero level goes out as T1 to T9 with
								// amounts scaled by 100 and rounded; index 2 with a bid amount of
								// 1.5 is sent as T3 with 150.
								for (int g = 0; g <= 8; g++) {
									if (Double.compare(state.bidRates[g],0.0) != 0 || Double.compare(state.askRates[g],0.0) != 0) {
										String myMsg = "" + state.alias + "," + Main.dateStamp + "," + Main.timeStamp + "," + "M,T" + (g + 1) + "," + state.bidRates[g] + "," + Math.round(state.bidAmounts[g]*100) + "," + state.askRates[g] + "," + Math.round(state.askAmounts[g]*100);
										session.writer.enqueue(myMsg);
									}
									if (bTopOnly) {
										break;
									}
								}
								if (Double.compare(state.bidRates[0],0.0) != 0 || Double.compare(state.askRates[0],0.0) != 0) {
									session.writer.enqueue("" + state.alias + "," + Main.dateStamp + "," + Main.timeStamp + "," + "I" + "," + state.lastBidRate + "," + state.lastAskRate);
								}
							}
							Main.subscribe(command[1]);
							session.subscriptions.add(command[1]);
							if (bTopOnly) {
								session.subscriptions.add("*" + command[1]);
							}
						}
						// A +M on a symbol held as top-only upgrades it to full depth: the bare
						// key stays and the single-star key is dropped.
						if (!bTopOnly) {
							if (session.subscriptions.contains("*" + command[1])) {
								session.subscriptions.remove("*" + command[1]);
							}
						}
					}
					// SESSION REQUESTED REMOVAL OF EXISTING MARKET-DEPTH SUBSCRIBE
					if (command[0].equals("-M") || command[0].equals("-T")) {
						// -M and -T act the same way, dropping both the depth key and any top-only
						// key; a symbol not held at depth is ignored.
						if (!command[1].isEmpty() && session.subscriptions.contains(command[1])) {
							session.subscriptions.remove(command[1]);
							if (session.subscriptions.contains("*" + command[1])) {
								session.subscriptions.remove("*" + command[1]);
							}
						}
					}
					// SESSION REQUESTED REMOVAL OF EXISTING UNIVERSE SUBSCRIBE
					if (command[0].equals("-U")) {
						if (!command[1].isEmpty() && session.subscriptions.contains("**" + command[1])) {
							session.subscriptions.remove("**" + command[1]);
						}
					}
					// SESSION REQUESTED NEWS INFORMATION
					if (command[0].equals("*NEWS")) {
						// The news filter is added to the client only while the shared flag is
						// false, and setting the flag stops later *NEWS requests from adding
						// another.
						session.subscriptions.add(command[0]);
						if (Main.newsFilterAdded == false) {
							NewsFilter nf = new NewsFilter();
							nf.setTimeFrame(NewsFilter.TimeFrame.ONLINE);
							Main.client.addNewsFilter(nf);
							Main.newsFilterAdded = true;
						}
					}
					// SESSION CANCEL ALL ORDERS REQUEST
					if (command[0].equals("*CXLALL")) {
						// Trading commands act only for a session holding the *EXEC key, which a
						// correct *EXEC password adds.
						if (session.subscriptions.contains("*EXEC")) {
							Main.strategy.cancelAllOrders();
						}
					}
					// SESSION REQUESTED EXECUTION RIGHTS
					if (command[0].equals("*EXEC")) {
						// The password comes from the raw line so its case is kept; a leading $
						// marks it as hex-encoded, and the text after it is decoded before the
						// check.
						String touse = rawLine.split(",")[1];
						if (!touse.isEmpty()) {
							if (touse.charAt(0) == '$') {
								touse = Main.decodeHexString(touse.substring(1, touse.length()),2);
							}
						}
						// On failure the rejection is queued and the thread pauses 250 ms so the
						// writer can send it; closing the socket then makes the next readLine
						// throw, which ends this loop.
						if (command[0].equals("*EXEC") && !Main.checkPassword(touse)) {
							session.writer.enqueue("~STATUS,INVALIDPASSWORD");
							try {
								Thread.sleep(250); 
							} catch (InterruptedException ie) {
							}
							session.socket.close();
						}
						else {
							// On success the session is sent the current execution reports, open
							// orders, positions and account state, each only if not empty,
							// followed by the confirmation line.
							session.subscriptions.add(command[0]);
							synchronized (Main.execReports) {
								if (!Main.execReports.isEmpty()) {
									session.writer.enqueue(Main.execReports);
								}				
							}
							String ou = TradeStrategy.buildOpenOrdersReport();
							if (!ou.isEmpty()) {
								session.writer.enqueue(ou);
							}
							if (!Main.positionReport.isEmpty()) {
								session.writer.enqueue(Main.positionReport);
							}						
							if (!TradeStrategy.accountUpdate.isEmpty()) {
								session.writer.enqueue(TradeStrategy.accountUpdate);
							}
							session.writer.enqueue("~STATUS,EXECUTION_OKAY");
							Main.executionActive = true;
						}
					}
					// SHUT DOWN SERVER
					if (command[0].equals("*CLOSE")) {
						if (session.subscriptions.contains("*EXEC")) {
							// This ends the whole process, not just this session.
							System.exit(0);
						}
					}						
					// SUBMIT ORDER PLACEMENT REQUEST
					if (command[0].equals("*ORD")) {
						if (session.subscriptions.contains("*EXEC")) {
							// Fields are label, side, quantity, symbol, price, order type, time in
							// force and products, all taken from the upper-cased line, so labels
							// arrive upper-cased.
							String label = command[1];
							String symbol = command[4];
							// When this session holds no depth key for the symbol, the feed is
							// subscribed and the thread pauses 250 ms before the order is handled.
							if (!session.subscriptions.contains(symbol)) {
								Main.subscribe(symbol);
								Thread.sleep(250);
							}
							String side = command[2];
							String price = command[5];
							String quantity = command[3];
							String orderType = command[6];
							String timeInForce = command[7];
							String products = command[8];
							// A %REJ line is sent instead of the order when the closed date stamp
							// equals the current date stamp or the symbol is not in the tradeable
							// set; the [O] tag marks a placement and [M] below marks a modify.
							if (Main.closedDateStamp == Main.dateStamp || !Main.symbolSet.contains(symbol)) {
								session.writer.enqueue("%REJ," + symbol + ",1=NOT_TRADEABLE,51=" + label + ",99=" + label + ",30=NOT_TRADEABLE_CLOSED [O]");
							}
							else {
								Main.strategy.submitOrder(label, symbol, side, price, quantity, orderType, timeInForce, products);								
							}
						}
					}
					// MODIFY ORDER REQUEST
					if (command[0].equals("*MOD")) {
						if (session.subscriptions.contains("*EXEC")) {
							String label = command[1];
							String symbol = command[4];
							String side = command[2];
							String price = command[5];
							String quantity = command[3];
							String orderType = command[6];
							String timeInForce = command[7];
							String products = command[8];
							if (Main.closedDateStamp == Main.dateStamp || !Main.symbolSet.contains(symbol)) {
								session.writer.enqueue("%REJ," + symbol + ",1=NOT_TRADEABLE,51=" + label + ",99=" + label + ",30=NOT_TRADEABLE_CLOSED [M]");
							}
							else {
								// A modify goes through the same submit call as a new order and
								// differs only by a leading star on the label.
								Main.strategy.submitOrder("*" + label, symbol, side, price, quantity, orderType, timeInForce, products);								
							}
						}
					}
					// CANCEL ORDER REQUEST
					if (command[0].equals("*CXL")) {
						if (session.subscriptions.contains("*EXEC")) {
							String label = command[1];
							// A cancel is a submit carrying only the label, with empty symbol,
							// side and types and zero price and quantity.
							Main.strategy.submitOrder(label,"","","0","0","","","");
						}
					}
					// HISTORICAL PRICE DATA REQUESTS
					if (command[0].equals("*DY") || command[0].equals("*01") || command[0].equals("*03") || command[0].equals("*05") || command[0].equals("*15") || command[0].equals("*30") || command[0].equals("*60")) {
						Instrument instrument = Instrument.fromString(Main.toSymbolPair(command[1]));
						long to = 0;
						try {
							Period period = Period.DAILY;
							// barcd encodes the bar size: 1 for one minute, 2 for three, 3 for
							// five, 4 for fifteen, 5 for thirty, 6 for sixty and 7 for daily;
							// codes below 7 get session markers further down.
							int barcd = 7;
							if (command[0].equals("*DY")) {
								period = Period.DAILY;
							}
							else if (command[0].equals("*01")) {
								period = Period.ONE_MIN;
								barcd = 1;
							}
							else if (command[0].equals("*03")) {
								// Three-minute bars are fetched as one-minute bars and merged in
								// the loop below.
								period = Period.ONE_MIN;
								barcd = 2;
							}
							else if (command[0].equals("*05")) {
								period = Period.FIVE_MINS;
								barcd = 3;
							}
							else if (command[0].equals("*15")) {
								period = Period.FIFTEEN_MINS;
								barcd = 4;
							}
							else if (command[0].equals("*30")) {
								period = Period.THIRTY_MINS;
								barcd = 5;
							}
							else if (command[0].equals("*60")) {
								period = Period.ONE_HOUR;
								barcd = 6;
							}
							to = TradeStrategy.history.getLastTick(instrument).getTime();
							// The range ends at the start of the bar before the last tick's time.
							// It reaches 750 bars back, or 2250 one-minute bars for three-minute
							// requests, which merge into about 750.
							long to2 = TradeStrategy.history.getPreviousBarStart(period,to);
							int ctgrab = 750;
							if (barcd == 2) {
								ctgrab = 3 * ctgrab;
							}
							long from = TradeStrategy.history.getTimeForNBarsBack(period,to2,ctgrab);
							synchronized (this) {
								List<IBar> bars = TradeStrategy.history.getBars(instrument, period, OfferSide.ASK, from, to2);
								DecimalFormat df1 = new DecimalFormat("#");
								String myformat = "#.";
								// The price pattern has one optional digit per pip-scale place;
								// pip scale 4 gives "#.####", so 1.23450 prints as 1.2345.
								for (int g = 0; g <= instrument.getPipScale() - 1; g++) {
									myformat = myformat + "#";
								}
					        	DecimalFormat df2 = new DecimalFormat(myformat);
					        	String assembly = "";
					        	String rstr = "";
					        	if (bars != null && !bars.isEmpty()) {
						        	double open = 0, high = 0, low = 0, close = 0, volume = 0;
						        	int useday = -1, day = -1, minute = -1;
						        	// The calendar uses New York time for the minute and weekday
						        	// checks; intraday date and time strings are also formatted in
						        	// New York time, while daily ones use the default zone.
						        	TimeZone timeZone = TimeZone.getTimeZone("America/New_York");
						        	Calendar calendar = Calendar.getInstance();
						        	for (int n = 0; n <= bars.size() - 1; n++)  {
						        		IBar bar = bars.get(n);
						        		Date date = new Date(bar.getTime());
										calendar.setTime(date);
										calendar.setTimeZone(timeZone);
										SimpleDateFormat sdf = new SimpleDateFormat("YYYYMMdd");
										if (period != Period.DAILY) {
											sdf.setTimeZone(timeZone);
										}
										String newdate = sdf.format(date);
										sdf = new SimpleDateFormat("HHmm");
										if (period != Period.DAILY) {
											sdf.setTimeZone(timeZone);
										}
										String newtime = sdf.format(date);
										// three-minute bars are built from one-minute bars, emitted on each minute divisible by 3
										if (barcd == 2) {
											if (calendar.get(Calendar.MINUTE) % 3 == 0) {
												close = bar.getClose();
											}
											// Zero means not set yet for open, high and low.
											// Values reset only after a bar is emitted, so a 10:01
											// and a 10:02 bar accumulate, and the 10:03 bar sets
											// close and emits the merged three-minute bar.
											if (open == 0) {
												open = bar.getOpen();											
											}
											if (high == 0 || bar.getHigh() > high) {
												high = bar.getHigh();											
											}
											if (low == 0 || bar.getLow() < low) {
												low = bar.getLow();											
											}
											volume += bar.getVolume();
										}
										else {
											open = bar.getOpen();
											high = bar.getHigh();
											low = bar.getLow();
											close = bar.getClose();
											volume = bar.getVolume();
										}
										// A bar is emitted only with nonzero volume and close,
										// which is what holds merged values back until a minute
										// divisible by 3.
										if (volume != 0 && close != 0) {
											String prefix = "";
											// Leading zeros are stripped but one digit is kept, so
											// 0905 becomes 905 and 0000 becomes 0.
											while (newtime.length() > 1 && newtime.charAt(0) == '0') {
												newtime = newtime.substring(1);
											}
											// substring(4) drops the year, leaving month and day,
											// so daily bars give "-0315" and intraday ones
											// "-0315905".
											if (period == Period.DAILY) {
												prefix = "-" + newdate.substring(4);
											}
											else {
												prefix = "-" + newdate.substring(4) + newtime;
											}
											String sSuffix;
											// Bar direction rides in the volume field: volume 1234
											// gives "-1234.0" for an up or flat bar and "-0.1234"
											// for a down bar.
											if (close >= open) {
												sSuffix = "-" + df1.format(volume) + ".0";
											}
											else {
												sSuffix = "-" + "0." + df1.format(volume);
											}
											rstr = prefix + "," + df2.format(open) + "," + df2.format(high) + "," + df2.format(low) + "," + df2.format(close) + "," + sSuffix;
											open = high = low = close = volume = 0;
							        		minute = calendar.get(Calendar.MINUTE);
							        		int lastTime = Integer.parseInt(newtime);
											// Intraday lines may get a leading marker: 0 when the
											// weekday differs from the bar just before, -1 at
											// 1700, -2 at 1200, and -2 for one-, three- and
											// five-minute bars at minutes 0, 15 or 30. Daily bars
											// never get one.
											if (barcd < 7 && day != calendar.get(Calendar.DAY_OF_WEEK)) {
												rstr = "0," + rstr;
											}
											else if (barcd < 7 && lastTime == 1700) {
												rstr = "-1," + rstr;
											}
											else if (barcd < 7 && lastTime == 1200) {
												rstr = "-2," + rstr;
											}
											else if ((barcd >= 1 && barcd <= 3) && (minute == 0 || minute == 15 || minute == 30)) {
												rstr = "-2," + rstr;
											}
											session.writer.enqueue(command[0] + "," + command[1] + "," + rstr);
										}
										// The weekday is recorded for every bar, emitted or not,
										// so the new-day check compares with the preceding fetched
										// bar.
										day = calendar.get(Calendar.DAY_OF_WEEK);
						        	}
					        	}
							}
						}
			            catch(JFException e){
			                // Only history errors are reported; other failures fall to the outer
			                // catch without a message.
			                System.err.println(e.getMessage());
			            }
					}
				}
				catch(Exception ex) {
				}
			}
      	}
		catch (IOException e) {
		}
		// The writer does the same when it stops, so whichever side ends first tears the session
		// down.
		session.writer.interrupt();
		messages.removeSubscriber(session);
	}

}
