/*
 * Starts the program with different configs and checks the console, the window title found with
 * xdotool, the greeting a client gets and the exit code.
 */
package obvirix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// The program starts, logs in and serves clients.
class StartTest {

	@Test
	void demoAccountStartsOn9442AndShowsTheAccountInTheTitle() throws Exception {
		// Port 9442 is the default, so start passes no port argument.
		try (Program p = new Program(Program.DEMO, 9442).start().connected()) {
			assertTrue(p.console().contains("started on port 9442"));
			assertTrue(p.console().contains("INFO  Main - Connecting..."));
			// xdotool's --sync makes the search wait until a window with this title shows.
			Program.xdotool("search", "--sync", "--name", "^dchndlr: JForexAPI-tymDC Server 9442 \\[demo1\\]");
		}
	}

	@Test
	void hexConfigValuesAreDecodedAndThePortArgumentIsUsed() throws Exception {
		// Values starting with "$" are given in hex; the free port differs from 9442, so it is
		// passed as an argument and appears in the title.
		try (Program p = new Program("userid=$2a64656d6f31\npwrd=$736563726574\n").start().connected()) {
			assertTrue(p.console().contains("JForex stand-in: demo1 signed in at http://platform.dukascopy.com/demo/"));
			Program.xdotool("search", "--sync", "--name", "^dchndlr: JForexAPI-tymDC Server " + p.port + " \\[demo1\\]");
		}
	}

	@Test
	void noPasswordShowsTheErrorDialogThenExitsWith1() throws Exception {
		// The config has no pwrd line.
		try (Program p = new Program("userid=*demo1\n").start()) {
			Program.showing("^JForexAPI Error$");
			Program.xdotool("key", "Return");
			assertEquals(1, p.exitCode());
			// The program exits before it tries to connect.
			assertTrue(!p.console().contains("Connecting..."));
		}
	}

	@Test
	void aClientGetsTheStatusTheExchangeAndTheAssets() throws Exception {
		// A raw Client, not p.client, so the greeting lines are still there to check.
		try (Program p = Program.demo(); Program.Client c = new Program.Client(new java.net.Socket("localhost", p.port))) {
			assertEquals("~STATUS,CONNECTED", c.expect("~"));
			assertEquals("*EXCH,DCF| FX fxb ", c.expect("*EXCH"));
			String assets = c.expect("~ASSETS,");
			assertTrue(assets.contains(",#EURUSD,") && assets.contains(",#XAUUSD,"), assets);
			// Every asset is "#" plus six capitals, each followed by a comma.
			assertTrue(assets.matches("~ASSETS,(#[A-Z]{6},)+"), assets);
		}
	}

	@Test
	void closeFromAClientWithExecutionRightsEndsTheProgram() throws Exception {
		// The first *CLOSE comes before *EXEC, and the program outlives it, since EXECUTION_OKAY
		// still arrives afterwards.
		try (Program p = Program.demo(); Program.Client c = p.client("*CLOSE")) {
			c.send("*EXEC,secret");
			assertEquals("~STATUS,EXECUTION_OKAY", c.expect("~STATUS,EXEC"));
			c.send("*CLOSE");
			assertEquals(0, p.exitCode());
		}
	}
}
