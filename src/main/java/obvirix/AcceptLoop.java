/*
 * Runs forever on its own thread, accepting each client connection on the shared server socket and
 * turning it into a session. Each session gets a reader thread and a writer thread bound to the
 * same session object and the shared registry. Once registered, the session is sent the status,
 * exchange tag and asset list currently held, if any.
 */
package obvirix;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;

//----------------------------------------------------------------------------------------------------
class AcceptLoop extends Thread {
	
	//------------------------------------------------------------------------------------------------
	public void run() {

		while (true) {
			try {
				Socket socket = ServerStarter.serverSocket.accept();   // accept connections
				final ServerLink session = new ServerLink();		// create session object
				session.socket = socket;							// link socket to session
				CommandReader reader = new CommandReader(session, ServerStarter.registry);
				ResponseWriter writer = new ResponseWriter(session, ServerStarter.registry);
				session.reader = reader;
				session.writer = writer;
				// The set must exist before the reader starts, because every command handler reads
				// it or adds to it.
				session.subscriptions = new HashSet();
				reader.start();
				writer.start();
				ServerStarter.registry.addSubscriber(session);
				if (!Main.lastStatus.isEmpty()) {
					session.writer.enqueue(Main.lastStatus);
				}
				if (!Main.exchangeTag.isEmpty()) {
					session.writer.enqueue(Main.exchangeTag);
				}
				if (!Main.assetList.isEmpty()) {
					session.writer.enqueue(Main.assetList);
				}
			}
			catch (IOException ioe) {
				// An accept failure is only printed, and the loop goes on waiting for the next
				// connection.
				ioe.printStackTrace();
			}
		}

	}

}
