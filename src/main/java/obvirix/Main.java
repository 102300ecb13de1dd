/*
 * Logs into a Dukascopy JForex client with credentials read from a config file whose name ends in
 * the port number, then turns market depth into text messages queued on a MessageDispatcher. main
 * builds a small status window, reads the config, connects, waits up to 15 seconds for the link,
 * starts a TradeStrategy and re-subscribes instruments. Static fields hold the shared client,
 * dispatcher and per-instrument state, each state stored under both its "EUR/USD" pair and its
 * "#EURUSD" alias. subscribe needs client set first and updateQuotes needs sender set first, and
 * main assigns both before it uses either.
 */
package obvirix;

import com.dukascopy.api.IAccount.AccountState;
import com.dukascopy.api.Instrument;
import com.dukascopy.api.system.ClientFactory;
import com.dukascopy.api.system.IClient;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	public static String version = "v20230723";

	static Logger log;

	static String loginUrl = "http://platform.dukascopy.com/demo/jforex.jnlp";
	static boolean demoMode = true;
	static String userId = "";
	static String password ="";

	static MessageDispatcher sender = null;
	public static Set symbolSet = new HashSet<Instrument>();
	public static String assetList = "";
	public static boolean initialized = false;
	public static String exchangeTag = "*EXCH,DCF| ";
	public static String positionReport = "";

	/**
	 * Set handed to client.setSubscribedInstruments; main first fills it with every instrument
	 * whose name has no dot, then clears it and refills it through subscribe.
	 */
	public static Set subscribedInstruments = new HashSet<Instrument>();

	public static IClient client = null;
	public static long failedConnectTime = 0;
	/**
	 * Stays 2500 unless main receives a port argument, which lowers it to 500.
	 */
	public static long exitDelayMs = 2500;

	public static String statusText = "";
	public static boolean shuttingDown = false;

	public static AccountState accountState;

	public static String lastStatus = "";
	public static boolean newsFilterAdded = false;
	public static String accountId = "";
	public static String statusLabelText = "";
	public static String execReports = "";

	public static boolean optionFlag = false;
	public static boolean auxiliaryFlag = false;
	public static boolean showLoginDialog = false;
	public static String pinCode = "";

	/**
	 * Each InstrumentState sits under two keys, its pair and its alias, so values() returns every
	 * state twice.
	 */
	public static HashMap instrumentStates = new HashMap<String,InstrumentState>();
	public static long dateStamp = 0, timeStamp = 0;
	public static long dayOfWeek = 0;
	public static int minuteOffset = 0;

	public static long firstTimeMark = 0, secondTimeMark = 0, thirdTimeMark = 0;

	public static boolean ordersBusy = false, executionActive = false;
	public static long lastHeartbeatTime = 0, lastExecutionTime = 0, lastErrorTime = 0, closedDateStamp = 0;

	public static TradeStrategy strategy = null;

	/**
	 * Exact, case-sensitive match against the password loaded in main; a null attempt throws
	 * NullPointerException.
	 */
	public static boolean checkPassword(String passwordAttempt) {
		if (passwordAttempt.equals(password)) {
			return true;
		}
		else {
			return false;
		}
	}

	public static JFrame frame = null;
	public static JLabel statusLabel = null, timeLabel = null;

	/**
	 * Reads x and y from the per-port window file, under the Wine C drive in the home directory
	 * when not on Windows; a missing file leaves the properties empty. A saved position of 0,0
	 * counts as unset and keeps the default location, and a non-numeric value throws
	 * NumberFormatException out of this method.
	 */
	public static void restoreWindowPosition() {
		Properties p = new Properties();
		int x = 0, y = 0;
		try {
			if (System.getProperty("os.name").startsWith("Windows")) {
				p.load(new FileInputStream("/tymdata/dchndlr.win" + ServerStarter.port));
			}
			else {
				p.load(new FileInputStream(System.getProperty("user.home") + "/.wine/drive_c/tymdata/dchndlr.win" + ServerStarter.port));
			}
		}
		catch (IOException e) {
		}
		if (!p.isEmpty()) {
			if (p.containsKey("x")) x = Integer.parseInt(p.getProperty("x"));
			if (p.containsKey("y")) y = Integer.parseInt(p.getProperty("y"));
			if (x != 0 || y != 0) {
				frame.setLocation(x, y);
			}
		}
	}

	/**
	 * Writes the frame's current location to the same per-port file that restoreWindowPosition
	 * reads; needs frame created, and I/O errors are dropped.
	 */
	public static void saveWindowPosition() {
		Properties p = new Properties();
		Point pt = frame.getLocation();
		p.setProperty("x",Integer.toString(pt.x));
		p.setProperty("y",Integer.toString(pt.y));
		try {
			if (System.getProperty("os.name").startsWith("Windows")) {
				p.store(new FileOutputStream("/tymdata/dchndlr.win" + ServerStarter.port),null);
			}
			else {
				p.store(new FileOutputStream(System.getProperty("user.home") + "/.wine/drive_c/tymdata/dchndlr.win" + ServerStarter.port),null);
			}
		}
		catch (IOException e) {
		}
	}

	/**
	 * Closing does nothing by default, so closing is left to WindowCloseHandler; the content area
	 * is 300 by 20 pixels.
	 */
	public static void createWindow() {

		frame = new JFrame("dchndlr: JForexAPI-tymDC Server " + version);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.getContentPane().setPreferredSize(new Dimension(300,20));
		frame.pack();

		JLabel statusLabel = new JLabel("", JLabel.LEFT);
		statusLabel.setBounds(2,0,225,22);
		JLabel timeLabel = new JLabel("", JLabel.RIGHT);
		timeLabel.setBounds(2,0,50,22);
		// Stored in the public static fields so code outside this method can reach the labels.
		Main.statusLabel = statusLabel;
		Main.timeLabel = timeLabel;
		frame.add(statusLabel);
		frame.add(timeLabel);
		frame.addWindowListener(new WindowCloseHandler());

		try {
			URL iconUrl = frame.getClass().getResource("/tymdc/tymicon.png");
			if (iconUrl != null) {
				java.awt.Image icon = Toolkit.getDefaultToolkit().getImage(iconUrl);
				frame.setIconImage(icon);
			}
		}
		catch (Exception e) { }

		// Runs before setVisible so the window first appears at its saved position.
		restoreWindowPosition();

		frame.setVisible(true);
	}

	/**
	 * Reads byteSize hex digits per character; trailing digits that do not fill a whole group are
	 * dropped, so a 3-digit input with byteSize 2 gives one character.
	 */
	public static String decodeHexString(String hexString, int byteSize) {
		StringBuilder sb = new StringBuilder(hexString.length() / byteSize);
		for( int i = 0; i < hexString.length()-(byteSize-1); i+=byteSize){
			String output = hexString.substring(i, (i + byteSize));
			int decimal = Integer.parseInt(output, 16);
			sb.append((char)decimal);
		}
		return sb.toString();
	}

	/**
	 * Anything not exactly 7 characters starting with '#' gives an empty string, which subscribe
	 * treats as "ignore".
	 */
	public static String toSymbolPair(String symbolText) {
		String symbolPair = "";
		if (symbolText.length() == 7 && symbolText.charAt(0) == '#') {
			//eg. convert #EURUSD to EUR/USD
			symbolPair = symbolText.substring(1,4) + "/" + symbolText.substring(4,7);
		}
		return symbolPair;
	}

	/**
	 * Assumes the 7-character "XXX/YYY" form; a shorter input throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String toHashSymbol(String symbolPair) {
		//eg. convert EUR/USD to #EURUSD
		return "#" + symbolPair.substring(0,3) + symbolPair.substring(4,7);
	}

	/**
	 * BigDecimal(double) keeps the exact binary value before rounding half up, e.g. 0.125 with 2
	 * places gives "0.13"; toPlainString avoids exponent notation.
	 */
	public static String formatDecimal(double d, int places) {
		return new BigDecimal(d).setScale(places,BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * Scales, rounds to a whole number and scales back, e.g. 1.2345 with 2 places becomes 123 then
	 * 1.23; the result is still a double.
	 */
	public static double roundTo(double d, int places) {
		return Math.round(d * Math.pow(10.0, places)) / Math.pow(10.0,places);
	}

	/**
	 * Creates the state on first use and registers it under both keys, with multiplier 1e6 for
	 * gold and silver and 1e3 otherwise. The client receives the whole set again only when this
	 * instrument is not yet in it, so repeat calls just mark the state subscribed.
	 */
	public static void subscribe(String symbolText) {
		String symbolPair = toSymbolPair(symbolText);
		if (symbolPair.isEmpty()) {
			return;
		}
		Instrument instrument = Instrument.fromString(symbolPair);
		InstrumentState s = (InstrumentState)instrumentStates.get(symbolPair);
		if (s == null) {
			s = new InstrumentState();
			s.alias = symbolText;
			s.symbol = symbolPair;
			s.instrument = instrument;
			instrumentStates.put(symbolPair,s);
			instrumentStates.put(symbolText,s);
			if (instrument.equals(Instrument.XAUUSD) || instrument.equals(Instrument.XAGUSD)) {
				s.isPreciousMetal = true;
			}
			s.filledOrders = new ArrayList();
			if (s.isPreciousMetal) {
				s.multiplier = 1e6;
			}
			else {
				s.multiplier = 1e3;
			}

		}
		s.subscribed = true;
		if (!subscribedInstruments.contains(instrument)) {
			subscribedInstruments.add(instrument);
			client.setSubscribedInstruments(subscribedInstruments);
		}
	}

	/**
	 * symbolText may be either key. Unsubscribed symbols and updates with an empty bid or ask
	 * array are ignored. Sizes are scaled by 100, or 1000 for metals, and rounded.
	 */
	public static void updateQuotes(String symbolText, double[] bid, double[] ask, double[] bidSizes, double[] askSizes) {
		InstrumentState s = (InstrumentState)instrumentStates.get(symbolText);
		if (s == null || !s.subscribed) return;
		if (bid.length == 0 || ask.length == 0) return;
		int multiplier = 100;
		if (s.isPreciousMetal) {
			multiplier = 1000;
		}
		// Nine depth levels are handled, so the state's rate and amount arrays must hold at least
		// nine entries.
		int arraySize = 9;
		for (int n=0; n<arraySize; n++) {
			// skip depth levels where nothing changed
			if (!((((n < bid.length) && (Double.compare(bid[n],s.bidRates[n]) != 0)) && Double.compare(bid[n],0.0) >= 0 || Double.compare(s.bidRates[n],0.0) != 0)
				|| (((n < ask.length) && (Double.compare(ask[n],s.askRates[n]) != 0)) && Double.compare(ask[n],0.0) >= 0 || Double.compare(s.askRates[n],0.0) != 0)
				|| (((n < bidSizes.length) && (Double.compare(bidSizes[n],s.bidAmounts[n]) != 0)) && Double.compare(bidSizes[n],0.0) >= 0 || Double.compare(s.bidAmounts[n],0.0) != 0)
				|| (((n < askSizes.length) && (Double.compare(askSizes[n],s.askAmounts[n]) != 0)) && Double.compare(askSizes[n],0.0) >= 0 || Double.compare(s.askAmounts[n],0.0) != 0))) {
				continue;
			}
			try {
				// Levels beyond the incoming array are set to 0, so a shorter book clears the
				// levels it no longer covers.
				if (n < bid.length) {
					s.bidRates[n] = bid[n];
				}
				else {
					s.bidRates[n] = 0;
				}
			}
			catch (Exception e1) {
				s.bidRates[n] = 0;
			}
			try {
				if (n < ask.length) {
					s.askRates[n] = ask[n];
				}
				else {
					s.askRates[n] = 0;
				}
			}
			catch (Exception e2) {
				s.askRates[n] = 0;
			}
			try {
				if (n < bidSizes.length) {
					s.bidAmounts[n] = bidSizes[n];
				}
				else {
					s.bidAmounts[n] = 0;
				}
			}
			catch (Exception e3) {
				s.bidAmounts[n] = 0;
			}
			try {
				if (n < askSizes.length) {
					s.askAmounts[n] = askSizes[n];
				}
				else {
					s.askAmounts[n] = 0;
				}
			}
			catch (Exception e4) {
				s.askAmounts[n] = 0;
			}

			String sx;
			// Level index 0 for alias #EURUSD starts with "m1#EURUSD"; a size of 1.5 with
			// multiplier 100 is sent as 150.
			sx = "m" + (n+1) + s.alias + "," + dateStamp + "," + timeStamp
				+ "," + "M" + "," + "T" + (n+1) + "," + s.bidRates[n] + "," + Math.round(multiplier * s.bidAmounts[n]) + "," + s.askRates[n] + ","
				+ Math.round(multiplier * s.askAmounts[n]);
			sender.enqueue(sx);

			// bid[0] and ask[0] exist here because of the length check above; an extra "m0" quote
			// is sent only when the best bid or ask differs from the last one sent.
			if (n == 0 && (Double.compare(s.bidRates[0],s.lastBidRate) != 0 || Double.compare(s.askRates[0],s.lastAskRate) != 0)) {
				s.lastBidRate = bid[0];
				s.lastAskRate = ask[0];
				sx = "m0" + s.alias + "," + dateStamp + "," + timeStamp
				+ "," + "I" + "," + s.lastBidRate + "," + s.lastAskRate;
				sender.enqueue(sx);
			}

		}
	}

	public static void main(String[] args) throws Exception {

		System.setProperty("log4j.configuration", "tymdc.log4j.properties");

		log = LoggerFactory.getLogger(Main.class);

		// A missing argument throws ArrayIndexOutOfBoundsException, which is caught, so the
		// default port and exit delay stay.
		try {
			if (!args[0].equals("")) {
				ServerStarter.port = Integer.parseInt(args[0]);
				exitDelayMs = 500;
			}
		}
		catch (Exception ex) {
		}

		createWindow();
		final Timer timer = new Timer();
		// Starts StatusTimerTask at once and repeats it every second.
		timer.scheduleAtFixedRate(new StatusTimerTask(), 0, 1000);

		FileInputStream in = null;
		Properties props = new Properties();
		try {
			if (System.getProperty("os.name").startsWith("Windows")) {
				in = new FileInputStream("/tymdata/dchndlr.cfg" + ServerStarter.port);
				props.load(in);
			}
			else {
				in = new FileInputStream(System.getProperty("user.home") + "/.wine/drive_c/tymdata/dchndlr.cfg" + ServerStarter.port);
				props.load(in);
			}
		}
		catch (IOException e) {
		}

		if (!props.isEmpty()) {
			// The user id key is accepted in three spellings, checked in this order.
			if (props.containsKey("userid")) {
				userId = props.getProperty("userid");
			}
			else if (props.containsKey("UserID")) {
				userId = props.getProperty("UserID");
			}
			else if (props.containsKey("USERID")) {
				userId = props.getProperty("USERID");
			}
			// Hex decoding runs before the prefix checks, so a decoded value can itself start with
			// '*' or '!'.
			if (!userId.isEmpty() && userId.charAt(0) == '$') {
				userId = decodeHexString(userId.substring(1,userId.length()),2);
			}
			if (!userId.isEmpty() && userId.charAt(0) == '*') {
				//demo
				userId = userId.substring(1,userId.length());
			}
			else {
				// Both non-demo branches switch to the live login URL and clear demoMode.
				if (!userId.isEmpty() && userId.charAt(0) == '!') {
					//live
					userId = userId.substring(1,userId.length());
				}
				else {
					//live with PIN
					showLoginDialog = true;
				}
				loginUrl = "http://platform.dukascopy.com/live_3/jforex_3.jnlp";
				demoMode = false;
			}

			if (props.containsKey("pwrd")) {
				password = props.getProperty("pwrd");
			}
			else if (props.containsKey("PWrd")) {
				password = props.getProperty("PWrd");
			}
			else if (props.containsKey("PWRD")) {
				password = props.getProperty("PWRD");
			}
			// Same hex rule as the user id: two digits per character after the '$'.
			if (!password.isEmpty() && password.charAt(0) == '$') {
				password = decodeHexString(password.substring(1,password.length()),2);
			}
		}
		if (in != null) {
			in.close();
		}

		// Also reached when the config file is missing or empty, since both values start empty.
		if (userId.isEmpty() || password.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Must provide username/password for login!", "JForexAPI Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		IClient client = ClientFactory.getDefaultInstance();
		// The local variable shadows the field, so the field is set explicitly for subscribe and
		// other classes.
		Main.client = client;

		for (int i=0; i<Instrument.values().length; i++) {
			//instruments whose names contain a dot are skipped
			String symbolText = Instrument.values()[i].toString();
			if (!symbolText.contains(".")) {
				symbolText = toHashSymbol(symbolText);
				// EUR/USD adds "#EURUSD,"; the finished list keeps a trailing comma.
				assetList = assetList + symbolText + ",";
				subscribedInstruments.add(Instrument.values()[i]);
			}
        }
		assetList = "~ASSETS," + assetList;

		new ServerStarter();
		// Read only after ServerStarter is constructed.
		sender = ServerStarter.activeRegistry;

		// Installed before connect so connection events reach the listener.
		client.setSystemListener(new ClientStatusListener(client));
		PinDialog loginDialog = null;
		// The PIN dialog is placed just below the main window; its text is kept only when
		// non-empty.
		if (showLoginDialog) loginDialog = new PinDialog(null,client,loginUrl,frame.getX(),frame.getY()+frame.getHeight());
		if (loginDialog != null && !loginDialog.pinField.getText().isEmpty()) { pinCode = loginDialog.pinField.getText(); }

		log.info("Connecting...  dt:" + Long.toString(dateStamp) + " tm:" + Long.toString(timeStamp) + " dow:" + Long.toString(dayOfWeek));
		try {
			// The PIN form of connect is used only when the dialog was shown and a PIN was
			// entered.
			if (showLoginDialog && !pinCode.isEmpty()) {
				client.connect(loginUrl,userId,password,pinCode);
			}
			else {
				client.connect(loginUrl,userId,password);
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, "Connection Error: " + e.getMessage(), "JForexAPI Connection Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		//wait for it to connect
		for (int i = 15; i > 0; i--) {
			if (!client.isConnected()) {
				Thread.sleep(1000);
			}
			else {
				break;
			}
		}
		if (!client.isConnected()) {
			log.error("Failed to connect to Dukascopy servers");
			failedConnectTime = System.currentTimeMillis();
			JOptionPane.showMessageDialog(null, "Failed to connect to Dukascopy servers!", "JForexAPI Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		// First subscription covers every instrument gathered above.
		client.setSubscribedInstruments(subscribedInstruments);

		strategy = new TradeStrategy(ServerStarter.activeRegistry);
		client.startStrategy(strategy);

		// Rebuilds the set from states already marked subscribed; each state is visited twice, and
		// the second visit finds its instrument already present, so the client is called once per
		// instrument.
		subscribedInstruments.clear();
		for (Object i : instrumentStates.values()) {
			InstrumentState state = (InstrumentState)i;
			if (state.subscribed) {
				subscribe(state.alias);
			}
		}
	}
}
