// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api;

import java.io.PrintStream;

public interface IConsole {

	PrintStream getOut();

	PrintStream getErr();
}
