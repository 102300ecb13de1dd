// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

import com.dukascopy.api.IHistory;
import com.dukascopy.api.ITick;
import com.dukascopy.api.Instrument;
import com.dukascopy.api.OfferSide;
import com.dukascopy.api.Period;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// The history: every tick that the feed gave, and the bars built from them (UTC, days from midnight).
class History implements IHistory {

	private final Map ticks = new HashMap();

	synchronized void add(Instrument instrument, ITick tick) {
		if (!ticks.containsKey(instrument)) {
			ticks.put(instrument, new ArrayList());
		}
		((List) ticks.get(instrument)).add(tick);
	}

	public synchronized ITick getLastTick(Instrument instrument) {
		List list = (List) ticks.get(instrument);
		return list == null ? null : (ITick) list.get(list.size() - 1);
	}

	public long getPreviousBarStart(Period period, long time) {
		return time - time % period.getInterval() - period.getInterval();
	}

	public long getTimeForNBarsBack(Period period, long to, int numberOfBars) {
		return to - (numberOfBars - 1) * period.getInterval();
	}

	public synchronized List getBars(Instrument instrument, Period period, OfferSide side, long from, long to) {
		TreeMap bars = new TreeMap();
		List list = ticks.containsKey(instrument) ? (List) ticks.get(instrument) : new ArrayList();
		for (Object o : list) {
			ITick tick = (ITick) o;
			long start = tick.getTime() - tick.getTime() % period.getInterval();
			double price = side == OfferSide.ASK ? tick.getAsks()[0] : tick.getBids()[0];
			double volume = side == OfferSide.ASK ? tick.getAskVolumes()[0] : tick.getBidVolumes()[0];
			if (start < from || start > to) {
				continue;
			}
			if (!bars.containsKey(start)) {
				bars.put(start, new Bar(start, price));
			}
			((Bar) bars.get(start)).add(price, volume);
		}
		// Only periods that hold ticks get a bar, whereas JForex also returns flat bars for
		// periods with no ticks.
		return new ArrayList(bars.values());
	}
}
