/*
 * Runs httpapi against a loopback JDK HttpServer that echoes each request. The assertions
 * therefore read what the client sent, found in a reply that comes back raw: status line, headers,
 * blank line, then the undecoded body. Any failure is expected to come back as the string error.
 */
package pds.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class httpapiTest {

	private static HttpServer server;

	private static String url;

	private final httpapi api = new httpapi();

	/**
	 * Answers each request with its request line, its X-Test header and its body; /chunked
	 * answers with a chunked body.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getProtocol() + " X-Test:" + exchange.getRequestHeaders().getFirst("X-Test")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			byte[] reply = echo.getBytes(UTF_8);
			boolean chunked = exchange.getRequestURI().getPath().equals("/chunked");
			// A length of 0 makes HttpServer send a chunked body; any other length becomes the
			// Content-Length.
			exchange.sendResponseHeaders(200, chunked ? 0 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void getIsHttp10WithoutHostAndHttp11WithIt() {
		String reply = api.http_get(url + "/a", Map.of("X-Test", "one"), "hi");
		assertTrue(reply, reply.startsWith("HTTP/1.1 200 "));
		// Without a Host header the request line says HTTP/1.0, while the reply's status line is
		// HTTP/1.1.
		assertTrue(reply, reply.endsWith("\r\n\r\nGET /a HTTP/1.0 X-Test:one hi"));
		reply = api.http_get(url + "/chunked", Map.of("Host", "127.0.0.1", "X-Test", "two"), null);
		assertTrue(reply, reply.contains("GET /chunked HTTP/1.1 X-Test:two "));
		// With Host the request is HTTP/1.1, and the chunked framing is returned as is, ending in
		// the zero-size chunk.
		assertTrue(reply, reply.endsWith("\r\n0\r\n\r\n"));
	}

	@Test
	public void otherMethodsSendTheirMethodAndBody() {
		Map<String, String> head = Map.of("X-Test", "m");
		assertTrue(api.http_post(url + "/p", head, "b1").endsWith("POST /p HTTP/1.1 X-Test:m b1"));
		assertTrue(api.http_put(url + "/p", head, "b2").endsWith("PUT /p HTTP/1.1 X-Test:m b2"));
		assertTrue(api.http_delete(url + "/p", head, "b3").endsWith("DELETE /p HTTP/1.1 X-Test:m b3"));
		assertTrue(api.http_option(url, head, null).endsWith("OPTIONS / HTTP/1.1 X-Test:m "));
		// The é takes two UTF-8 bytes and the emoji four, so the echo matches only if the body is
		// sent and read back as UTF-8.
		String wide = "n\u00e9\ud83d\ude00";
		assertTrue(api.http_put(url + "/p", head, wide).endsWith("PUT /p HTTP/1.1 X-Test:m " + wide));
	}

	@Test
	public void requestsCloseTheirSocket() {
		// Counts this JVM's open descriptors, which needs Linux; a socket left open by each of the
		// 50 requests would push the count well past the slack of 25.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			api.http_get(url + "/a", Map.of(), null);
		assertTrue(new File("/proc/self/fd").list().length < before + 25);
	}

	@Test
	public void failuresReturnError() throws Exception {
		int closed;
		// Binding port 0 and closing the socket gives a port nothing listens on, so connecting
		// there is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals("error", api.http_get("http://127.0.0.1:" + closed + "/", Map.of(), null));
		assertEquals("error", api.http_get("http://no-such-host.invalid/", Map.of(), null));
		assertEquals("error", api.http_get("https://127.0.0.1:" + closed + "/", Map.of(), null));
	}
}
