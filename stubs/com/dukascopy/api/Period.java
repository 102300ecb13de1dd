// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

public enum Period {
	ONE_MIN(60000L), FIVE_MINS(300000L), FIFTEEN_MINS(900000L), THIRTY_MINS(1800000L), ONE_HOUR(3600000L), DAILY(86400000L);

	private final long interval;

	Period(long interval) {
		this.interval = interval;
	}

	public long getInterval() {
		return interval;
	}
}
