/* Stand-in for the push server the app's Deacon client listens to. Line based, UTF-8: a client sends
 * "JOIN <channel>" lines; push() writes "PUSH <channel> <payload>" to every connection joined to the
 * channel and drops connections that fail. */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PushServer {
	private final ServerSocket server;
	private final List<Connection> connections = new ArrayList<Connection>();

	private static class Connection {
		Socket socket;
		Writer out;
		Set<String> channels = new HashSet<String>();
	}

	PushServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "push-accept");
		accept.setDaemon(true);
		accept.start();
	}

	int port() {
		return server.getLocalPort();
	}

	private void serve(final Socket socket) throws IOException {
		final Connection c = new Connection();
		c.socket = socket;
		c.out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		synchronized (connections) {
			connections.add(c);
		}
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						if (line.startsWith("JOIN ")) {
							synchronized (connections) {
								c.channels.add(line.substring(5).trim());
							}
						}
					}
				} catch (IOException e) {
					// connection gone
				}
				drop(c);
			}
		}, "push-conn");
		reader.setDaemon(true);
		reader.start();
	}

	/** Whether some connection has joined the channel. */
	boolean joined(String channel) {
		synchronized (connections) {
			for (Connection c : connections) {
				if (c.channels.contains(channel)) {
					return true;
				}
			}
		}
		return false;
	}

	void push(String channel, String payload) {
		List<Connection> dead = new ArrayList<Connection>();
		synchronized (connections) {
			for (Connection c : connections) {
				if (!c.channels.contains(channel)) {
					continue;
				}
				try {
					c.out.write("PUSH " + channel + " " + payload + "\n");
					c.out.flush();
				} catch (IOException e) {
					dead.add(c);
				}
			}
		}
		for (Connection c : dead) {
			drop(c);
		}
	}

	private void drop(Connection c) {
		synchronized (connections) {
			connections.remove(c);
		}
		try {
			c.socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		List<Connection> all;
		synchronized (connections) {
			all = new ArrayList<Connection>(connections);
		}
		for (Connection c : all) {
			drop(c);
		}
	}
}
