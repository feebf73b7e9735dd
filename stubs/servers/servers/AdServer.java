/*
 * Stand-in for the ad server behind http://adserver.example/services/ads/getads.php. Ads are not
 * rebuilt: it keeps the last info posted and answers state 0, which hides the ad, unless a test
 * sets another answer.
 */
package servers;

import com.sun.net.httpserver.HttpServer;

public class AdServer {
	public static volatile String lastInfo;
	/** For tests: the lines it answers (state, image address, link). */
	public static volatile String answer = "0";

	static void register(HttpServer server) {
		server.createContext("/services/ads/getads.php", exchange -> {
			lastInfo = StandInServers.query(new String(exchange.getRequestBody().readAllBytes())).get("info");
			StandInServers.answer(exchange, answer);
		});
	}
}
