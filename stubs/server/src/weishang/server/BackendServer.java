package weishang.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small working replacement of the app's backend, for tests and local runs: an HTTP server on
 * loopback that keeps what the app sends it in memory and answers each call in the JSON shape its
 * caller parses. It starts from the seed in seed/ beside it (each JSON file a map of table name to
 * rows; the pictures in seed/upload/). Uploaded files are served back under "upload/", and the
 * class logos that the app's res/raw/insertdata names "images/type/N.png" are seed/upload/type_N.png.
 * It checks no md5. Start: mvn -q test-compile exec:java [-Dserver.port=8080]
 */
public class BackendServer {

	/** One call's handler: returns the object written back as JSON (a String is written as is). */
	public interface Handler {
		Object handle(Request request) throws Exception;
	}

	public static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public final Store store = new Store();
	private final Map<String, Handler> routes = new ConcurrentHashMap<>();
	final File uploads;
	private HttpServer http;

	public BackendServer() throws IOException {
		uploads = Files.createTempDirectory("weishang-uploads").toFile();
		File seedDir = new File(System.getProperty("weishang.seed", "stubs/server/seed"));
		File[] seeds = seedDir.listFiles((dir, name) -> name.endsWith(".json"));
		File[] pictures = new File(seedDir, "upload").listFiles();
		for (File picture : pictures == null ? new File[0] : pictures) {
			Files.copy(picture.toPath(), new File(uploads, picture.getName()).toPath());
		}
		for (File seed : seeds == null ? new File[0] : seeds) {
			try (Reader in = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
				Map<String, List<Map<String, Object>>> tables = GSON.fromJson(in,
						new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
				tables.forEach(store::load);
			}
		}
		route("createResource.json", this::createResource);
		AccountRoutes.register(this);
		BrowseRoutes.register(this);
		ShopRoutes.register(this);
		MyShopRoutes.register(this);
		ForumRoutes.register(this);
	}

	/**
	 * Registers a call by its path below the host, such as "loginIn.json" or "product/createProduct.json",
	 * and returns the handler that it replaces.
	 */
	public Handler route(String path, Handler handler) {
		return routes.put(path, handler);
	}

	public BackendServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return this;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Stores an uploaded file and answers its path, relative to the host. */
	private Object createResource(Request r) throws IOException {
		byte[] data = r.files.values().stream().findFirst().orElse(null);
		if (data == null) {
			return Store.map("status", "failed", "message", "没有文件", "path", "");
		}
		String name = Objects.toString(r.param("type"), "file") + "_" + store.nextId() + ".jpg";
		Files.write(new File(uploads, name).toPath(), data);
		return Store.map("status", "successful", "message", "上传成功", "path", "upload/" + name);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/+", "").replaceFirst("^images/type/", "upload/type_");
		try {
			if (path.startsWith("upload/")) {
				File f = new File(uploads, path.substring("upload/".length()).replace("/", ""));
				if (!f.isFile()) {
					// a thumbnail is the picture itself here
					f = new File(uploads, f.getName().replace("_thumb.", "."));
				}
				if (!f.isFile()) {
					reply(ex, 404, "text/plain", new byte[0]);
				} else {
					reply(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()));
				}
				return;
			}
			Handler h = routes.get(path);
			if (h == null) {
				reply(ex, 404, "text/plain", ("no such call: " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Request request = new Request(ex);
			Object result;
			synchronized (store) {
				result = h.handle(request);
			}
			String body = result instanceof String ? (String) result : GSON.toJson(result);
			reply(ex, 200, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A call's parameters (query, form or multipart fields) and uploaded files. */
	public static class Request {
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, byte[]> files = new LinkedHashMap<>();

		Request(HttpExchange ex) throws IOException {
			parse(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
			if (type.startsWith("multipart/form-data")) {
				multipart(body, type.substring(type.indexOf("boundary=") + 9));
			} else if (body.length > 0) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
		}

		public String param(String name) {
			return params.get(name);
		}

		public int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (RuntimeException e) {
				return fallback;
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}

		private void multipart(byte[] body, String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int start = at + delimiter.length + 2;
				int next = indexOf(body, delimiter, start);
				if (next < 0) {
					break;
				}
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
				String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
				if (headers.contains("filename=")) {
					files.put(name, content);
				} else {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
				at = next;
			}
		}

		private static int indexOf(byte[] data, byte[] part, int from) {
			outer:
			for (int i = from; i <= data.length - part.length; i++) {
				for (int j = 0; j < part.length; j++) {
					if (data[i + j] != part[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new BackendServer().start(port);
		System.out.println("weishang backend replacement on http://127.0.0.1:" + port + "/");
	}
}
