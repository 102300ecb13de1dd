/*
 * Periodic housekeeping: refreshes Main's New York date, time and weekday, sends a heartbeat,
 * pushes the position report when it changes and refreshes the window. It also ends the process
 * when a failed connect has waited exitDelayMs or when statusText holds an error, and once per
 * date cancels all orders at the daily close.
 */
package obvirix;

import com.dukascopy.api.JFException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;

class StatusTimerTask extends TimerTask
{
	@Override
	public void run()
	{
		Date currentTime = new Date();
		
		TimeZone timeZone = TimeZone.getTimeZone("America/New_York");
		Calendar calendar = Calendar.getInstance( timeZone );
		calendar.setTime( currentTime );
		
		if ( Main.minuteOffset != 0 )
		{
			calendar.add( Calendar.MINUTE, Main.minuteOffset );
		}

		SimpleDateFormat sdf = new SimpleDateFormat( "MMdd" );
		sdf.setTimeZone( timeZone );

		// Both stamps format currentTime, so minuteOffset shifts only dayOfWeek; as integers they
		// lose leading zeros, e.g. March 5 at 09:05:07 gives 305 and 90507.
		Main.dateStamp = Integer.parseInt(sdf.format(currentTime));

		SimpleDateFormat sdf2 = new SimpleDateFormat( "HHmmss" );
		sdf2.setTimeZone( timeZone );

		Main.timeStamp = Integer.parseInt(sdf2.format(currentTime));
		Main.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		
		// The heartbeat ? goes out at most once per 10 seconds, whatever the timer period.
		if ( System.currentTimeMillis() - Main.lastHeartbeatTime >= 10000 )
		{
			Main.lastHeartbeatTime = System.currentTimeMillis();
			
			if ( Main.sender != null )
			{
				Main.sender.enqueue( "?" );
			}
		}
		
		try 
		{
			String tcMessage = TradeStrategy.buildPositionReport();
			if ( Main.strategy != null )
			{
				Main.strategy.checkMergeTimeout();
			}
			// Compared with the last report sent, so unchanged reports are not resent.
			if ( !tcMessage.equals( Main.positionReport ))
			{
				Main.positionReport = tcMessage;
				if ( Main.sender != null )
				{
					Main.sender.enqueue( Main.positionReport );
				}
			}
		} 
		catch (JFException e) {}
		
		if ( Main.failedConnectTime != 0 && System.currentTimeMillis()-Main.failedConnectTime >= Main.exitDelayMs )
		{
			System.exit(-1);
		}

		if ( Main.shuttingDown == false && !Main.statusText.isEmpty() )
		{
			// The error is broadcast before the blocking dialog; exit follows once it is
			// dismissed.
			Main.sender.enqueue( "~MSG," + Main.statusText );
			Main.sender.enqueue( "~#BC," + Main.dateStamp + "," + Main.timeStamp + ",N," + Main.statusText ); 
			Main.shuttingDown = true;
			Main.exchangeTag = "*EXCH,DCF| ";
			JOptionPane.showMessageDialog( null, Main.statusText, "JForexAPI Error [" + Main.userId + "]", JOptionPane.ERROR_MESSAGE );
			System.exit(1);
		}
		
		if ( Main.closedDateStamp != Main.dateStamp )
		{
			// Closes after 23:59:30, or after 16:59:30 on Friday; closedDateStamp makes it fire
			// once per date.
			if ( Main.timeStamp > 235930 || ( Main.dayOfWeek == Calendar.FRIDAY && Main.timeStamp > 165930 ))
			{
				Main.closedDateStamp = Main.dateStamp;
				Main.execReports = "";
				if ( Main.executionActive && Main.strategy != null )
				{
					try {
						Main.strategy.cancelAllOrders();
					} catch (Exception e) {}
				}
			}
		}
		
		synchronized ( this )
		{
			if ( Main.frame != null )
			{
				// Integer division: five instrument states show as assets:2.
				Main.timeLabel.setText( "assets:" + Integer.toString(Main.instrumentStates.size()/2));
				if ( !Main.accountId.isEmpty() )
				{
					Main.frame.setTitle("dchndlr: JForexAPI-tymDC Server " + Integer.toString(ServerStarter.port) + " [" + Main.accountId + "] " + Main.version );
					String htmlDemo = "";
					if ( Main.demoMode ) htmlDemo = "<b>DEMO</b>"; else htmlDemo = "<b>LIVE</b>";
					Main.statusLabel.setToolTipText("<html>Dukascopy " + htmlDemo + " UserID = <b>" + Main.userId + "</b><br/>Dukascopy " + htmlDemo + " AccountID = <b>" + Main.accountId + "</b></html>");
					ToolTipManager.sharedInstance().setDismissDelay( Integer.MAX_VALUE );
				}
				if ( !Main.statusLabelText.isEmpty() )
				{
				    // Each queued status text is shown once and then cleared.
				    Main.statusLabel.setText( Main.statusLabelText );
				    Main.statusLabelText = "";
				}
			}
		}
	}
}
