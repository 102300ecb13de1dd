// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

/**
 * JForex's listener also has onStart and onStop.
 */
public interface ISystemListener {

	void onConnect();

	void onDisconnect();
}
