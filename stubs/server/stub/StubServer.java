// Stand-in for the app's backend, which can't be had: a small working server (JDK HttpServer on
// 127.0.0.1:80, HttpsServer on :443) that the tests start once per JVM. It routes by path only, on
// every host (stubs/hosts points the app's host names here), and answers from one Store seeded
// from stubs/server/data/*.json.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** What a route answers. */
	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
	private static Store store;

	/** Starts the server once per JVM (the classes of this package are loaded outside the test sandboxes). */
	public static synchronized Store ensureStarted() throws Exception {
		if (store == null) {
			store = new Store(System.getProperty("stub.data"));
			AccountRoutes.register(store);
			ProfileRoutes.register(store);
			LearningRoutes.register(store);
			HomeworkRoutes.register(store);
			AskRoutes.register(store);
			ScheduleRoutes.register(store);
			HomeRoutes.register(store);
			start(System.getProperty("stub.keystore"), "changeit");
		}
		return store;
	}

	public static Store store() {
		return store;
	}

	/** A path, or a folder of paths as "/folder/*". */
	public static void route(String path, Handler handler) {
		routes.put(path, handler);
	}

	private static void start(String keystore, String password) throws Exception {
		InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
		http.createContext("/", StubServer::serve);
		http.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
		http.start();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
			ks.load(in, password.toCharArray());
		}
		// SunJSSE by name: inside Robolectric, Conscrypt may be the first provider
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		warmUpSunJsse(ssl);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StubServer::serve);
		https.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
		https.start();
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	}

	/**
	 * SunJSSE's static tables look up EC parameters from the first security provider when first
	 * touched; under Robolectric that is Conscrypt, which fails on them. Touch them once without it.
	 */
	private static void warmUpSunJsse(SSLContext ssl) {
		Provider[] before = Security.getProviders();
		int pos = -1;
		for (int i = 0; i < before.length; i++) {
			if (before[i].getName().equals("Conscrypt")) pos = i;
		}
		if (pos >= 0) Security.removeProvider("Conscrypt");
		try {
			ssl.createSSLEngine().getSupportedCipherSuites();
		} finally {
			if (pos >= 0) Security.insertProviderAt(before[pos], pos + 1);
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange);
			Handler handler = routes.get(request.path);
			for (String prefix = request.path; handler == null && prefix.lastIndexOf('/') > 0; ) {
				prefix = prefix.substring(0, prefix.lastIndexOf('/'));
				handler = routes.get(prefix + "/*");
			}
			if (handler == null) {
				reply = Reply.status(404, "not found");
			} else if (!(exchange instanceof HttpsExchange) && (request.params.containsKey("k") || request.params.containsKey("passwd"))) {
				// a password or a session key is taken over https alone
				reply = Reply.status(403, "https only");
			} else {
				synchronized (store) {
					reply = handler.handle(request);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.status(500, String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** A request: path, query and form fields (url-encoded or multipart), uploaded files. */
	public static class Request {
		public final String method;
		public final String path;
		public final String host;
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();

		Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
			parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
			} else if (body.length > 0) {
				parseQuery(new String(body, StandardCharsets.UTF_8));
			}
		}

		/** A field's value, or "" when it was not sent. */
		public String get(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		private void parseQuery(String query) {
			if (query == null || query.isEmpty()) return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), value);
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delimiter, 0);
			while (start >= 0) {
				int headerStart = start + delimiter.length + 2;
				int next = indexOf(body, delimiter, headerStart);
				if (next < 0) break;
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
				if (headerEnd > 0 && headerEnd < next) {
					String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
					byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
					String name = attribute(headers, "name");
					if (headers.contains("filename=")) {
						files.put(name, content);
					} else {
						params.put(name, new String(content, StandardCharsets.UTF_8));
					}
				}
				start = next;
			}
		}

		private static String attribute(String headers, String name) {
			int i = headers.indexOf(" " + name + "=\"");
			if (i < 0) i = headers.indexOf(";" + name + "=\"");
			int from = i + name.length() + 3;
			return headers.substring(from, headers.indexOf('"', from));
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) continue outer;
				}
				return i;
			}
			return -1;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** An answer: status 200 unless said otherwise. */
	public static class Reply {
		int status = 200;
		String type;
		byte[] body;
		final Map<String, String> headers = new HashMap<>();

		public static Reply json(Object value) {
			return text("application/json; charset=utf-8", String.valueOf(value));
		}

		public static Reply html(String page) {
			return text("text/html; charset=utf-8", page);
		}

		public static Reply text(String type, String body) {
			return bytes(type, body.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply bytes(String type, byte[] body) {
			Reply reply = new Reply();
			reply.type = type;
			reply.body = body;
			return reply;
		}

		public static Reply status(int status, String message) {
			Reply reply = text("text/plain; charset=utf-8", message);
			reply.status = status;
			return reply;
		}

		public Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}
}
