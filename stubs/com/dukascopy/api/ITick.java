// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

public interface ITick {

	long getTime();

	double[] getBids();

	double[] getAsks();

	double[] getBidVolumes();

	double[] getAskVolumes();
}
