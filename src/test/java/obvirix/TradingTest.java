/*
 * Drives the trading commands end to end: a client gets execution rights with *EXEC and the
 * password, given plain or in "$" hex, then places, modifies and cancels orders with *ORD, *MOD,
 * *CXL and *CXLALL and reads back %MSG, %ORD, %EXC, %POS and %REJ lines. Fills follow the fed
 * ticks, so most tests first feed TICK to give EUR/USD a price. Further tests cover position
 * averages and merging, the cancel at the New York day close under a shifted clock, and the
 * ACCOUNT, MAIL and BLOCKED feed lines.
 */
package obvirix;

import static obvirix.Program.assertMatches;
import static obvirix.Program.assertNone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

// Execution rights, orders, positions, merge, day close, account.
class TradingTest {

	/**
	 * Bid 1.0850 and ask 1.0852, one level each; a market buy fills at this ask.
	 */
	static final String TICK = "TICK,EUR/USD,2026-12-10T14:30:05Z,1.0850,1.0852,1,1";

	/**
	 * The EXECUTION_OKAY status is taken off here, so tests start from the lines that follow it.
	 */
	static Program.Client trader(Program p) throws Exception {
		Program.Client c = p.client("*EXEC,secret");
		c.expect("~STATUS,EXECUTION_OKAY");
		return c;
	}

	/**
	 * Without this tick EUR/USD has no price, and a market order is rejected as GBP/USD's is
	 * below.
	 */
	static Program ticking(Program p) throws Exception {
		p.feed(TICK);
		return p;
	}

	@Test
	void executionRightsComeWithThePasswordOnly() throws Exception {
		try (Program p = ticking(Program.demo()); Program.Client trader = trader(p)) {
			trader.send("*ORD,L1,B,1,#EURUSD,1.08,LMT,GTC,FX");
			trader.expect("%ORD");
			// A client without rights sends orders, a modify, cancels and a wrong password; it
			// gets INVALIDPASSWORD and is disconnected, and the console check below shows that the
			// L0 order was never created.
			try (Program.Client other = p.client("*ORD,L0,B,1,#EURUSD,0,MKT,GTC,FX", "*MOD,L1,B,1,#EURUSD,1.07,LMT,GTC,FX", "*CXL,L1", "*CXLALL", "*EXEC,wrong")) {
				assertEquals("~STATUS,INVALIDPASSWORD", other.expect("~STATUS"));
				other.expect("<closed>");
			}
			// Getting rights replays the open orders, the positions (none here, so "%POS,") and
			// the account to this client.
			try (Program.Client hex = p.client("*EXEC,$736563726574")) {
				assertMatches("%ORD,#EURUSD,33=B,,51=1,.*,36=1.08000,.*,99=L1,.*,999=1,OPENED", hex.expect("%ORD"));
				assertEquals("%POS,", hex.expect("%POS"));
				assertEquals("%ACCUPD,31=demo1,15=USD,101=DCF,106=DCF,73=100.00,76=0.00,78=0.00", hex.expect("%ACCUPD"));
				hex.expect("~STATUS,EXECUTION_OKAY");
			}
			assertFalse(p.console().contains("CreateOrderTask call L0"));
		}
	}

	@Test
	void aMarketOrderFillsAtOnceAndALimitOrderWhenATickCrossesIt() throws Exception {
		try (Program p = ticking(Program.demo()); Program.Client trader = trader(p)) {
			trader.send("*ORD,M1,B,1,#EURUSD,0,MKT,GTC,FX");
			assertTrue(trader.expect("%MSG").endsWith(",99=M1,30=Order #1 SUBMITTED"));
			// In the 999 field, 1 goes with OPENED, 3 with DONE and 4 with CANCELED, matching the
			// ordinals of OPENED, CLOSED and CANCELED in IOrder.State.
			assertTrue(trader.expect("%ORD").endsWith(",999=1,OPENED"));
			assertMatches("%EXC,#EURUSD,88=B,998=5,CS_EXECUTION,51=1,50=1,45=1,52=1,53=1.08520,57=SWFX,54=0,99=M1,.*", trader.expect("%EXC"));
			assertMatches("%ORD,#EURUSD,33=B,,51=1,50=1,44=,35=MKT,38=GTC,34=1,36=1.08520,,29=SWFX,54=0,99=M1,.*,999=3,DONE", trader.expect("%ORD"));
			trader.send("*ORD,L1,S,2,#EURUSD,1.0860,LMT,GTC,FX");
			assertMatches("%ORD,#EURUSD,33=S,,51=2,.*,35=LMT,38=GTC,34=2,36=1.08600,,29=SWFX,54=2,99=L1,.*,999=1,OPENED", trader.expect("%ORD"));
			// The sell limit at 1.0860 stays open while the bid is 1.0859, then fills at 1.08600
			// once the bid reaches 1.0861.
			p.feed("TICK,EUR/USD,2026-12-10T14:30:06Z,1.0859,1.0861,1,1");
			assertNone(trader.during(500), "%EXC");
			p.feed("TICK,EUR/USD,2026-12-10T14:30:07Z,1.0861,1.0863,1,1");
			assertMatches("%EXC,#EURUSD,88=S,.*,52=2,53=1.08600,.*,99=L1,.*", trader.expect("%EXC"));
		}
	}

	@Test
	void ordersAreRefusedOnUntradableInstrumentsAndWhenTheEngineRejectsThem() throws Exception {
		try (Program p = ticking(Program.demo()); Program.Client trader = trader(p)) {
			trader.send("*ORD,G1,B,1,#GBPUSD,0,MKT,GTC,FX");
			// GBP/USD was never ticked, so it has no market price.
			assertEquals("%REJ,1=REJECTED,51=G1,99=G1,30=No market price for GBP/USD [#GBPUSD]", trader.expect("%REJ"));
			trader.send("*ORD,M1,B,1,#EURUSD,0,MKT,GTC,FX");
			trader.expect("%EXC");
			trader.send("*MOD,M1,B,1,#EURUSD,1.07,LMT,GTC,FX");
			// The filled M1 order gets a plain REJECTED, not the not-tradable reject given further
			// on.
			assertEquals("%REJ,1=REJECTED,51=1,99=M1,30=Order #1 is FILLED: its price can't be changed [#EURUSD]", trader.expect("%REJ"));
			// Once EUR/USD is untradable, a new order is rejected with [O] and a modify with [M].
			p.feed("TRADABLE,EUR/USD,false");
			Thread.sleep(300);
			trader.send("*ORD,E1,B,1,#EURUSD,0,MKT,GTC,FX", "*MOD,M1,B,1,#EURUSD,1.07,LMT,GTC,FX");
			assertEquals("%REJ,#EURUSD,1=NOT_TRADEABLE,51=E1,99=E1,30=NOT_TRADEABLE_CLOSED [O]", trader.expect("%REJ"));
			assertEquals("%REJ,#EURUSD,1=NOT_TRADEABLE,51=M1,99=M1,30=NOT_TRADEABLE_CLOSED [M]", trader.expect("%REJ"));
		}
	}

	@Test
	void modifyMovesARestingOrdersPrice() throws Exception {
		try (Program p = ticking(Program.demo()); Program.Client trader = trader(p)) {
			trader.send("*ORD,L1,B,1,#EURUSD,1.08,LMT,GTC,FX");
			trader.expect("%ORD");
			// An unknown label gets ORDERDEAD, the same as an order that has ended.
			trader.send("*MOD,L1,B,1,#EURUSD,1.07,LMT,GTC,FX", "*MOD,NOPE,B,1,#EURUSD,1.07,LMT,GTC,FX");
			trader.expect("%MSG,#EURUSD,51=1,99=L1,30=Order #1 price changed to 1.07");
			assertMatches("%ORD,.*,36=1.07000,.*,99=L1,.*,999=1,OPENED", trader.expect("%ORD"));
			assertEquals("%REJ,1=ORDERDEAD,51=NOPE,99=NOPE,30=ORDER_ALREADY_DEAD", trader.expect("%REJ"));
		}
	}

	@Test
	void cancelEndsARestingOrder() throws Exception {
		try (Program p = ticking(Program.demo()); Program.Client trader = trader(p)) {
			trader.send("*ORD,L1,B,1,#EURUSD,1.08,LMT,GTC,FX");
			trader.expect("%ORD");
			trader.send("*CXL,L1", "*CXL,NOPE");
			trader.expect("%MSG,#EURUSD,51=1,99=L1,30=Order #1 CANCELED");
			assertMatches("%ORD,.*,99=L1,.*,999=4,CANCELED", trader.expect("%ORD"));
			assertEquals("%REJ,1=ORDERDEAD,51=NOPE,99=NOPE,30=ORDER_ALREADY_DEAD", trader.expect("%REJ"));
		}
	}

	@Test
	void cancelAllEndsEveryRestingOrder() throws Exception {
		try (Program p = ticking(Program.demo()); Program.Client trader = trader(p)) {
			// Both resting limits are cancelled by the one *CXLALL.
			trader.send("*ORD,L1,B,1,#EURUSD,1.08,LMT,GTC,FX", "*ORD,L2,S,1,#EURUSD,1.09,LMT,GTC,FX", "*CXLALL");
			trader.expect("%MSG,#EURUSD,51=1,99=L1,30=Order #1 CANCELED");
			trader.expect("%MSG,#EURUSD,51=2,99=L2,30=Order #2 CANCELED");
		}
	}

	@Test
	void positionsReachOnlyTheClientsWithExecutionRights() throws Exception {
		try (Program p = Program.demo(); Program.Client trader = trader(p); Program.Client other = p.client()) {
			// With ask 1.0852 and bid 1.0848, buying 3 and selling 1 leaves 2 at (3 × 1.0852 + 1 ×
			// 1.0848) / 4 = 1.0851, the amount-weighted mean of both fills.
			p.feed("TICK,EUR/USD,2026-12-10T14:30:05Z,1.0848,1.0852,1,1");
			Thread.sleep(300);
			trader.send("*ORD,M1,B,3,#EURUSD,0,MKT,GTC,FX", "*ORD,M2,S,1,#EURUSD,0,MKT,GTC,FX");
			trader.expect("%POS,EUR/USD,2,1.08510,");
			assertNone(other.during(300), "%POS");
		}
	}

	@Test
	void filledOrdersAreMergedAndThePositionStaysTheSame() throws Exception {
		try (Program p = ticking(Program.demo()); Program.Client trader = trader(p)) {
			trader.send("*ORD,M1,B,1,#EURUSD,0,MKT,GTC,FX");
			trader.expect("%EXC");
			p.feed("TICK,EUR/USD,2026-12-10T14:30:06Z,1.0860,1.0862,1,1");
			Thread.sleep(300);
			trader.send("*ORD,M2,B,2,#EURUSD,0,MKT,GTC,FX");
			// 1 at 1.0852 plus 2 at 1.0862 gives 3 at 3.2576 / 3 = 1.085867, shown as 1.08587.
			trader.expect("%POS,EUR/USD,3,1.08587,");
			p.waitFor("MergingOrders [EURUSD_tym_global_");
			// The merged result appears as order #3, after the two filled orders #1 and #2.
			p.waitFor("Order #3 MERGED at 1.0858");
			try (Program.Client later = p.client("*EXEC,secret")) {
				List<String> got = later.during(1500);
				// After the merge a new trader sees the same position but no order lines.
				assertTrue(got.contains("%POS,EUR/USD,3,1.08587,"), got.toString());
				assertNone(got, "%ORD");
			}
		}
	}

	@Test
	void atTheDayCloseRestingOrdersAreCancelledAndNewOnesRefused() throws Exception {
		try (Program p = new Program(Program.DEMO)) {
			Path shim = p.home.resolve("clockshift.so");
			Path source = Path.of(getClass().getResource("/clockshift.c").toURI());
			// Builds the clockshift.c shim with gcc; a non-zero exit fails the test before the
			// program starts.
			assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", shim.toString(), source.toString(), "-ldl").inheritIO().start().waitFor());
			// Thursday 23:59:25 in New York
			p.env.put("CLOCK_SHIFT_SECONDS", Long.toString(Instant.parse("2026-12-11T04:59:25Z").getEpochSecond() - Instant.now().getEpochSecond()));
			p.env.put("LD_PRELOAD", shim.toString());
			try (Program.Client trader = trader(ticking(p.start().connected()))) {
				trader.send("*ORD,L1,B,1,#EURUSD,1.08,LMT,GTC,FX");
				trader.expect("%ORD");
				// The resting order is cancelled with a stamp of 23:593x or 23:594x on 12/10, so
				// within about half a minute of the shifted start.
				assertMatches("%ORD,.*,99=L1,48=1210,49=2359(3|4).*,999=4,CANCELED", trader.expect("%ORD"));
				// After the close, a new order is refused with [O] and a modify of the cancelled
				// L1 with [M].
				trader.send("*ORD,L2,B,1,#EURUSD,1.08,LMT,GTC,FX", "*MOD,L1,B,1,#EURUSD,1.07,LMT,GTC,FX");
				assertEquals("%REJ,#EURUSD,1=NOT_TRADEABLE,51=L2,99=L2,30=NOT_TRADEABLE_CLOSED [O]", trader.expect("%REJ"));
				assertEquals("%REJ,#EURUSD,1=NOT_TRADEABLE,51=L1,99=L1,30=NOT_TRADEABLE_CLOSED [M]", trader.expect("%REJ"));
			}
		}
	}

	@Test
	void accountAndMailLinesReachTheClients() throws Exception {
		try (Program p = Program.demo(); Program.Client trader = trader(p)) {
			// The account's 50, 1000 and 2500.5 come back with two decimals as 73, 76 and 78, and
			// each MAIL text becomes a ~MSG line as it stands.
			p.feed("ACCOUNT,MARGIN_CALL,EUR,50,1000,2500.5", "MAIL,Hi", "MAIL,Your order was FILLED at 1.0850", "MAIL,Your statement is ready");
			assertEquals("~MSG,AccountStatus: MARGIN CALL!", trader.expect("~MSG"));
			trader.expect("%ACCUPD,31=demo1,15=EUR,101=DCF,106=DCF,73=50.00,76=1000.00,78=2500.50");
			assertEquals("~MSG,Hi", trader.expect("~MSG"));
			assertEquals("~MSG,Your order was FILLED at 1.0850", trader.expect("~MSG"));
			assertEquals("~MSG,Your statement is ready", trader.expect("~MSG"));
		}
	}

	@Test
	void aBlockedAccountAtStartIsToldThenTheProgramExits() throws Exception {
		try (Program p = Program.demo(); Program.Client c = p.client()) {
			// A BLOCKED account gives a status, a message and an error dialog, and the program
			// exits with 1 once the dialog is closed.
			p.feed("ACCOUNT,BLOCKED,USD,100,0,0");
			assertEquals("~STATUS,ACCOUNT_BLOCKED", c.expect("~STATUS"));
			assertEquals("~MSG,Dukascopy/JForex Account [demo1] is BLOCKED!", c.expect("~MSG"));
			Program.showing("^JForexAPI Error \\[demo1\\]$");
			Program.xdotool("key", "Return");
			assertEquals(1, p.exitCode());
		}
	}
}
