/*
 * Sends outgoing lines for one session in order. Any thread may enqueue a string, and this thread
 * takes them in arrival order, writing and flushing each to the socket. wait and notify on this
 * object block the thread while the queue is empty. When it stops, it interrupts the reader and
 * deregisters the session.
 */
package obvirix;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

//----------------------------------------------------------------------------------------------------
public class ResponseWriter extends Thread {
		
	private ServerLink session;
	private MessageDispatcher messages; // our dispatcher class
	private Vector queue;
	private PrintWriter output;
	
	//------------------------------------------------------------------------------------------------
	public ResponseWriter(ServerLink session, MessageDispatcher messages) throws IOException {
		
		this.queue = new Vector();
		this.session = session;
		this.messages = messages;
		this.output = new PrintWriter(new OutputStreamWriter(session.socket.getOutputStream()));
		
	}
	
	//------------------------------------------------------------------------------------------------
	public synchronized void enqueue(String stuff) {		
		this.queue.add(stuff);
		this.notify();
	}
	
	//------------------------------------------------------------------------------------------------
	private synchronized String dequeue() throws InterruptedException {
		// The size is rechecked after every wake-up, and an interrupt during wait throws out to
		// run, ending the thread.
		while (this.queue.size() == 0) {
			this.wait();
		}
		String obj = (String)this.queue.get(0);  
		this.queue.removeElementAt(0);
		return obj;
	}
	
	//------------------------------------------------------------------------------------------------
	private void writeLine(String str) {
		output.println(str);
		output.flush();
		// The line is still written before the output is closed once the client disconnects or
		// shutdown begins.
		if (Main.client.isConnected() == false || Main.shuttingDown == true) {
			output.close();
		}
	}
	
	//------------------------------------------------------------------------------------------------
	public void run() {
		try {
			while (this.isInterrupted() == false) {
				writeLine(dequeue());
			}
		}
		catch (Exception e) {
			
		}
		session.reader.interrupt();
		messages.removeSubscriber(session);
	}

}
