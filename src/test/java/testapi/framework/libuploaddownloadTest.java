/*
 * Tests libuploaddownload's HTTP methods, its HTTP file transfer and its FTP transfer against
 * in-process servers on loopback. The HTTP server always answers 201, so the code in each Result
 * must come from the status line. It also keeps PUT bodies by path in files, so a later GET of
 * that path returns them. init runs once, on a separate instance, before any test, and the
 * instances the tests use never call it.
 */
package testapi.framework;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import testapi.common.Result;

public class libuploaddownloadTest {

	/**
	 * Maps a request path to the last body PUT there; it lives for the whole class and is shared
	 * by every test.
	 */
	private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

	private static HttpServer http;

	private static FtpServer ftp;

	private static String url;

	private static String ftpUrl;

	private final libuploaddownload lib = new libuploaddownload();

	/**
	 * The HTTP server keeps what is PUT under its path and gives it back on GET; every other
	 * request is answered with its method, X-Test header and body. The FTP server has one user,
	 * tester with password secret, who may write.
	 */
	@BeforeClass
	public static void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The echo looks like POST X-Test:h b1, and a missing header shows as X-Test:null.
			byte[] reply = (method + " X-Test:" + exchange.getRequestHeaders().getFirst("X-Test") + " "
					+ new String(body, UTF_8)).getBytes(UTF_8);
			// A PUT is stored but still answered with the echo; only a GET of a stored path
			// returns the stored bytes.
			if (method.equals("PUT"))
				files.put(path, body);
			else if (method.equals("GET") && files.containsKey(path))
				reply = files.get(path);
			exchange.sendResponseHeaders(201, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(freePort());
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		// Each run gets a new temporary home, so FTP uploads never meet files from earlier runs.
		user.setHomeDirectory(Files.createTempDirectory("ftp").toString());
		// Write permission lets the user store files.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		ftpUrl = "ftp://127.0.0.1:" + listener.getPort() + "/up.txt";
		new libuploaddownload().init();
	}

	@AfterClass
	public static void stop() {
		http.stop(0);
		ftp.stop();
	}

	/**
	 * The port is free when the socket closes, but something else can take it before it is used.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void assertResult(String body, Result result) {
		assertEquals(201, result.getCode());
		assertEquals(body, result.getBody());
	}

	@Test
	public void requestsSendMethodHeadersAndBody() {
		Map<String, String> head = Map.of("X-Test", "h");
		assertResult("GET X-Test:h ", lib.get(url + "/r", head, null));
		assertResult("POST X-Test:h b1", lib.post(url + "/r", head, "b1"));
		// The body holds a blank line of its own and must come back whole, so the reply may be
		// split only at the first blank line.
		assertResult("POST X-Test:h a\r\n\r\nb", lib.post(url + "/r", head, "a\r\n\r\nb"));
		assertResult("PUT X-Test:h b2", lib.put(url + "/r", head, "b2"));
		assertResult("DELETE X-Test:h b3", lib.del(url + "/r", head, "b3"));
		// http accepts any method name.
		assertResult("PATCH X-Test:h b4", lib.http("PATCH", url + "/r", head, "b4"));
	}

	@Test
	public void uploadThenDownloadCarriesTheFile() throws Exception {
		Path source = Files.writeString(Files.createTempFile("up", ".txt"), "file bytes");
		Path back = Files.createTempFile("down", ".txt");
		// The upload goes out as a PUT of the file's bytes to url plus the remote path, with no
		// headers, so the echo shows X-Test:null.
		assertResult("PUT X-Test:null file bytes", lib.uploadfile(url, source.toString(), Map.of(), "/dir/a.txt"));
		Result result = lib.downloadfile(url, back.toString(), Map.of(), "/dir/a.txt");
		assertEquals(201, result.getCode());
		// downloadfile writes the body into the local file and leaves the Result body null.
		assertNull(result.getBody());
		assertEquals("file bytes", Files.readString(back));
	}

	@Test
	public void ftpUploadThenDownloadBringsTheBytesBack() throws Exception {
		Path source = Files.writeString(Files.createTempFile("ftp", ".txt"), "ftp bytes");
		Path back = Files.createTempFile("back", ".txt");
		// Both FTP calls return 0 on success.
		assertEquals(0, lib.ftpupload(source.toString(), ftpUrl, "tester", "secret"));
		assertEquals(0, lib.ftpdownload(ftpUrl, back.toString(), "tester", "secret"));
		assertEquals("ftp bytes", Files.readString(back));
	}

	@Test
	public void failuresGiveNullOrACode() throws Exception {
		Path source = Files.writeString(Files.createTempFile("ftp", ".txt"), "x");
		// A missing local file or a refused HTTP connection gives null instead of a Result, while
		// a refused FTP login gives a nonzero code.
		assertNull(lib.uploadfile(url, "/no/such/file", Map.of(), "/x"));
		assertNull(lib.get("http://127.0.0.1:" + freePort() + "/", Map.of(), null));
		assertNotEquals(0, lib.ftpupload(source.toString(), ftpUrl, "tester", "wrong"));
	}
}
