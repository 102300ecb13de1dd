package obvirix;

import java.net.Socket;
import java.util.Set;

public class ServerLink {
	public Socket socket = null;
	public CommandReader handler = null;
	public ResponseWriter state = null;
	public Set subscriptions = null;
}
