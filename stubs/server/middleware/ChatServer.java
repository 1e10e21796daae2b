// Stand-in for the app's chat server (TCP, port 7000), which can't be had here. It reads the app's
// frames, written without line ends and possibly several in one read:
//   init_room_user##:##ROOM#/#ROOM#/#..., iam##:##PSEUDO#/#ROOM#/#..., msg##:##TEXT#/#ROOM#/#TEXTISBLACK#/#R;G;B#/#AVATAR.png
// keeps which connection is in which room under which pseudo, and sends each message as one line
//   PSEUDO§yyyy-MM-dd HH:mm:ss§TEXT§null§TEXTISBLACK§R;G;B§AVATAR.png
// to every connection of that room, the sender's included.
package middleware;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer {

	public static final int PORT = 7000;

	static class Connection {
		Writer out;
		volatile String room, pseudo;
	}

	final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private ServerSocket server;

	public void start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// the server socket was closed
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void serve(Socket socket) {
		Connection connection = new Connection();
		try {
			connection.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			connections.add(connection);
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			StringBuilder pending = new StringBuilder();
			char[] buffer = new char[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				pending.append(buffer, 0, n);
				if (in.ready()) {
					// the rest of this write is still coming
					continue;
				}
				// a frame's last field runs up to the next frame's command
				String[] frames = pending.toString().split("(?=(?:init_room_user|iam|msg)##:##)");
				pending.setLength(0);
				for (String frame : frames) {
					String[] parts = frame.split("##:##", 2);
					String[] fields = parts.length < 2 ? new String[0] : parts[1].split("#/#", -1);
					if (fields.length < 5) {
						pending.append(frame);
					} else {
						handle(connection, parts[0], fields);
					}
				}
			}
		} catch (IOException e) {
			// the app closed its socket
		} finally {
			connections.remove(connection);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void handle(Connection connection, String command, String[] fields) {
		if (command.equals("init_room_user")) {
			connection.room = fields[0];
		} else if (command.equals("iam")) {
			connection.pseudo = fields[0];
			connection.room = fields[1];
		} else if (command.equals("msg")) {
			String line = connection.pseudo + "§" + MiddlewareServer.date(System.currentTimeMillis()) + "§" + fields[0]
					+ "§null§" + fields[2] + "§" + fields[3] + "§" + fields[4] + "\n";
			for (Connection other : connections) {
				if (fields[1].equals(other.room)) {
					try {
						synchronized (other) {
							other.out.write(line);
							other.out.flush();
						}
					} catch (IOException e) {
						connections.remove(other);
					}
				}
			}
		}
	}
}
