/*
 * Holds one connection's socket, command reader, response writer and subscriptions.
 */
package obvirix;

import java.net.Socket;
import java.util.Set;

public class ServerLink {
	public Socket socket = null;
	public CommandReader reader = null;
	public ResponseWriter writer = null;
	public Set subscriptions = null;
}
