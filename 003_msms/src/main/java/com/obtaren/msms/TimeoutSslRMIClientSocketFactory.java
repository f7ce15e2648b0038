/*
 * Creates TLS client sockets for RMI calls. A plain socket is connected first under the connect
 * timeout. It is then wrapped in a TLS socket from the default SSL socket factory, and the read
 * timeout is set on both. Equality rests on the two timeouts.
 */
package com.obtaren.msms;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * RMI client socket factory over TLS whose sockets connect within a timeout and time out on reads.
 */
public class TimeoutSslRMIClientSocketFactory extends SslRMIClientSocketFactory {
	private static final long serialVersionUID = 1L;

	private final int soTimeout;
	private final int connectTimeout;

	public TimeoutSslRMIClientSocketFactory(int soTimeout, int connectTimeout) {
		this.soTimeout = soTimeout;
		this.connectTimeout = connectTimeout;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		Socket plain = new Socket();
		try {
			// Connecting the plain socket before wrapping it is what lets the connect timeout
			// apply; a timeout of zero waits without limit.
			plain.connect(new InetSocketAddress(host, port), connectTimeout);
			plain.setSoTimeout(soTimeout);
			// With autoClose true, closing the TLS socket also closes the plain one.
			SSLSocket socket = (SSLSocket) factory.createSocket(plain, host, port, true);
			socket.setSoTimeout(soTimeout);
			return socket;
		} catch (IOException e) {
			// A failed connect or wrap closes the plain socket before rethrowing, so no descriptor
			// stays open.
			plain.close();
			throw e;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Two factories are equal when both their timeouts match.
		return obj instanceof TimeoutSslRMIClientSocketFactory && ((TimeoutSslRMIClientSocketFactory) obj).soTimeout == soTimeout
				&& ((TimeoutSslRMIClientSocketFactory) obj).connectTimeout == connectTimeout;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + soTimeout * 17 + connectTimeout;
	}
}
