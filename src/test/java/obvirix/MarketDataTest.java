package obvirix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static obvirix.Program.assertMatches;
import static obvirix.Program.assertNone;

import java.util.List;

import org.junit.jupiter.api.Test;

// Quotes and market depth, universe quotes, news, historical bars, heartbeat.
class MarketDataTest {

	/**
	 * Matches the two numeric fields after the symbol in each quote line; their values are not
	 * checked here.
	 */
	static final String STAMP = "\\d+,\\d+,";

	/**
	 * Bids and asks are space-separated levels, and the volumes are always "1.5 2" and "1 3",
	 * which the M lines show as amounts 150 and 200 on the bid side and 100 and 300 on the ask
	 * side.
	 */
	static String tick(String time, String bids, String asks) {
		return "TICK,EUR/USD,2026-12-" + time + "Z," + bids + "," + asks + ",1.5 2,1 3";
	}

	@Test
	void depthAndTopOfBookQuotesFollowTheTicks() throws Exception {
		try (Program p = Program.demo();
			Program.Client depth = p.client("+M,#EURUSD", "+M,#XAUUSD");
			Program.Client top = p.client("+T,#EURUSD")) {
			p.feed(tick("10T14:30:05", "1.0850 1.0849", "1.0852 1.0853"),
				"TICK,XAU/USD,2026-12-10T14:30:06Z,2650.1,2650.5,0.005,0.007");
			// A live tick gives T1, then I, then T2; a late subscriber below gets T1, T2, then I.
			assertMatches("#EURUSD," + STAMP + "M,T1,1.085,150,1.0852,100", depth.expect("#EURUSD"));
			assertMatches("#EURUSD," + STAMP + "I,1.085,1.0852", depth.expect("#EURUSD"));
			assertMatches("#EURUSD," + STAMP + "M,T2,1.0849,200,1.0853,300", depth.expect("#EURUSD"));
			// Gold volumes 0.005 and 0.007 come out as 5 and 7, while the EUR/USD volumes of 1.5
			// and 1 came out as 150 and 100.
			assertMatches("#XAUUSD," + STAMP + "M,T1,2650.1,5,2650.5,7", depth.expect("#XAUUSD"));
			assertTrue(top.expect("#EURUSD").contains(",M,T1,1.085,"));
			assertTrue(top.expect("#EURUSD").contains(",I,1.085,1.0852"));
			// The top-of-book client gets no second level.
			assertNone(top.during(300), "T2");

			try (Program.Client later = p.client("+M,#EURUSD")) {
				assertMatches("#EURUSD," + STAMP + "M,T1,1.085,150,1.0852,100", later.expect("#EURUSD"));
				assertMatches("#EURUSD," + STAMP + "M,T2,1.0849,200,1.0853,300", later.expect("#EURUSD"));
				assertMatches("#EURUSD," + STAMP + "I,1.085,1.0852", later.expect("#EURUSD"));
				depth.send("-M,#EURUSD");
				top.send("-T,#EURUSD");
				// Gives the unsubscribes time to reach the program before the next tick.
				Thread.sleep(300);
				p.feed(tick("10T14:30:07", "1.0860", "1.0862"));
				// The client still subscribed does get this tick, so the silence of the other two
				// is due to their unsubscribes.
				later.expect("#EURUSD,");
				assertNone(depth.during(300), "#EURUSD");
				assertNone(top.during(0), "#EURUSD");
			}
		}
	}

	@Test
	void aLevelThatATickNoLongerHoldsIsSentAsZero() throws Exception {
		try (Program p = Program.demo(); Program.Client c = p.client("+M,#EURUSD")) {
			p.feed(tick("10T14:30:05", "1.0850 1.0849", "1.0852 1.0853"));
			c.expect("#EURUSD,");
			// Drains the rest of the first tick's lines so the expects below see only the second
			// tick.
			c.during(500);
			p.feed("TICK,EUR/USD,2026-12-10T14:30:06Z,1.0851,1.0853,1,1");
			assertTrue(c.expect("#EURUSD").contains(",M,T1,1.0851,100,1.0853,100"));
			assertTrue(c.expect("#EURUSD").contains(",I,1.0851,1.0853"));
			// The second tick holds a single level, so level 2 is sent with a zero rate and
			// amount.
			assertTrue(c.expect("#EURUSD").contains(",M,T2,0.0,0,0.0,0"));
		}
	}

	@Test
	void universeSubscribersGetOnlyTheILines() throws Exception {
		try (Program p = Program.demo(); Program.Client c = p.client("+U,#GBPUSD")) {
			p.feed("TICK,GBP/USD,2026-12-10T14:30:05Z,1.2701 1.2700,1.2703 1.2704,1 1,1 1");
			assertMatches("#GBPUSD," + STAMP + "I,1.2701,1.2703", c.expect("#GBPUSD"));
			assertNone(c.during(300), "#GBPUSD");
			try (Program.Client later = p.client("+U,#GBPUSD")) {
				assertMatches("#GBPUSD," + STAMP + "I,1.2701,1.2703", later.expect("#GBPUSD"));
				c.send("-U,#GBPUSD");
				Thread.sleep(300);
				p.feed("TICK,GBP/USD,2026-12-10T14:30:06Z,1.2711,1.2713,1,1");
				assertTrue(later.expect("#GBPUSD").contains(",I,1.2711,1.2713"));
				assertNone(c.during(300), "#GBPUSD");
			}
		}
	}

	@Test
	void newsReachesOnlyTheClientsThatAskedForIt() throws Exception {
		try (Program p = Program.demo(); Program.Client news = p.client("*NEWS");
			Program.Client other = p.client()) {
			p.feed("NEWS,Fed holds rates, markets calm");
			assertMatches("~#FXN," + STAMP + "N,D:Fed holds rates, markets calm", news.expect("~#FXN"));
			// A client without *NEWS gets no news line.
			assertNone(other.during(300), "~#FXN");
		}
	}

	@Test
	void everyBarRequestGivesBarsAndAnInstrumentWithNoTickGivesNone() throws Exception {
		try (Program p = Program.demo(); Program.Client c = p.client()) {
			// Minutes 0 to 1435 in steps of 7 give 206 ticks a day for 7 to 9 December.
			for (int day = 7; day <= 9; day++) {
				for (int minute = 0; minute < 1440; minute += 7) {
					p.feed(tick(String.format("%02dT%02d:%02d:00", day, minute / 60, minute % 60), "1.08", "1.09"));
				}
			}
			// A tick on the 10th moves the feed past the three fed days.
			p.feed(tick("10T00:00:00", "1.0850", "1.0852"));
			Thread.sleep(1000);
			String[] requests = {"*DY", "*01", "*03", "*05", "*15", "*30", "*60"};
			for (String bars : requests) {
				// GBP/USD never had a tick, so its requests must give no line.
				c.send(bars + ",#GBPUSD", bars + ",#EURUSD");
			}
			List<String> lines = c.during(3000);
			for (String bars : requests) {
				assertTrue(lines.stream().anyMatch(l -> l.startsWith(bars + ",#EURUSD,")), bars);
			}
			// Daily bars use the ask, 1.09, not the bid, 1.08.
			assertTrue(lines.contains("*DY,#EURUSD,-1208,1.09,1.09,1.09,1.09,-206.0"));
			assertNone(lines, "GBPUSD");
		}
	}

	@Test
	void barPrefixesMarkNewDaysFiveAndNoonAndThreeMinuteBarsAreBuiltFromMinutes() throws Exception {
		try (Program p = Program.demo(); Program.Client c = p.client()) {
			// New York is five hours behind: 16:01 is 11:01 there
			p.feed(tick("07T16:01:00", "1.1", "1.1001"), tick("07T16:02:00", "1.1", "1.1004"), tick("07T16:03:00", "1.1", "1.0999"),
				tick("07T17:00:00", "1.1", "1.1002"), tick("07T18:15:00", "1.1", "1.1003"), tick("07T22:00:00", "1.1", "1.1005"),
				tick("08T14:00:00", "1.1", "1.1006"), tick("08T15:30:00", "1.1", "1.1007"));
			Thread.sleep(1000);
			c.send("*60,#EURUSD");
			// The three ticks from 16:01Z to 16:03Z fall into the 11:00 New York hour: open
			// 1.1001, high 1.1004, low and close 1.0999.
			assertEquals("*60,#EURUSD,0,-12071100,1.1001,1.1004,1.0999,1.0999,-0.3", c.expect("*60"));
			assertEquals("*60,#EURUSD,-2,-12071200,1.1002,1.1002,1.1002,1.1002,-1.0", c.expect("*60"));
			// The 13:00 bar, built from the 18:15Z tick, carries no prefix, unlike the 12:00 bar
			// (-2) and the 17:00 bar (-1).
			assertEquals("*60,#EURUSD,-12071300,1.1003,1.1003,1.1003,1.1003,-1.0", c.expect("*60"));
			assertEquals("*60,#EURUSD,-1,-12071700,1.1005,1.1005,1.1005,1.1005,-1.0", c.expect("*60"));
			// The first bar of the 8th carries 0 again, like the 11:00 bar that opened the 7th.
			assertEquals("*60,#EURUSD,0,-1208900,1.1006,1.1006,1.1006,1.1006,-1.0", c.expect("*60"));
			c.send("*05,#EURUSD");
			assertTrue(c.expect("*05").startsWith("*05,#EURUSD,0,-12071100,"));
			assertTrue(c.expect("*05").startsWith("*05,#EURUSD,-2,-12071200,"));
			// The five-minute bar starts at 13:15, the minute of the 18:15Z tick.
			assertTrue(c.expect("*05").startsWith("*05,#EURUSD,-2,-12071315,"));
			c.send("*03,#EURUSD");
			// The same three minute ticks form one three-minute bar, labelled 1103, with the same
			// prices as the 11:00 hourly bar and no prefix.
			assertEquals("*03,#EURUSD,-12071103,1.1001,1.1004,1.0999,1.0999,-0.3", c.expect("*03"));
		}
	}

	@Test
	void everyClientGetsTheHeartbeat() throws Exception {
		try (Program p = Program.demo(); Program.Client c = p.client()) {
			// The heartbeat is a line holding only "?".
			assertEquals("?", c.expect("?"));
		}
	}

	@Test
	void aSymbolWithoutHashSubscribesNothingAndTheSessionGoesOn() throws Exception {
		try (Program p = Program.demo(); Program.Client c = p.client("+M,EURUSD")) {
			p.feed(tick("10T14:30:05", "1.0850", "1.0852"));
			// Without the "#" the subscription takes no effect and no error ends the session, as
			// the next subscription on the same socket works.
			assertNone(c.during(1000), "EURUSD,");
			c.send("+M,#EURUSD");
			p.feed(tick("10T14:30:06", "1.0851", "1.0853"));
			assertTrue(c.expect("#EURUSD").contains(",M,T1,1.0851,"));
		}
	}
}
