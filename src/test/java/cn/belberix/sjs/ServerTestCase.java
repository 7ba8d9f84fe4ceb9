/*
 * Runs a local HttpServer for each test on the port named in the app's notice_url. It answers each
 * path from the served map and logs every answered request URI. The waitFor and settleAfter
 * helpers poll those results while idling the main looper, so work the app posts from its
 * background threads gets to run.
 */
package cn.belberix.sjs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The update and notice server, on the port that res/values/strings.xml names. */
public abstract class ServerTestCase {
	/**
	 * Keyed by path alone, so "/notice?deviceid=device7" is answered from "/notice".
	 */
	protected final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Holds the full URI, query included. Entries are added after the exchange closes, so the size
	 * counts answered requests.
	 */
	protected final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Taking the port from notice_url lets the app's own URLs reach this server unchanged.
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.notice_url)).getPort();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// A length of -1 sends no body for an empty string, whereas 0 would switch the
				// response to chunked encoding.
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
			requests.add(exchange.getRequestURI().toString());
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 frees the port at once for the next test's server.
		server.stop(0);
	}

	protected void serve(String path, String body) {
		served.put(path, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 tries at 50 ms each come to the ten seconds. Idling between tries runs whatever the
		// app has posted.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the server has answered that many requests, then gives their readers time to act. */
	protected void settleAfter(int requestCount) throws InterruptedException {
		waitFor(() -> requests.size() >= requestCount);
		// The 300 ms gives the thread that read the reply time to parse it and post its result
		// before the final idle.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
