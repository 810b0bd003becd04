/*
 * Stand-in for the app's update server, which can't be had here: a small hprose service over HTTP
 * on a loopback port, built on hprose-java's own service classes, that answers
 * getVersion(packageName) with the versionCode and versionName given on its command line.
 *
 *   UpdateServer PORT VERSION_CODE VERSION_NAME
 *
 * The app keeps its own URL; the JVM's proxyHost/proxyPort properties send it here.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hprose.server.HproseService;
import hprose.server.ServiceContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateServer extends HproseService {
	private final int versionCode;
	private final String versionName;
	private final HttpServer server;
	public final AtomicInteger answered = new AtomicInteger();

	public UpdateServer(int port, int versionCode, String versionName) throws IOException {
		this.versionCode = versionCode;
		this.versionName = versionName;
		add("getVersion", this);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public HashMap<String, Object> getVersion(String packageName) {
		System.out.println("getVersion(" + packageName + ")");
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("versionCode", versionCode);
		info.put("versionName", versionName);
		return info;
	}

	private void serve(HttpExchange exchange) throws IOException {
		ByteBuffer result;
		try {
			result = handle(ByteBuffer.wrap(exchange.getRequestBody().readAllBytes()),
					new ServiceContext(this) {}).toFuture().get();
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] reply = new byte[result.remaining()];
		result.get(reply);
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(reply);
		}
		answered.incrementAndGet();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
		System.out.println("getVersion answers " + args[1] + " (" + args[2] + ") on 127.0.0.1:" + server.getPort());
	}
}
