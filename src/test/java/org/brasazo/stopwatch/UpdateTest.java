/*
 * Checks the update query Main makes on start against an UpdateServer on loopback, set up with a
 * given version code and name. startMain sets JVM-wide state (the proxy properties and the default
 * HTTPS socket factory), builds Main, waits until the server has answered exactly once, then lets
 * Main handle the reply. stopServer undoes that state after each test. Version 2 "2.0" must bring
 * up the download dialog and version 1 "1.0" none.
 */
package org.brasazo.stopwatch;

import static org.brasazo.stopwatch.MainTest.click;
import static org.brasazo.stopwatch.MainTest.dialog;
import static org.brasazo.stopwatch.MainTest.message;
import static org.brasazo.stopwatch.MainTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

/** The update check on start, over HTTPS to the stand-in update server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Saved before any test replaces it, so stopServer can restore the JVM-wide default for later
	 * tests.
	 */
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private UpdateServer server;

	private Main startMain(int versionCode, String versionName) throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reports.
		server = new UpdateServer(0, versionCode, versionName);
		System.setProperty("proxyHost", "127.0.0.1");
		System.setProperty("proxyPort", String.valueOf(server.getPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// At most 100 rounds of run(50), stopping as soon as the server counts an answer.
		for (int i = 0; i < 100 && server.answered.get() == 0; i++) {
			run(50);
		}
		// Exactly one: a second query on start fails here.
		assertEquals(1, server.answered.get());
		// The server counts an answer only after writing it, so Main may not yet have read the
		// reply or shown a dialog.
		run(300);
		return main;
	}

	@After
	public void stopServer() throws Exception {
		System.clearProperty("proxyHost");
		System.clearProperty("proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		server.stop();
	}

	@Test
	public void aNewerVersionIsOfferedAndOkOpensTheDownload() throws Exception {
		Main main = startMain(2, "2.0");
		// The name "2.0" in the message is the one the server gave.
		assertEquals("Stopwatch 2.0 is out. Download it now?", message());
		click(DialogInterface.BUTTON_POSITIVE);
		// The server returns only a code and a name, so this download address comes from the app
		// itself.
		assertEquals("https://www.stopwatch-maker.example/android/Stopwatch.apk",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void theSameVersionIsNotOffered() throws Exception {
		startMain(1, "1.0");
		// No dialog at all, not only no update message.
		assertNull(dialog());
	}
}
