package obvirix;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Runs the program as its users do (java obvirix.Main [port]) with user.home at a temporary folder that holds the
// config, and dukascopy.feed at a temporary feed file; the display is the one the tests run under (Xvfb).
class Program implements AutoCloseable {

	/**
	 * The mark on userid picks the account kind: "*" for demo, "!" for live without the PIN
	 * dialog, none for live with the PIN dialog.
	 */
	static final String DEMO = "userid=*demo1\npwrd=secret\n";

	final Path home, feed, log;
	final int port;
	final Map<String, String> env = new HashMap<>();
	Process process;

	// a demo account's program, connected
	static Program demo() throws Exception {
		return new Program(DEMO).start().connected();
	}

	Program(String config) throws Exception {
		this(config, freePort());
	}

	Program(String config, int port) throws Exception {
		this.port = port;
		home = Files.createTempDirectory("dchndlr");
		feed = home.resolve("feed.txt");
		log = home.resolve("console.txt");
		Files.createDirectories(tymdata());
		// The program reads the config whose name ends in its port, such as dchndlr.cfg9442.
		Files.writeString(tymdata().resolve("dchndlr.cfg" + port), config);
		// Starts empty. feed() appends the lines that the program reads as market and account
		// events.
		Files.writeString(feed, "");
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	Path tymdata() {
		return home.resolve(".wine/drive_c/tymdata");
	}

	// starts the program, with the port as its argument unless it is 9442
	Program start() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Duser.home=" + home, "-Ddukascopy.feed=" + feed, "obvirix.Main");
		if (port != 9442) {
			pb.command().add(Integer.toString(port));
		}
		pb.environment().putAll(env);
		// Output and errors both go to console.txt, which waitFor() and console() read.
		process = pb.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		return this;
	}

	Program connected() throws Exception {
		waitFor("INFO  Main - Connected");
		return this;
	}

	String console() throws Exception {
		return Files.readString(log);
	}

	void waitFor(String consoleText) throws Exception {
		// Polls every 100 ms for up to 15 s. It searches the whole log, so text that showed
		// earlier in the run also matches.
		for (int i = 0; i < 150 && !console().contains(consoleText); i++) {
			Thread.sleep(100);
		}
		if (!console().contains(consoleText)) {
			fail("the console never showed: " + consoleText + "\n" + console());
		}
	}

	void feed(String... lines) throws Exception {
		// Appends, so earlier lines stay and each call's lines follow them.
		Files.writeString(feed, String.join("\n", lines) + "\n", StandardOpenOption.APPEND);
	}

	int exitCode() throws Exception {
		if (!process.waitFor(20, TimeUnit.SECONDS)) {
			fail("the program did not end");
		}
		return process.exitValue();
	}

	// a client that has had the greeting and sent the commands
	Client client(String... commands) throws Exception {
		Client c = new Client(new Socket("localhost", port));
		// The asset list ends the greeting. during(0) then drops the greeting lines, so expect()
		// and during() see only what comes after.
		c.expect("~ASSETS,");
		c.during(0);
		c.send(commands);
		// Gives the program time to act on the commands before the test goes on.
		Thread.sleep(300);
		return c;
	}

	static void assertMatches(String regex, String line) {
		assertTrue(line.matches(regex), line);
	}

	static void assertNone(List<String> lines, String text) {
		assertTrue(lines.stream().noneMatch(l -> l.contains(text)), lines.toString());
	}

	// waits until a window with the title shows, then a second for its keyboard focus to settle: keys sent before are lost
	static void showing(String title) throws Exception {
		xdotool("search", "--sync", "--onlyvisible", "--name", title);
		Thread.sleep(1000);
	}

	// runs xdotool on the tests' display, e.g. to find a window by its title or to press a key
	static String xdotool(String... args) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("xdotool");
		pb.command().addAll(List.of(args));
		Process p = pb.redirectErrorStream(true).start();
		if (!p.waitFor(20, TimeUnit.SECONDS)) {
			p.destroy();
			fail("xdotool " + String.join(" ", args) + " did not finish");
		}
		return new String(p.getInputStream().readAllBytes()).trim();
	}

	public void close() throws Exception {
		if (process != null) {
			// Waits for the end, so no program outlives its test.
			process.destroyForcibly().waitFor();
		}
	}

	// a tymDC client: sends lines and reads what the program sends back
	static class Client implements AutoCloseable {

		final Socket socket;
		final PrintWriter out;
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		final List<String> held = new ArrayList<>();

		Client(Socket socket) throws Exception {
			this.socket = socket;
			out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			Thread reader = new Thread(() -> {
				try {
					// Runs until the stream ends or fails, and both cases add "<closed>", so tests
					// can expect the end of the connection.
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						lines.add(line);
					}
				}
				catch (Exception e) {
				}
				lines.add("<closed>");
			});
			// A daemon thread, so a reader blocked on an open socket does not keep the test JVM
			// alive.
			reader.setDaemon(true);
			reader.start();
		}

		Client send(String... commands) {
			for (String command : commands) {
				out.println(command);
			}
			return this;
		}

		// the first line, in the order they came, that starts with the prefix, within 15 s; other lines stay for later
		String expect(String prefix) throws Exception {
			long end = System.currentTimeMillis() + 15000;
			for (int i = 0; ; i++) {
				// Takes lines from the queue only once every held line has been checked. Lines
				// that don't match stay in held, in arrival order.
				while (i == held.size()) {
					String line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
					if (line == null) {
						// fail() throws, so this return never completes; it only gives the call a
						// String type.
						return fail("no line starting with " + prefix + " in " + held);
					}
					held.add(line);
				}
				if (held.get(i).startsWith(prefix)) {
					return held.remove(i);
				}
			}
		}

		// every line that is left, and those that arrive within the time given
		List<String> during(long ms) throws Exception {
			// Sleeps first, then takes every queued line. during(0) just empties what has come so
			// far.
			Thread.sleep(ms);
			lines.drainTo(held);
			List<String> got = new ArrayList<>(held);
			held.clear();
			return got;
		}

		public void close() throws Exception {
			socket.close();
		}
	}
}
