/*
 * Starts a local HttpServer for each test that answers with the request's method, URI,
 * Authorization, Content-Type and body, so each Common request helper is checked by the text it
 * gets back; the path /fail answers 500 instead.
 */
package com.lannelor.yueke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannelor.yueke.util.Common;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common's form, JSON and file requests against a server of the test's own that echoes them.
 */
public class CommonTest extends AppTest {

	/**
	 * Created before and stopped after each test, so one test's server never serves another.
	 */
	private HttpServer echo;
	private String base;

	@Before
	public void startEcho() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base.
		echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			// Missing headers print as null, which the auth=null checks rely on.
			String text = exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
					+ " type=" + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " body=" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = text.getBytes(StandardCharsets.UTF_8);
			// Only /fail gets 500, so the last test can reach every helper's failure path.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, out.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(out);
			}
		});
		echo.start();
		base = "http://127.0.0.1:" + echo.getAddress().getPort();
	}

	@After
	public void stopEcho() {
		echo.stop(0);
	}

	private static Map<String, String> form() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "张三");
		return params;
	}

	/**
	 * Writes UTF-8 text to a temp file that is deleted when the JVM exits, and returns its path.
	 */
	private static String file(String name, String content) throws Exception {
		File file = File.createTempFile(name, ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void formPostAndGetsSendTheirParameters() {
		List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "张三"));
		String posted = Common.httpRequestForServer(base + "/form", params);
		// The form body is URL-encoded UTF-8, so 张三 arrives as %E5%BC%A0%E4%B8%89, and with no
		// token no Authorization header is sent.
		assertTrue(posted, posted.startsWith("POST /form auth=null"));
		assertTrue(posted, posted.endsWith("body=name=%E5%BC%A0%E4%B8%89"));

		assertTrue(Common.httpRequestForServerByGet(base + "/get", new HashMap<String, String>(form()))
				.startsWith("GET /get?name=%E5%BC%A0%E4%B8%89 auth=null"));
		// The three-argument overload is expected to add the token as Bearer t1.
		assertTrue(Common.httpRequestForServerByGet(base + "/get", new HashMap<String, String>(form()), "t1")
				.startsWith("GET /get?name=%E5%BC%A0%E4%B8%89 auth=Bearer t1"));
	}

	@Test
	public void jsonAndMultipartFormsCarryTheToken() {
		// The JSON helper is expected to send the body unchanged, with a utf-8 JSON content type
		// and the bearer token.
		assertEquals("POST /json auth=Bearer t1 type=application/json;charset=utf-8 body={\"name\":\"李四\"}",
				Common.httpPostBodyNew(base + "/json", "{\"name\":\"李四\"}", "t1"));

		String posted = Common.httpPostDataNew(base + "/data", form(), "t1");
		assertTrue(posted, posted.startsWith("POST /data auth=Bearer t1 type=multipart/form-data"));
		assertTrue(posted, posted.contains("name=\"name\"") && posted.contains("张三"));
	}

	@Test
	public void fileFormsCarryTheirFiles() throws Exception {
		String one = file("one", "第一个文件");
		String two = file("two", "第二个文件");
		String single = Common.httpPostDataAndFile(base + "/file", form(), one, "photo");
		// The file part carries the given field name and the temp file's own name, next to the
		// text field.
		assertTrue(single, single.contains("name=\"photo\"; filename=\"" + new File(one).getName() + "\"") && single.contains("第一个文件") && single.contains("张三"));

		String pair = Common.httpPostDataAndFile(base + "/files", form(), one, "photo", two, "sign");
		assertTrue(pair, pair.contains("第一个文件") && pair.contains("name=\"sign\"") && pair.contains("第二个文件"));

		// Name and path pairs with an empty path are expected to be left out, so f1 is missing
		// while f0 and f18, which have files, are sent.
		String many = Common.httpPostDataAndFile(base + "/many", form(), "f0", one, "f1", "", "f2", "", "f3", "", "f4", "", "f5", "",
				"f6", "", "f7", "", "f8", "", "f11", "", "f12", "", "f13", "", "f14", "", "f15", "", "f16", "", "f17", "", "f18", two);
		assertTrue(many, many.contains("name=\"f0\"") && many.contains("name=\"f18\"") && !many.contains("name=\"f1\""));
	}

	@Test
	public void failedRequestsGiveAnEmptyAnswer() throws Exception {
		String fail = base + "/fail";
		assertEquals("", Common.httpRequestForServer(fail, Arrays.<NameValuePair>asList()));
		assertEquals("", Common.httpRequestForServerByGet(fail, new HashMap<String, String>()));
		assertEquals("", Common.httpPostBodyNew(fail, "{}", "t1"));
		assertEquals("", Common.httpPostDataNew(fail, form(), ""));
		assertEquals("", Common.httpPostDataAndFile(fail, form(), file("one", "x"), "photo"));
		// With the server stopped the connection itself fails, and these helpers are still
		// expected to return an empty string rather than throw.
		echo.stop(0);
		assertEquals("", Common.httpPostDataNew(base + "/data", form(), "t1"));
		assertEquals("", Common.httpRequestForServerByGet(base + "/get", new HashMap<String, String>(), "t1"));
	}
}
