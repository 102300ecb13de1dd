/*
 * Reacts to JForex client events by updating the status label, queueing status lines for connected
 * links and reconnecting after drops. reconnectsLeft is a budget of three attempts before the
 * first connect and a thousand after each successful connect. Once it is spent, a disconnect falls
 * back to a full login with the stored credentials, and a failed login exits. A stop exits the
 * process only when no strategies remain started.
 */
package obvirix;

import com.dukascopy.api.system.IClient;
import com.dukascopy.api.system.ISystemListener;

import javax.swing.JOptionPane;

class ClientStatusListener implements ISystemListener 
{
	private int reconnectsLeft;
	private final IClient client;
	
	ClientStatusListener(IClient client) 
	{
		super();
		this.client = client;
		this.reconnectsLeft = 3;
	}

	public void onStart(long processId) {}

	public void onStop(long processId) 
	{
		if ( client.getStartedStrategies().size() == 0 ) 
		{
			System.exit(0);
		}
	}

	public void onConnect() 
	{
		synchronized ( this ) { Main.statusLabel.setText( "Connected to Dukascopy Servers!" ); }
		Main.sender.enqueue("~STATUS,CONNECTED");
		Main.exchangeTag = "*EXCH,DCF| FX fxb ";
	    Main.sender.enqueue( Main.exchangeTag );
		Main.log.info( "Connected, dt:" + Long.toString(Main.dateStamp) + " tm:" + Long.toString(Main.timeStamp) + " dow:" + Long.toString(Main.dayOfWeek) );
		// Reset here, so the budget counts drops since the last successful connect.
		reconnectsLeft = 1000;
	}
	
	public void onDisconnect() 
	{
		synchronized ( this ) { Main.statusLabel.setText( "DISCONNECTED!" ); }
        Main.sender.enqueue("~STATUS,DISCONNECTED");
	      
		Main.log.warn( "Disconnected" );
	      
		Runtime.getRuntime().gc();
		if (reconnectsLeft > 0) 
		{
			try { Thread.sleep(10000); } catch( InterruptedException e ) {}
			client.reconnect();
			--reconnectsLeft;
		}
		else 
		{
			try { Thread.sleep(10000); } catch( InterruptedException e ) {}
			try 
			{
				// A PIN is sent only when the login dialog was used and produced one.
				if ( Main.showLoginDialog && !Main.pinCode.isEmpty() ) { client.connect( Main.loginUrl, Main.userId, Main.password, Main.pinCode ); }
				else { client.connect( Main.loginUrl, Main.userId, Main.password ); }
			} catch( Exception e ) { Main.log.error( e.getMessage(), e ); 
				JOptionPane.showMessageDialog( null, "Connection Error: " + e.getMessage(), "JForexAPI Connection Error", JOptionPane.ERROR_MESSAGE );
				System.exit(1); 
			}
		}
	}
}
