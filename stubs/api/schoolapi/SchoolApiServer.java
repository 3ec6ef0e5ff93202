/*
 * Stand-in for the school's API server, which can't be had here: a small working replacement,
 * written from the app's callers (Common.userLogin, Common.getNewversion, the update download and
 * the image loaders), on the JDK's own HTTP server. Its data lies beside it in
 * school-api.properties and files/.
 *
 * Start it from the project folder: java stubs/api/schoolapi/SchoolApiServer.java [port]
 * and point the app at it with -Dyueke.api.url=http://127.0.0.1:<port>.
 */
package schoolapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class SchoolApiServer {
	private final Properties data = new Properties();
	private final File files;

	private SchoolApiServer(File folder) throws IOException {
		try (Reader reader = new InputStreamReader(Files.newInputStream(new File(folder, "school-api.properties").toPath()), StandardCharsets.UTF_8)) {
			data.load(reader);
		}
		files = new File(folder, "files");
	}

	/**
	 * Serves the data of folder on 127.0.0.1:port (0 takes a free port) and returns the port.
	 */
	public static int start(int port, String folder) throws IOException {
		SchoolApiServer api = new SchoolApiServer(new File(folder));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/anonymous/getAccessTokenByNameAndTestnumber", exchange -> api.login(exchange));
		server.createContext("/ptVersion", exchange -> api.version(exchange));
		server.createContext("/files/", exchange -> api.file(exchange));
		server.start();
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, "stubs/api");
		System.out.println("School API stand-in on http://127.0.0.1:" + port);
	}

	/** GET ?name=…&testNumber=…: a token for a known student, else why not. */
	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		String name = query.get("name");
		String testNumber = query.get("testNumber");
		String student = testNumber == null ? null : data.getProperty("student." + testNumber);
		if (name == null || testNumber == null) {
			json(exchange, "1", null, "请填写学生姓名和学生考号");
		} else if (student == null || !student.split("\\|")[0].equals(name)) {
			json(exchange, "1", null, "学生姓名或考号错误");
		} else {
			String[] fields = student.split("\\|");
			json(exchange, "0", "{\"studentId\":" + quote(fields[1]) + ",\"schoolName\":" + quote(fields[2])
					+ ",\"classesName\":" + quote(fields[3]) + ",\"access_token\":" + quote(UUID.randomUUID().toString()) + "}", "登录成功");
		}
	}

	/** POST multipart form with versionCode: the latest version when it is newer. */
	private void version(HttpExchange exchange) throws IOException {
		Map<String, String> form = multipart(exchange);
		String versionCode = form == null ? null : form.get("versionCode");
		if (versionCode == null || !versionCode.matches("\\d+")) {
			json(exchange, "1", null, "无法识别的请求");
			return;
		}
		String latest = data.getProperty("version.name");
		if (Long.parseLong(latest.replace(".", "")) <= Long.parseLong(versionCode)) {
			json(exchange, "0", "\"\"", "目前为最新版本");
			return;
		}
		String apkUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + data.getProperty("version.file");
		json(exchange, "0", "{\"updateLog\":" + quote(data.getProperty("version.log")) + ",\"apkUrl\":" + quote(apkUrl)
				+ ",\"versionCode\":" + quote(latest) + ",\"isForced\":" + quote(data.getProperty("version.forced")) + "}", "发现新版本");
	}

	/** GET /files/<name>: the file's bytes with their length. */
	private void file(HttpExchange exchange) throws IOException {
		File file = new File(files, exchange.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = file.getName().endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	/** The fields of a multipart/form-data body, or null when it is not one. */
	private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0 || !"POST".equals(exchange.getRequestMethod()) || !type.startsWith("multipart/form-data")) {
			return null;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> form = new HashMap<>();
		for (String part : body.split("--" + type.substring(at + "boundary=".length()).replace("\"", ""))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head || !part.endsWith("\r\n")) {
				continue;
			}
			String value = part.substring(head + 4, part.length() - 2);
			form.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void json(HttpExchange exchange, String rtnCode, String bizData, String msg) throws IOException {
		String body = "{\"rtnCode\":" + quote(rtnCode) + (bizData == null ? "" : ",\"bizData\":" + bizData) + ",\"msg\":" + quote(msg) + "}";
		send(exchange, 200, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < ' ') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}
}
