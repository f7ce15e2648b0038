/*
 * Sends command strings to a server over a TLS socket and turns each reply into an object through
 * a ResponseHandler. An instance keeps one socket that is opened lazily: sendCommand calls send,
 * which connects through connect and createSSLSocket when no socket is connected, writes the
 * bytes, and then hands the socket's input stream to the handler. A failed write or a failed
 * stream lookup closes the socket and sets it to null, so the next call reconnects. The static
 * sendCommand instead works on a socket the caller supplies, never connects or closes it, and
 * reports the start, failure and completion of each transaction to StatisticsManager. All sockets
 * come from one SSLContext that the class shares and builds on first use.
 */
package com.obtaren.msms;

import com.obtaren.statistics.StatisticsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AServerClient {
	private String hostname = "testhost.example";
	private int port = 7778;
	/**
	 * Null until the first send connects, and set back to null by disconnect; access to it is not
	 * synchronized.
	 */
	private Socket socket = null;
	/**
	 * Shared by all instances; getSSLFactory creates it once under the class lock and only reads
	 * it after that.
	 */
	private static SSLContext sslContext = null;
	
	public AServerClient(String host, int port) {
		this.hostname = host;
		this.port = port;		
	}
	
	/**
	 * Close the current connection
	 */
	public void close() {
		disconnect();
	}
	
	/**
	 * Uses the caller's socket as is and neither connects nor closes it, even when the write
	 * fails, so the caller owns the socket's lifetime. The StatisticsManager transaction started
	 * here ends with failedNetworkTransaction on an I/O error, or with doneNetworkTransaction
	 * after the handler returns; getBytes uses the platform default charset.
	 */
	public static<T> T sendCommand(Socket socket, String strCommand, ResponseHandler<T> responseHandler, String forLog, String machineId) throws NetworkException {
		if (forLog != null) {
			Tracer.debug(AServerClient.class).add("send the command.").add(forLog).flush();
		}
		StatisticsManager.getInstance().startNetworkTransaction(Thread.currentThread().getId(), machineId);
		
		long t1 = System.currentTimeMillis();
		InputStream in = null;
		try {
			socket.getOutputStream().write(strCommand.getBytes());
		} catch (IOException e) {
			StatisticsManager.getInstance().failedNetworkTransaction(Thread.currentThread().getId());
			Tracer.error(AServerClient.class).add("Caught an exceptione during send.").add(e).flush();
			// An SSLException is rethrown with its own message and the flag set to true; any other
			// I/O error gets a generic message.
			if (e instanceof SSLException) {
				Throwable t = e.getCause();
				if (t != null) {
					Tracer.error(AServerClient.class).add("The embedded exception.").add(t.getMessage()).flush();
				}
				throw new NetworkException(e.getMessage(), true);
			}
			
			throw new NetworkException(String.format("Failed to send command."));
		}
		
		try {
			in = socket.getInputStream();
		} catch (IOException e) {
			StatisticsManager.getInstance().failedNetworkTransaction(Thread.currentThread().getId());
			Tracer.error(AServerClient.class).add("Caught an exceptione when getting input stream.").add(e).flush();
			throw new NetworkException(String.format("Failed to get input-stream."));
		}
	
		// The handler reads the reply straight from the socket stream, and the stream is left open
		// so the socket can be reused.
		T data = responseHandler.handleResponse(in);
		StatisticsManager.getInstance().doneNetworkTransaction(Thread.currentThread().getId());
		Tracer.debug(AServerClient.class)
			.add("AServer network stats + handle response.")
			.add("millis", System.currentTimeMillis() - t1).flush();
		
		return data;
	}
	
	/**
	 * Send a command to AServer and construct an object T as the response by
	 * using {@link com.obtaren.msms.ResponseHandler#handleResponse(java.io.InputStream)}.
	 * 
	 * @param strCommand the command xml
	 * @param responseHandler handler object to construct the response
	 * @return T object constructed from the content of the response
	 * @throws NetworkException if sending the command or reading the response fails
	 */
	public<T> T sendCommand(String strCommand, ResponseHandler<T> responseHandler) throws NetworkException {
		Tracer.debug(AServerClient.class).add("send the command.").add("cmd", strCommand).flush();
		long t1 = System.currentTimeMillis();
		// A false result means either that the connect failed or that a write failed with a
		// non-SSL error; in the second case the socket has already been closed.
		if (!send(strCommand)) {
			Tracer.error(AServerClient.class).add("Failed to send data.").flush();
			throw new NetworkException(String.format("Failed to send command."));
		}
		
		InputStream in = null;
		try {
			in = socket.getInputStream();
		} catch (IOException e) {
			Tracer.error(AServerClient.class).add("Caught an exceptione when getting input stream.").add(e).flush();
			// Dropping the socket makes the next call reconnect instead of reusing a broken
			// connection.
			disconnect();
			throw new NetworkException(String.format("Failed to get input-stream."));
		}
	
		// Unlike the static form, this path records no statistics.
		T data = responseHandler.handleResponse(in);
		Tracer.debug(AServerClient.class)
			.add("AServer network stats + handle response.")
			.add("millis", System.currentTimeMillis() - t1).flush();
		return data;
	}
	
	/**
	 * Closes the input stream, the output stream and the socket in turn, ignoring each failure so
	 * the later steps still run, and then clears the field; with no socket it does nothing.
	 */
	private void disconnect() {
		if (socket == null) {
			return;
		}
		
		try {
			socket.getInputStream().close();
		} catch (IOException e) {
		}
		
		try {
			socket.getOutputStream().close();
		} catch (IOException e) {
		}
		
		try {
			socket.close();
		} catch (IOException e) {
		}
		
		socket = null;
	}
	
	/**
	 * Returns null rather than throwing when the SSL context can't be built or the connection
	 * fails; the error is only traced.
	 */
	public static Socket createSSLSocket(String hostname, int port) {
		Socket socket = null;
		SocketFactory socketFactory = getSSLFactory();
		if (socketFactory == null) {
			return null;
		}
		
		try {
			socket = socketFactory.createSocket(hostname, port);
		} catch (Exception e) {
			Tracer.error(AServerClient.class).add("Caught an exception during connect.").add(e).flush();
		}
		return socket;
	}
	
	private boolean connect() {
		Tracer.debug(AServerClient.class).add("Connect was called.").flush();
		// Any previous socket is closed first, so a reconnect never leaves the old one open.
		disconnect();
		socket = createSSLSocket(hostname, port);
		return (socket != null);
	}

	private static TrustManager[] getTrustAll() {
		return new TrustManager[] {new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}

		}};
	}
	
	/**
	 * make sure that ssl context was set up / initialized.
	 * 	
	 * @return the SSL socket factory, or null if the context could not be initialized
	 */
	private static SSLSocketFactory getSSLFactory() {
		// The unlocked check skips the lock once the context exists, and the second check inside
		// the lock stops two threads from both building one. The context is assigned only after
		// init succeeds, so after a failure the field stays null and the next call tries again.
		if (sslContext == null) {
			synchronized(AServerClient.class) {
				if (sslContext == null) {
					try {
						SSLContext tmp = SSLContext.getInstance("TLS");
						tmp.init(null, getTrustAll(), new SecureRandom());
						sslContext = tmp;
					} catch (Exception e) {
						Tracer.error(AServerClient.class).add("Failed to init ssl.").add(e).flush();
						return null;
					}
				}
			}
		}
		
		return sslContext.getSocketFactory();
	}
	
	
	/**
	 * Socket.isConnected stays true once a connection has been made, even if the peer has since
	 * closed it, so a broken link is found only when a write fails.
	 */
	private boolean isConnected() {
		return (socket != null && socket.isConnected());
	}
	
	private boolean send(String data) throws NetworkException {
		boolean isConnectAttemptMade = false;
		if (!isConnectAttemptMade) {
			// Connects only when there is no connected socket, and returns false without writing
			// if that connect fails.
			if (!isConnected()) {
				isConnectAttemptMade = true;
				if (!connect()) {
					return false;
				}
			}
			
			try {
				socket.getOutputStream().write(data.getBytes());
			} catch (IOException e) {
				Tracer.error(AServerClient.class).add("Caught an exceptione during send.").add(e).flush();
				disconnect();
				// SSL errors are thrown to the caller, while other I/O errors only yield false; in
				// both cases the socket is already closed.
				if (e instanceof SSLException) {
					throw new NetworkException(e.getMessage(), true);
				}
				return false;
			}
		}
		
		return true;
	}
}
