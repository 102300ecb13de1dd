package obvirix;

import com.dukascopy.api.Instrument;

import java.util.List;

// One instrument in use: kept in Main.instrumentStates under both "EUR/USD" and "#EURUSD".
public class InstrumentState {

	/**
	 * The JForex name of the instrument, such as "EUR/USD".
	 */
	public String alias = "";
	public String symbol = "";
	public Instrument instrument = null;
	public boolean isPreciousMetal = false;
	public boolean subscribed = false;
	public double multiplier = 0;

	// the depth levels of the last ticks
	public double[] bidRates = new double[9], askRates = new double[9];
	/**
	 * Each amount sits at the same index as its rate, so level n of the bid side is bidRates[n]
	 * with bidAmounts[n]; index 0 is the top of book.
	 */
	public double[] bidAmounts = new double[9], askAmounts = new double[9];

	// the level-0 "I" values: bid and ask
	public double lastBidRate = 0, lastAskRate = 0;

	public double position = 0, averagePrice = 0;
	public boolean reported = false, touched = false;

	// the fully filled orders, merged by MergeAllTask
	public List filledOrders = null;
}
