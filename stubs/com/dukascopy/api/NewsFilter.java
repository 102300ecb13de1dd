// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

public class NewsFilter {

	public enum TimeFrame { ONLINE }

	private TimeFrame timeFrame;

	public void setTimeFrame(TimeFrame timeFrame) {
		this.timeFrame = timeFrame;
	}
}
