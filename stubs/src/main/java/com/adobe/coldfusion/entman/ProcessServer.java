/*
 * Stand-in for the launcher's process manager (the maker's other program): only the port check that SslUtils
 * calls, done for real by binding the port.
 */
package com.adobe.coldfusion.entman;

import java.io.IOException;
import java.net.ServerSocket;

public class ProcessServer {

	/** True when a server socket can listen on the port now. */
	public static boolean isPortAvailable(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
