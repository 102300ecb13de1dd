/*
 * Binds the listening socket on the configured port and shows the port in the status label. It
 * then starts the registry thread and the accept loop, which reads the static socket and registry
 * set here. If binding fails, it records the failure time, shows an error dialog and exits the
 * process.
 */
package obvirix;

import java.io.IOException;
import java.net.ServerSocket;

import javax.swing.JOptionPane;

//----------------------------------------------------------------------------------------------------
public class ServerStarter {  
	
	public static int port = 9442;
	
	public static MessageDispatcher activeRegistry = null;
	static ServerSocket serverSocket = null;
	static MessageDispatcher registry = new MessageDispatcher();
	
	//------------------------------------------------------------------------------------------------	
	public ServerStarter() {

		// try and bind port
		try {
			serverSocket = new ServerSocket(port);
			System.out.println("JForexAPI tymDC Server " + Main.version + " started on port " + port);
			synchronized (this) {
				Main.statusLabel.setText("Listening on port " + port);
			}
		}
		catch (IOException ioe) {
			System.err.println("Designated Server Port Already in Use (Port:" + port + ")!");  
			ioe.printStackTrace();
			Main.failedConnectTime = System.currentTimeMillis();					
			JOptionPane.showMessageDialog(null, ioe.getMessage() + " [port " + port + "]", "JForexAPI tymDC Server Error", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
				
		// start message consumer thread
		activeRegistry = registry;
		registry.start();

		// start accept loop
		new AcceptLoop().start();
		
	}
	
}
