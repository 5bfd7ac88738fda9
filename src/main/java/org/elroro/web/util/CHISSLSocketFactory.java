/*
 * Builds an SSL server socket from a keystore held in memory, through the server's SSL server
 * socket factory interface. createServerSocket reads its settings from properties with defaults,
 * registers an optional security provider by class name, loads the keystore bytes with the
 * password, and puts the resulting key managers into an SSLContext whose factory opens the socket.
 * Each checked security exception is printed and rethrown as an IOException, so callers handle one
 * failure type.
 */
package org.elroro.web.util;

import com.evermind.ssl.SSLServerSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class CHISSLSocketFactory implements SSLServerSocketFactory {
	static String additionalcipher = "SSL_DH_anon_WITH_RC4_128_MD5";

	public ServerSocket createServerSocket(int port, int backlog, InetAddress ip, Properties properties, Properties secrets, byte[] keyfile) throws IOException {
		System.out.println("CHISSLSocketFactory.createServerSocket() : start");
		// Both required inputs are checked before any provider or context work, so a missing
		// keystore or password fails before anything is registered.
		if (keyfile == null)
			throw new IOException("No keystore specified");
		if (properties == null)
			properties = new Properties();
		// Defaults apply when a key is absent: algorithm SunX509, keystore type PKCS12, protocol
		// TLS; needs-client-auth and provider have no default and stay null.
		String algorithm = getVar("algorithm", "SunX509", properties);
		String clientAuth = getVar("needs-client-auth", null, properties);
		String keyStoreType = getVar("keyStore.type", "PKCS12", properties);
		// The password is read directly rather than through getVar, so its value is never printed;
		// a null value is rejected below.
		String password = properties.getProperty("keyStore.password");
		String protocol = getVar("protocol", "TLS", properties);
		String provider = getVar("provider", null, properties);
		if (password == null)
			throw new IOException("keyStore.password not set");
		// The provider is registered before the getInstance calls below so that algorithms it
		// supplies can be found by name.
		addProvider(provider);
		try {
			SSLContext sslcontext = SSLContext.getInstance(protocol);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
			KeyStore keystore = KeyStore.getInstance(keyStoreType);
			char[] passphrase = password.toCharArray();
			// One passphrase unlocks both the keystore and its private keys, so a key stored under
			// a different password makes kmf.init throw UnrecoverableKeyException.
			keystore.load(new ByteArrayInputStream(keyfile), passphrase);
			kmf.init(keystore, passphrase);
			// Passing null for the trust managers and the random source makes the context use its
			// defaults.
			sslcontext.init(kmf.getKeyManagers(), null, null);
			javax.net.ssl.SSLServerSocketFactory sslf = sslcontext.getServerSocketFactory();
			SSLServerSocket ss = (SSLServerSocket) sslf.createServerSocket(port, backlog, ip);
			// Only the string true, in any case, turns on required client certificates; a missing
			// property leaves them off.
			if ("true".equalsIgnoreCase(clientAuth))
				ss.setNeedClientAuth(true);
			ss.setEnableSessionCreation(true);
			//append an additional cipher suite to the enabled ones
			String[] ciphers = ss.getEnabledCipherSuites();
			String[] newciphers = new String[ciphers.length+1];
			for(int x=0;x<ciphers.length;x++) {
				newciphers[x]=ciphers[x];
			}
			newciphers[newciphers.length-1]=additionalcipher;
			ss.setEnabledCipherSuites(newciphers);
			System.out.println("CHISSLSocketFactory.createServerSocket() : done");
			return ss;
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			throw new IOException("No such algorithm: " + nsae.getMessage());
		} catch (KeyStoreException kse) {
			kse.printStackTrace();
			throw new IOException("Key-store error: " + kse.getMessage());
		} catch (CertificateException ce) {
			ce.printStackTrace();
			throw new IOException("Certificate error: " + ce.getMessage());
		} catch (UnrecoverableKeyException uke) {
			uke.printStackTrace();
			throw new IOException("Unrecoverable key error: " + uke.getMessage());
		} catch (KeyManagementException kme) {
			kme.printStackTrace();
			throw new IOException("Key management error: " + kme.getMessage());
		}
	}

	private String getVar(String key, String _default, Properties properties) {
		// A null default selects the one-argument getProperty, so a missing key returns null
		// instead of a fallback value.
		String value = _default == null ? properties.getProperty(key) : properties.getProperty(key, _default);
		System.out.println("CHISSLSocketFactory.createServerSocket() : variable [" + key + "] value [" + value + "]");
		return value;
	}

	private void addProvider(String key) throws IOException {
		System.out.println("CHISSLSocketFactory.addProvider() : start");
		System.out.println("CHISSLSocketFactory.addProvider() : key [" + key + "]");
		// A null key means no provider was configured, and the method returns without registering
		// one; the finally block still prints done.
		try {
			if (key == null)
				return;
			//check if provider is already loaded
			if (Security.getProvider(key) == null)
				//otherwise create the instance and add it
				Security.addProvider((Provider) Class.forName(key).newInstance());
		} catch (InstantiationException ie) {
			// Each reflection failure becomes an IOException that names the class, so that it fits
			// the throws clause of createServerSocket.
			throw new IOException("Unable to instantiate provider " + key);
		} catch (IllegalAccessException iae) {
			throw new IOException("Unable to instantiate provider " + key + " (IllegalAccessException)");
		} catch (ClassNotFoundException cnfe) {
			throw new IOException("Provider " + key + " not found");
		} catch (ClassCastException cce) {
			throw new IOException("Class " + key + " is not an instance of java.security.Provider");
		} finally {
			System.out.println("CHISSLSocketFactory.addProvider() : done");
		}
	}
}
