package com.evermind.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Stand-in for the SSL server socket plug-in interface of Oracle's OC4J, which is not served
 * by any registry: only the one method that CHISSLSocketFactory implements.
 */
public interface SSLServerSocketFactory {
	ServerSocket createServerSocket(int port, int backlog, InetAddress ip, Properties properties, Properties secrets, byte[] keyfile) throws IOException;
}
