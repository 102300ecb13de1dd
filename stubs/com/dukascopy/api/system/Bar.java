// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

import com.dukascopy.api.IBar;

// One period's bar, built from the best price and volume of the ticks in it.
class Bar implements IBar {

	private final long time;
	private double open, high, low, close, volume = 0;

	Bar(long time, double price) {
		this.time = time;
		open = high = low = close = price;
	}

	void add(double price, double volume) {
		high = Math.max(high, price);
		low = Math.min(low, price);
		close = price;
		this.volume += volume;
	}

	public long getTime() {
		return time;
	}

	public double getOpen() {
		return open;
	}

	public double getHigh() {
		return high;
	}

	public double getLow() {
		return low;
	}

	public double getClose() {
		return close;
	}

	public double getVolume() {
		return volume;
	}
}
