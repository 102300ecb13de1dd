// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

public interface IStrategy {

	void onStart(IContext context);

	void onTick(Instrument instrument, ITick tick);

	void onMessage(IMessage message);

	void onAccount(IAccount account);
}
