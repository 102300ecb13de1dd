// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface IContext {

	IConsole getConsole();

	IUserInterface getUserInterface();

	IHistory getHistory();

	IAccount getAccount();

	IEngine getEngine();

	<T> Future<T> executeTask(Callable<T> task);
}
