/*
 * Stand-in for the ad server behind http://adserver.example/services/ads/getads.php. Ads are not
 * rebuilt: it reads the request and answers state 0, which hides the ad.
 */
package servers;

import com.sun.net.httpserver.HttpServer;

public class AdServer {

	static void register(HttpServer server) {
		server.createContext("/services/ads/getads.php", exchange -> {
			exchange.getRequestBody().readAllBytes();
			StandInServers.answer(exchange, "0");
		});
	}
}
