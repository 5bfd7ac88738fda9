/*
 * Starts a TLS server socket from CHISSLSocketFactory on a PKCS12 keystore made by the JDK's
 * keytool, and exchanges one line with a client that trusts that same keystore. It also checks the
 * errors for a missing keystore, a missing password and a wrong password.
 */
package org.elroro.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CHISSLSocketFactory serves TLS from a PKCS12 keystore made with keytool. */
public class CHISSLSocketFactoryTest {
	/**
	 * Each test gets a fresh folder, removed after it, so the keystores don't outlive the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs keytool from the running JDK to make a self-signed RSA key for CN=localhost, with
	 * password "secret", valid for 2 days. Exit code 0 shows the file was made.
	 */
	private File keystore() throws Exception {
		File ks = new File(tmp.getRoot(), "server.p12");
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
				"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		return ks;
	}

	@Test
	public void tlsClientConnectsAndExchangesALine() throws Exception {
		File ks = keystore();
		Properties props = new Properties();
		props.setProperty("keyStore.password", "secret");
		// Port 0 picks a free port, backlog 5, on the loopback address. The password comes from
		// the keyStore.password property and the keystore is passed as bytes.
		final ServerSocket server = new CHISSLSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress(), props, null,
				Files.readAllBytes(ks.toPath()));
		// Accepts one connection, reads one line and answers "echo " plus that line; println on an
		// auto-flush writer sends it at once.
		Thread echo = new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					out.println("echo " + line);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		echo.start();

		// The certificate is self-signed, so the client trusts it by loading the same keystore as
		// its trust store.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			trust.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		try (SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			PrintWriter out = new PrintWriter(client.getOutputStream(), true);
			out.println("hello");
			assertEquals("echo hello", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
		}
		// The five-second bound keeps a stuck echo thread from hanging the build.
		echo.join(5000);
		server.close();
	}

	@Test
	public void missingKeystoreOrPassword() throws Exception {
		CHISSLSocketFactory factory = new CHISSLSocketFactory();
		try {
			// No keyfile gives "No keystore specified". With bytes but null properties the
			// password check fails next. A wrong password must throw, but its message is not
			// checked.
			factory.createServerSocket(0, 5, null, new Properties(), null, null);
			fail();
		} catch (IOException expected) {
			assertEquals("No keystore specified", expected.getMessage());
		}
		try {
			factory.createServerSocket(0, 5, null, null, null, new byte[] {1});
			fail();
		} catch (IOException expected) {
			assertEquals("keyStore.password not set", expected.getMessage());
		}
		Properties wrong = new Properties();
		wrong.setProperty("keyStore.password", "wrong");
		try {
			factory.createServerSocket(0, 5, null, wrong, null, Files.readAllBytes(keystore().toPath()));
			fail();
		} catch (IOException expected) {
		}
	}
}
