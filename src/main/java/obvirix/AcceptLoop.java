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
				CommandReader handler = new CommandReader(session, ServerStarter.registry);
				ResponseWriter state = new ResponseWriter(session, ServerStarter.registry);
				session.handler = handler;
				session.state = state;
				session.subscriptions = new HashSet();
				handler.start();
				state.start();
				ServerStarter.registry.addSubscriber(session);
				if (!Main.lastStatus.isEmpty()) {
					session.state.enqueue(Main.lastStatus);
				}
				if (!Main.exchangeTag.isEmpty()) {
					session.state.enqueue(Main.exchangeTag);
				}
				if (!Main.assetList.isEmpty()) {
					session.state.enqueue(Main.assetList);
				}
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

	}

}
