/*
 * Stand-in for the update server behind http://updates.example/services/updatecheck.php. It
 * answers base64 of "update|block|description" for the app version it is asked about: an update
 * when a newer version is out, and a block when the asked version is below the lowest one still
 * allowed.
 */
package servers;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class UpdateServer {
	public static volatile int newestVersion = 1;
	public static volatile int lowestAllowedVersion = 1;

	static void register(HttpServer server) {
		server.createContext("/services/updatecheck.php", exchange -> {
			Map<String, String> query = StandInServers.query(exchange.getRequestURI().getRawQuery());
			int asked = Integer.parseInt(query.get("appversion"));
			String answer = (asked < newestVersion ? "1" : "0") + "|" + (asked < lowestAllowedVersion ? "1" : "0")
					+ "|Version " + newestVersion + " is out.";
			StandInServers.answer(exchange, Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
		});
	}
}
