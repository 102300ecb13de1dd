// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

import java.util.List;

public interface IHistory {

	ITick getLastTick(Instrument instrument);

	long getPreviousBarStart(Period period, long time);

	long getTimeForNBarsBack(Period period, long to, int numberOfBars);

	List<IBar> getBars(Instrument instrument, Period period, OfferSide side, long from, long to);
}
