/*
 * Starts the stand-ins for the servers that the app talks to and that can't be had here: the
 * file server, the update server and the ad server. The hosts file given to the JVM (stubs/hosts)
 * points their names at this machine, where they share 127.0.0.1:80.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServers {
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		FileServer.register(server);
		UpdateServer.register(server);
		AdServer.register(server);
		server.start();
	}

	static Map<String, String> query(String text) {
		Map<String, String> values = new HashMap<>();
		if (text == null)
			return values;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static void answer(HttpExchange exchange, String text) throws IOException {
		answer(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
	}
}
