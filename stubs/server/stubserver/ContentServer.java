/*
 * Stand-in for the app's outside servers, on 127.0.0.1 (stubs/hosts points their names here):
 * files.example and maps.example (port 80) serve the files under stubs/data/<host>/ and keep the
 * site comments; reports.example (port 5984) stores ACRA's crash reports; the OSM tile hosts stand
 * in for the tile renderer with one plain placeholder tile (stubs/data/tile.png).
 * Run alone: java stubs/server/stubserver/ContentServer.java [data folder] [store folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class ContentServer {
	private final File dataDir;
	public final File storeDir;
	private final HttpServer web;
	private final HttpServer reports;

	private ContentServer(File dataDir, File storeDir) throws IOException {
		this.dataDir = dataDir.getCanonicalFile();
		this.storeDir = storeDir;
		new File(storeDir, "reports").mkdirs();
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		web.createContext("/", this::handleWeb);
		reports = HttpServer.create(new InetSocketAddress("127.0.0.1", 5984), 0);
		reports.createContext("/", this::handleReport);
		web.start();
		reports.start();
	}

	/** Serves stubs/data, keeping comments and reports in a new temporary folder. */
	public static ContentServer start() throws IOException {
		return new ContentServer(new File("stubs/data"), Files.createTempDirectory("stub-store").toFile());
	}

	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 0 ? args[0] : "stubs/data");
		File store = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("stub-store").toFile();
		new ContentServer(data, store);
		System.out.println("serving " + data + ", storing in " + store);
	}

	public void stop() {
		web.stop(0);
		reports.stop(0);
	}

	private void handleWeb(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		File comments = new File(storeDir, "comments.txt");
		if (host.endsWith(".tile.openstreetmap.org")) {
			// Every tile request, whatever its zoom level and coordinates, gets this same
			// placeholder image, unlike the OpenStreetMap tile servers, which serve a different
			// tile for each path.
			send(exchange, 200, Files.readAllBytes(new File(dataDir, "tile.png").toPath()));
		} else if (path.equals("/add_comment.php") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (form.get("site") == null || form.get("nick") == null || form.get("comment") == null || form.get("rating") == null) {
				send(exchange, 400, new byte[0]);
				return;
			}
			String line = encode(form.get("site")) + "&" + encode(form.get("nick")) + "&"
					+ Math.round(Float.parseFloat(form.get("rating"))) + "&" + encode(form.get("comment")) + "\n";
			synchronized (this) {
				Files.write(comments.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			send(exchange, 200, new byte[0]);
		} else if (path.equals("/get_comments.php")) {
			String site = parseForm(exchange.getRequestURI().getRawQuery()).get("site");
			StringBuilder xml = new StringBuilder("<comments>");
			if (comments.exists()) {
				for (String line : Files.readAllLines(comments.toPath(), StandardCharsets.UTF_8)) {
					String[] f = line.split("&", 4);
					if (URLDecoder.decode(f[0], StandardCharsets.UTF_8).equals(site)) {
						xml.append("<comment nick=\"").append(escape(URLDecoder.decode(f[1], StandardCharsets.UTF_8)))
								.append("\" rating=\"").append(f[2]).append("\">")
								.append(escape(URLDecoder.decode(f[3], StandardCharsets.UTF_8))).append("</comment>");
					}
				}
			}
			send(exchange, 200, xml.append("</comments>").toString().getBytes(StandardCharsets.UTF_8));
		} else {
			File file = new File(dataDir, host + path).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(dataDir.getPath() + File.separator)) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		}
	}

	private void handleReport(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("PUT")) {
			send(exchange, 405, new byte[0]);
			return;
		}
		String name = exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9._-]", "_");
		Files.write(new File(storeDir, "reports/" + name + ".json").toPath(), exchange.getRequestBody().readAllBytes());
		send(exchange, 201, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static String encode(String value) {
		return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
