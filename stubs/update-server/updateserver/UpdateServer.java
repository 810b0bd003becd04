/*
 * Stand-in for the app's update server, which can't be had here: a small hprose service over HTTPS
 * on loopback, built on hprose-java's own service classes, that answers getVersion(packageName)
 * with the versionCode and versionName given on its command line.
 *
 *   UpdateServer PORT VERSION_CODE VERSION_NAME
 *
 * The app keeps its own URL; the JVM's proxyHost/proxyPort properties send it to PORT, where the
 * server takes the proxy's CONNECT and tunnels it to its HTTPS port. Its certificate, for
 * *.stopwatch-maker.example, is made by keytool at start into a new key store; a client trusts it
 * through clientContext(), or with that key store as javax.net.ssl.trustStore.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import hprose.server.HproseService;
import hprose.server.ServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer extends HproseService {
	public static final String PASSWORD = "update-server";

	private final int versionCode;
	private final String versionName;
	public final File keyStoreFile;
	private final KeyStore keyStore;
	private final HttpsServer server;
	private final ServerSocket proxy;
	public final AtomicInteger answered = new AtomicInteger();

	public UpdateServer(int port, int versionCode, String versionName) throws Exception {
		this.versionCode = versionCode;
		this.versionName = versionName;
		add("getVersion", this);
		keyStoreFile = new File(Files.createTempDirectory("update-server").toFile(), "keys.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-alias", "update", "-validity", "2",
				"-dname", "CN=stopwatch-maker.example", "-ext", "SAN=dns:*.stopwatch-maker.example",
				"-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD)
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this::serve);
		server.start();
		proxy = new ServerSocket(port, 50, loopback);
		new Thread(this::accept).start();
	}

	public int getPort() {
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	/** A TLS context that trusts this server's certificate. */
	public SSLContext clientContext() throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context;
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

	private void accept() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				new Thread(() -> tunnel(client)).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Reads a proxy request, a CONNECT for whatever host, and joins it to the HTTPS port. */
	private void tunnel(Socket client) {
		try (Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c < 0) {
					return;
				}
				head.append((char) c);
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
					.getBytes(StandardCharsets.US_ASCII));
			Thread back = new Thread(() -> copy(target, client));
			back.start();
			copy(client, target);
			back.join();
		} catch (Exception e) {
			System.out.println("tunnel: " + e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	public static void main(String[] args) throws Exception {
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
		System.out.println("getVersion answers " + args[1] + " (" + args[2] + ") through the proxy port 127.0.0.1:"
				+ server.getPort() + "; trust store " + server.keyStoreFile + ", password " + PASSWORD);
	}
}
