/*
 * Runs as a thread that drains a FIFO of outgoing strings and hands each to the writers of
 * subscribed ServerLinks. enqueue and takeMessage share the object's monitor through wait and
 * notify, and dispatch holds it too, so enqueue blocks while a message is being routed.
 */
package obvirix;

import java.util.Vector;

public class MessageDispatcher extends Thread 
{
	private Vector messages = new Vector();
	private Vector subscribers = new Vector();

	public synchronized void addSubscriber(ServerLink link) 
	{
		subscribers.add(link);
	}

	public synchronized void removeSubscriber(ServerLink link) 
	{
		int index = subscribers.indexOf(link);
		
		if ( index != -1 ) subscribers.removeElementAt(index);
	}

	public synchronized void enqueue(String strIn) 
	{
		messages.add(strIn);
		
		notify();
	}

	private synchronized String takeMessage() throws InterruptedException 
	{
		while ( messages.size() == 0 ) 
		{
			wait();
		}
		String result = (String) messages.get(0);
		messages.removeElementAt(0);

		return result;
	}

	private synchronized void dispatch(String msg) 
	{
		if ( msg.isEmpty() ) return;

		boolean allFlag = false;
		char first = msg.charAt(0);
		char direction = ' ';
		String subjectName = "";
		
		// An m message carries a direction character, then the subject up to the first comma; both
		// prefix characters are dropped before sending, e.g. mXABC,1 routes subject ABC as ABC,1.
		if ( first == 'm' ) 
		{
			direction = msg.charAt(1);
			subjectName = msg.substring(2, msg.indexOf(','));
			msg = msg.substring(2, msg.length());
			allFlag = true;
			
			if ( Main.statusLabelText.isEmpty() ) Main.statusLabelText = msg;
		}
		if ( first == '%' ) 
		{
			allFlag = true;
			subjectName = "*EXEC";
		}
		if ( first == '~' && msg.charAt(1) == '#' )
		{
			allFlag = true;
			subjectName = "*NEWS";
		}
		if ( first == '~' && msg.startsWith("~STATUS,") ) Main.lastStatus = msg;

		for ( int i = 0; i < subscribers.size(); i++ ) 
		{
			ServerLink link = (ServerLink) subscribers.get(i);
			// Messages not tied to a subject go to every link.
			boolean toSend = !allFlag;
			
			// subject-bound messages go only to links subscribed to that subject
			if ( !toSend ) 
			{
				// A *subject subscription limits the link to directions 0 and 1, while **subject
				// admits direction 0 even without a plain subscription.
				if ( link.subscriptions.contains(subjectName) ) 
				{
					toSend = true;
					if ( link.subscriptions.contains("*" + subjectName) == true 
							&& direction != '0' 
							&& direction != '1' ) toSend = false;
				}
				
				if ( toSend == false 
						&& link.subscriptions.contains("**" + subjectName) == true 
						&& direction == '0' ) toSend = true;
			}
			
			if ( toSend ) link.writer.enqueue(msg);
		}
	}

	public void run() 
	{
		try 
		{
			while( true ) 
			{
				dispatch(takeMessage());
			}
		} 
		catch (InterruptedException ex) {}
	}
}
