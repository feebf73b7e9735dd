/*
 * Stand-in for the file server behind http://files.example/services/. It keeps each reserved pack
 * in memory: reserveupload.php reserves an id for the pack described by the app's encrypted info,
 * upload.php stores its parts, checkupload.php tells which parts it holds, fileinfo.php describes
 * a whole pack and download.php sends its bytes, honouring a Range header.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ir.solvezo.share4.infrastructure.MCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileServer {

	public static class Pack {
		public final List<String[]> files = new ArrayList<>();
		public long lifetimeHours;
		public long reservedAt = System.currentTimeMillis();
		public int allNumber = -1;
		public final TreeMap<Integer, byte[]> parts = new TreeMap<>();

		public synchronized boolean isWhole() {
			return allNumber > 0 && parts.size() == allNumber && parts.lastKey() == allNumber - 1;
		}

		public synchronized byte[] bytes() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] part : parts.values())
				out.writeBytes(part);
			return out.toByteArray();
		}
	}

	/** For tests: the part number whose connection is dropped, as a lost network would, or -1. */
	public static volatile int dropPart = -1;
	/** For tests: how many bytes a second download.php sends, as a slow network would, or 0 for no limit. */
	public static volatile int downloadBytesPerSecond = 0;
	public static final Map<Long, Pack> packs = new ConcurrentHashMap<>();
	private static final AtomicLong nextId = new AtomicLong(1000 + System.currentTimeMillis() % 1000);

	static void register(HttpServer server) {
		server.createContext("/services/reserveupload.php", FileServer::reserve);
		server.createContext("/services/upload.php", FileServer::upload);
		server.createContext("/services/checkupload.php", FileServer::check);
		server.createContext("/services/fileinfo.php", FileServer::info);
		server.createContext("/services/download.php", FileServer::download);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		return StandInServers.query(exchange.getRequestURI().getRawQuery());
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static Pack pack(String id) {
		try {
			return packs.get(Long.valueOf(id));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void reserve(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			// The info is hex of the encrypted base64 of a JSON array, as the app writes it.
			byte[] base64 = new MCrypt().decrypt(StandInServers.query(form).get("info"));
			JSONArray entries = new JSONArray(new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8));
			Pack pack = new Pack();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				if (entry.has("filename"))
					pack.files.add(new String[] { entry.getString("filename"), entry.getString("filesize") });
				if (entry.has("lifetime"))
					pack.lifetimeHours = entry.getLong("lifetime");
			}
			if (pack.files.isEmpty() || pack.lifetimeHours <= 0)
				throw new IllegalArgumentException("no files or lifetime");
			long id = nextId.getAndIncrement();
			packs.put(id, pack);
			StandInServers.answer(exchange, String.valueOf(id));
		} catch (Exception e) {
			StandInServers.answer(exchange, "The upload info could not be read");
		}
	}

	private static void upload(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		byte[] body = exchange.getRequestBody().readAllBytes();
		Pack pack = pack(query.get("fileid"));
		if (String.valueOf(dropPart).equals(query.get("partnumber"))) {
			exchange.close();
			return;
		}
		if (pack == null) {
			StandInServers.answer(exchange, base64("Unknown file id"));
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		byte[] data = fileField(body, boundary);
		synchronized (pack) {
			pack.allNumber = Integer.parseInt(query.get("allnumber"));
			pack.parts.put(Integer.valueOf(query.get("partnumber")), data);
		}
		StandInServers.answer(exchange, String.valueOf(data.length));
	}

	/** The bytes of the multipart field "uploadfile". */
	private static byte[] fileField(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int field = text.indexOf("name=\"uploadfile\"");
		int start = text.indexOf("\r\n\r\n", field) + 4;
		int end = text.lastIndexOf("\r\n--" + boundary + "--");
		return Arrays.copyOfRange(body, start, end);
	}

	private static void check(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		Pack pack = pack(query.get("fileid"));
		if (pack == null) {
			StandInServers.answer(exchange, "-2,0");
			return;
		}
		int chunkSize = Integer.parseInt(query.get("chsize"));
		int last = -1;
		synchronized (pack) {
			// Only whole chunks in a row from the first count; the final chunk may be shorter.
			while (pack.parts.containsKey(last + 1)
					&& (pack.parts.get(last + 1).length == chunkSize || last + 1 == pack.allNumber - 1))
				last++;
			StandInServers.answer(exchange, last + "," + (last < 0 ? 0 : pack.parts.get(last).length));
		}
	}

	private static void info(HttpExchange exchange) throws IOException {
		Pack pack = pack(query(exchange).get("fileid"));
		if (pack == null) {
			StandInServers.answer(exchange, base64("No file has this id"));
		} else if (!pack.isWhole()) {
			StandInServers.answer(exchange, base64("This file has not been uploaded completely"));
		} else if (System.currentTimeMillis() > pack.reservedAt + pack.lifetimeHours * 3600000) {
			StandInServers.answer(exchange, base64("This file has expired"));
		} else {
			JSONArray files = new JSONArray();
			long packSize = pack.bytes().length;
			try {
				for (String[] file : pack.files)
					files.put(new JSONObject().put("filename", file[0]).put("filesize", file[1]).put("packsize", packSize));
			} catch (Exception e) {
				throw new IOException(e);
			}
			StandInServers.answer(exchange, base64(files.toString()));
		}
	}

	private static void download(HttpExchange exchange) throws IOException {
		Pack pack = pack(query(exchange).get("fileid"));
		if (pack == null || !pack.isWhole()) {
			StandInServers.answer(exchange, 404, new byte[0]);
			return;
		}
		byte[] bytes = pack.bytes();
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(exchange, 200, bytes);
			return;
		}
		String[] bounds = range.substring(range.indexOf('=') + 1).split("-");
		int from = Integer.parseInt(bounds[0]);
		int to = bounds.length > 1 && !bounds[1].isEmpty() ? Integer.parseInt(bounds[1]) : bytes.length - 1;
		exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		send(exchange, 206, Arrays.copyOfRange(bytes, from, to + 1));
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		if (downloadBytesPerSecond == 0) {
			StandInServers.answer(exchange, status, bytes);
			return;
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int from = 0; from < bytes.length; from += downloadBytesPerSecond / 10) {
				out.write(bytes, from, Math.min(downloadBytesPerSecond / 10, bytes.length - from));
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
