package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad network's server, which can't be had here: a small HTTP server on loopback
 * at the port that the manifest's MAIN_ADS_HOST names. It answers the SDK's addresses (URLHelper)
 * from the data files of stubs/data, or from what its caller sets with answer(), writing
 * "${host}" in them as its own address, and records each request.
 * <ul>
 * <li>/update, /count, /push, /screen, /sms, /install/*: NAME.json (install.json for the three
 * install counts); /ad: ad0.json or ad1.json by its type parameter</li>
 * <li>/click/FILE?id=N: a redirect to /files/FILE</li>
 * <li>/files/FILE: the file, honouring "Range: bytes=N-" unless ignoreRange is set; every .apk is
 * the placeholder app.apk</li>
 * </ul>
 */
public final class AdServer {
	public static final int PORT = 18765;

	private final HttpServer server;
	private final File data;
	private final Map<String, String> answers = new ConcurrentHashMap<>();
	/** Each request's path and query, with " Range:..." when it asked for one. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** Answers every file whole, with 200, as a server that doesn't do ranges. */
	public volatile boolean ignoreRange;

	public AdServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Answers the address NAME (as the data file NAME.json would) with body; null restores the file. */
	public void answer(String name, String body) {
		if (body == null)
			answers.remove(name);
		else
			answers.put(name, body);
	}

	public void reset() {
		answers.clear();
		requests.clear();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String range = ex.getRequestHeaders().getFirst("Range");
		requests.add(uri + (range == null ? "" : " Range:" + range));
		String host = ex.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		if (path.startsWith("/click/")) {
			ex.getResponseHeaders().add("Location", "http://" + host + "/files/" + path.substring(7));
			send(ex, 302, new byte[0]);
		} else if (path.startsWith("/files/")) {
			String name = path.substring(7);
			File file = new File(data, name.endsWith(".apk") ? "app.apk" : name);
			if (!file.isFile()) {
				send(ex, 404, new byte[0]);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			ex.getResponseHeaders().add("Content-Type", name.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive");
			int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (from == 0) {
				send(ex, 200, body);
			} else {
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				send(ex, 206, java.util.Arrays.copyOfRange(body, from, body.length));
			}
		} else {
			String name = path.substring(1);
			if (name.startsWith("install/"))
				name = "install";
			else if (name.equals("ad"))
				name = "ad" + uri.getQuery().replaceAll(".*\\btype=(\\d+).*", "$1");
			String body = answers.get(name);
			File file = new File(data, name + ".json");
			if (body == null && file.isFile())
				body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			if (body == null)
				send(ex, 404, new byte[0]);
			else {
				ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
				send(ex, 200, body.replace("${host}", host).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
