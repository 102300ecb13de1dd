// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

/**
 * Only eight instruments here; the JForex enum lists many more.
 */
public enum Instrument {
	EURUSD("EUR/USD", 4), GBPUSD("GBP/USD", 4), USDJPY("USD/JPY", 2), USDCHF("USD/CHF", 4), AUDUSD("AUD/USD", 4),
	XAUUSD("XAU/USD", 2), XAGUSD("XAG/USD", 3), BRENTCMDUSD("BRENT.CMD/USD", 2);

	private final String name;
	private final int pipScale;

	Instrument(String name, int pipScale) {
		this.name = name;
		this.pipScale = pipScale;
	}

	public static Instrument fromString(String name) {
		for (Instrument instrument : values()) {
			if (instrument.name.equals(name)) {
				return instrument;
			}
		}
		return null;
	}

	public int getPipScale() {
		return pipScale;
	}

	public String toString() {
		return name;
	}
}
