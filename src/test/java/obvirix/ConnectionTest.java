/*
 * Checks that a dropped connection is told to each client, whose socket then closes, that the
 * program logs in again by itself and serves new clients from its kept quotes, and that a live
 * userid brings up a PIN dialog unless it starts with "!".
 */
package obvirix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

// Connection loss and reconnect, live login with PIN.
class ConnectionTest {

	@Test
	void aLostConnectionIsToldAndTheProgramReconnectsByItself() throws Exception {
		try (Program p = Program.demo(); Program.Client c = p.client("+M,#EURUSD")) {
			p.feed(TradingTest.TICK);
			c.expect("#EURUSD");
			p.feed("DISCONNECT");
			assertEquals("~STATUS,DISCONNECTED", c.expect("~STATUS"));
			c.expect("<closed>");
			// Two "Connected" lines, so three parts from split, mean the second login has
			// happened; the loop waits at most 15 s for it.
			for (int i = 0; i < 150 && p.console().split("INFO  Main - Connected").length < 3; i++) {
				Thread.sleep(100);
			}
			try (Program.Client again = new Program.Client(new Socket("localhost", p.port))) {
				assertEquals("~STATUS,CONNECTED", again.expect("~STATUS"));
				again.send("+M,#EURUSD");
				assertTrue(again.expect("#EURUSD").contains(",M,T1,1.085,100,1.0852,100"));
				// Drains the replayed lines so the next expect can match only the new tick.
				again.during(300);
				p.feed("TICK,EUR/USD,2026-12-10T14:30:25Z,1.0851,1.0853,1,1");
				assertTrue(again.expect("#EURUSD").contains(",M,T1,1.0851,100,1.0853,100"));
			}
		}
	}

	@Test
	void aLiveAccountWithPinLogsInWithThePinTypedInTheDialog() throws Exception {
		try (Program p = new Program("userid=live1\npwrd=secret\n").start()) {
			Program.showing("^Enter JForex PIN code$");
			Program.xdotool("type", "4821");
			Program.xdotool("key", "Tab", "space");
			p.waitFor("JForex stand-in: live1 signed in at http://platform.dukascopy.com/live_3/jforex_3.jnlp with PIN 4821");
		}
	}

	@Test
	void aLiveAccountMarkedWithExclamationLogsInWithoutThePinDialog() throws Exception {
		try (Program p = new Program("userid=!live2\npwrd=secret\n").start()) {
			// The newline right after the URL shows that no PIN followed it.
			p.waitFor("JForex stand-in: live2 signed in at http://platform.dukascopy.com/live_3/jforex_3.jnlp\n");
		}
	}
}
