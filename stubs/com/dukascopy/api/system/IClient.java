// Stand-in for the JForex library and Dukascopy's servers (stubs/, see README.md).
package com.dukascopy.api.system;

import com.dukascopy.api.IStrategy;
import com.dukascopy.api.Instrument;
import com.dukascopy.api.NewsFilter;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;

public interface IClient {

	void setSystemListener(ISystemListener listener);

	void connect(String url, String user, String password);

	void connect(String url, String user, String password, String pin);

	void reconnect();

	boolean isConnected();

	BufferedImage getCaptchaImage(String url);

	void setSubscribedInstruments(Set<Instrument> instruments);

	long startStrategy(IStrategy strategy);

	Map<Long, IStrategy> getStartedStrategies();

	void addNewsFilter(NewsFilter filter);
}
