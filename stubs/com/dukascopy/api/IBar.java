// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

public interface IBar {

	long getTime();

	double getOpen();

	double getHigh();

	double getLow();

	double getClose();

	double getVolume();
}
