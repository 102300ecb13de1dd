// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

import com.dukascopy.api.ITick;

// One TICK line of the feed: up to nine depth levels, volumes in millions.
class Tick implements ITick {

	private final long time;
	private final double[] bids, asks, bidVolumes, askVolumes;

	Tick(long time, double[] bids, double[] asks, double[] bidVolumes, double[] askVolumes) {
		this.time = time;
		this.bids = bids;
		this.asks = asks;
		this.bidVolumes = bidVolumes;
		this.askVolumes = askVolumes;
	}

	public long getTime() {
		return time;
	}

	public double[] getBids() {
		return bids;
	}

	public double[] getAsks() {
		return asks;
	}

	public double[] getBidVolumes() {
		return bidVolumes;
	}

	public double[] getAskVolumes() {
		return askVolumes;
	}
}
