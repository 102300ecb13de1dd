// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

public class ClientFactory {

	private static final IClient client = new Client();

	public static IClient getDefaultInstance() {
		return client;
	}
}
