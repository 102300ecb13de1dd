// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

import com.dukascopy.api.IAccount;
import com.dukascopy.api.IConsole;
import com.dukascopy.api.IContext;
import com.dukascopy.api.IEngine;
import com.dukascopy.api.IHistory;
import com.dukascopy.api.IMessage;
import com.dukascopy.api.IStrategy;
import com.dukascopy.api.IUserInterface;
import com.dukascopy.api.Instrument;
import com.dukascopy.api.NewsFilter;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// The client and the strategy's context. Every call into the strategy and every task runs on one strategy thread, in order.
// Events come from the feed: the text file that the system property dukascopy.feed names, followed while it grows.
class Client implements IClient, IContext, IConsole, IUserInterface {

	private final ExecutorService strategyThread = Executors.newSingleThreadExecutor();
	private final Map strategies = new HashMap();
	private final Account account = new Account();
	final History history = new History();
	private final Engine engine = new Engine(this);
	private ISystemListener listener;
	private IStrategy strategy;
	private volatile boolean connected = false;
	private volatile boolean news = false;
	private volatile Set subscribed = new HashSet();

	public void setSystemListener(ISystemListener listener) {
		this.listener = listener;
	}

	public void connect(String url, String user, String password) {
		connect(url, user, password, "");
	}

	// a sign-in stand-in: the credentials are accepted as given
	public void connect(String url, String user, String password, String pin) {
		System.out.println("JForex stand-in: " + user + " signed in at " + url + (pin.isEmpty() ? "" : " with PIN " + pin));
		account.id = user;
		reconnect();
	}

	public void reconnect() {
		connected = true;
		listener.onConnect();
	}

	public boolean isConnected() {
		return connected;
	}

	public BufferedImage getCaptchaImage(String url) {
		// A blank image is returned here, whereas the JForex client fetches the captcha from the
		// server at the given url.
		return new BufferedImage(240, 120, BufferedImage.TYPE_INT_ARGB);
	}

	public void setSubscribedInstruments(Set instruments) {
		subscribed = new HashSet(instruments);
	}

	public void addNewsFilter(NewsFilter filter) {
		// The filter's settings are ignored, so every NEWS line of the feed reaches the strategy
		// once any filter is added, unlike JForex, which applies the filter.
		news = true;
	}

	public long startStrategy(IStrategy strategy) {
		this.strategy = strategy;
		long id = strategies.size() + 1;
		strategies.put(id, strategy);
		strategyThread.execute(new StrategyCall(null, null));
		for (Object instrument : subscribed) {
			send(new Message(IMessage.Type.INSTRUMENT_STATUS, instrument + " Tradable: true", null, (Instrument) instrument, true));
		}
		if (System.getProperty("dukascopy.feed") != null) {
			new Feed(System.getProperty("dukascopy.feed")).start();
		}
		return id;
	}

	public Map getStartedStrategies() {
		return strategies;
	}

	void send(IMessage message) {
		strategyThread.execute(new StrategyCall(null, message));
	}

	public IConsole getConsole() {
		return this;
	}

	public IUserInterface getUserInterface() {
		return this;
	}

	public IHistory getHistory() {
		return history;
	}

	public IAccount getAccount() {
		return account;
	}

	public IEngine getEngine() {
		return engine;
	}

	public <T> Future<T> executeTask(Callable<T> task) {
		return strategyThread.submit(task);
	}

	public PrintStream getOut() {
		return System.out;
	}

	public PrintStream getErr() {
		return System.err;
	}

	// one line of the feed, on the feed's thread: DISCONNECT is told to the system listener, the rest to the strategy
	private void feed(String line) {
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		if (line.equals("DISCONNECT")) {
			connected = false;
			listener.onDisconnect();
		}
		else {
			strategyThread.execute(new StrategyCall(line, null));
		}
	}

	// one line of the feed, on the strategy thread
	private void handle(String line) {
		String[] fields = line.split(",");
		String text = line.substring(line.indexOf(',') + 1);
		if (fields[0].equals("TICK")) {
			Instrument instrument = Instrument.fromString(fields[1]);
			Tick tick = new Tick(Instant.parse(fields[2]).toEpochMilli(), numbers(fields[3]), numbers(fields[4]), numbers(fields[5]), numbers(fields[6]));
			history.add(instrument, tick);
			engine.fill(instrument, tick);
			if (subscribed.contains(instrument)) {
				strategy.onTick(instrument, tick);
			}
		}
		else if (fields[0].equals("TRADABLE")) {
			strategy.onMessage(new Message(IMessage.Type.INSTRUMENT_STATUS, fields[1] + " Tradable: " + fields[2], null, Instrument.fromString(fields[1]), Boolean.parseBoolean(fields[2])));
		}
		else if (fields[0].equals("NEWS") && news) {
			strategy.onMessage(new Message(IMessage.Type.NEWS, text, null, null, false));
		}
		else if (fields[0].equals("MAIL")) {
			strategy.onMessage(new Message(IMessage.Type.MAIL, text, null, null, false));
		}
		else if (fields[0].equals("ACCOUNT")) {
			account.update(fields);
			strategy.onAccount(account);
		}
	}

	private static double[] numbers(String list) {
		String[] items = list.trim().split("\\s+");
		double[] numbers = new double[items.length];
		for (int i = 0; i < items.length; i++) {
			numbers[i] = Double.parseDouble(items[i]);
		}
		return numbers;
	}

	// a feed line, a message, or (neither) the strategy's start
	private class StrategyCall implements Runnable {

		private final String line;
		private final IMessage message;

		StrategyCall(String line, IMessage message) {
			this.line = line;
			this.message = message;
		}

		public void run() {
			try {
				if (message != null) {
					strategy.onMessage(message);
				}
				else if (line != null) {
					handle(line);
				}
				else {
					strategy.onStart(Client.this);
				}
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	// follows the feed file from its start, as lines are appended to it
	private class Feed extends Thread {

		private final String path;

		Feed(String path) {
			this.path = path;
		}

		public void run() {
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(path));
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				while (true) {
					int c = in.read();
					if (c == -1) {
						Thread.sleep(100);
					}
					else if (c != '\n') {
						line.write(c);
					}
					else {
						feed(new String(line.toByteArray(), StandardCharsets.UTF_8).trim());
						line.reset();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
