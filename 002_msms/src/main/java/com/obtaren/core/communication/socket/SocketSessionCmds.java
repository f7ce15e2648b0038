/*
 * Each instance owns at most one TLS socket to one host and port, opened lazily by connect and
 * reused for every command until a failure or close drops it. runAdminCommand, close and
 * getPeerCertificates are synchronized on the instance, so one command runs at a time and a close
 * waits for a running command. Every instance is also kept in a weak static set, so
 * resetSSLContext can drop all connections. Each reply passes through CountingResponseHandler,
 * whose byte count tells an empty reply, which is retried, from an unreadable one, which is not.
 */
package com.obtaren.core.communication.socket;

import com.obtaren.core.MsmsException;
import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.msms.AServerClient;
import com.obtaren.msms.CommandXMLFormmater;
import com.obtaren.msms.NetworkException;
import com.obtaren.msms.ResponseHandler;
import com.obtaren.msms.Tracer;
import com.obtaren.msms.common.SAXDoneProcessingException;
import com.obtaren.msms.common.compression.CompressedSAXReader;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;


import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.input.SAXHandler;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A TLS session to one storage system. Commands are written as CommandXMLFormmater formats them,
 * one after the other on the same connection; the login data (user, password) go with each
 * command as options and "compress=yes" asks the system to send the return element compressed.
 * A reply is read by the given handler, or into a JDOM document when there is none. A command
 * that fails on the network, or gets no reply at all (a connection the system closed), is sent
 * once more over a new connection before the failure is reported as an
 * UnrecoverableNetworkProblemException.
 * <p>
 * Connections trust the certificates the server's certificate policy trusts (the default SSL
 * context, which SSLCertificatesManager installs). A system whose certificate is refused is not
 * asked again: the UnrecoverableNetworkProblemException has the refusal in its causes, and
 * getRefusedCertificates tells the certificates the system showed.
 */
public class SocketSessionCmds {

	private static final Logger log = Logger.getLogger(SocketSessionCmds.class);

	/**
	 * Option names written into each command's option string, as in "user=u1 compress=yes".
	 */
	public static final String USER_OPTION = "user";
	public static final String PASSWORD_OPTION = "password";
	public static final String COMPRESS_OPTION = "compress";

	/** Read timeout of a command that gives none. */
	private static final int DEFAULT_READ_TIMEOUT_MILLIS = 120000;

	/**
	 * Weak keys let sessions that are no longer referenced drop out without an explicit removal.
	 * Every access holds the set's lock because WeakHashMap is not thread-safe.
	 */
	private static final Set<SocketSessionCmds> sessions = Collections.newSetFromMap(new WeakHashMap<SocketSessionCmds, Boolean>());

	/** Counts the calls of resetSSLContext (made when the trusted certificates change). */
	private static int sslContextResets = 0;

	private final String host;
	private final int port;
	private final String sessionName;
	private final IUserCredentialsProvider credentials;
	private Socket socket = null;
	/**
	 * Incremented once per runAdminCommand call, so a retry resends the same XML with the same id.
	 */
	private int commandId = 0;
	/**
	 * Volatile because getRefusedCertificates reads it without the instance lock.
	 */
	private volatile Certificate[] refusedCertificates = null;

	public SocketSessionCmds(String host, int port, String sessionName, IUserCredentialsProvider credentials) {
		this.host = host;
		this.port = port;
		this.sessionName = sessionName;
		this.credentials = credentials;
		// Registered for resetSSLContext. There is no removal; the weak set forgets the session
		// once nothing else references it.
		synchronized (sessions) {
			sessions.add(this);
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return credentials.getUsername();
	}

	/**
	 * Closes the connections of all sessions, so each connects again with the current SSL
	 * settings on its next command; a certificate refused before may be trusted now.
	 */
	public static void resetSSLContext() {
		// The counter shares the class lock with the static synchronized getSSLContextResets.
		synchronized (SocketSessionCmds.class) {
			sslContextResets++;
		}
		SocketSessionCmds[] all;
		synchronized (sessions) {
			// Copied under the set's lock and closed outside it, so the set is not held while a
			// close waits for a session busy with a command.
			all = sessions.toArray(new SocketSessionCmds[0]);
		}
		for (SocketSessionCmds session : all) {
			session.close();
		}
	}

	public static synchronized int getSSLContextResets() {
		return sslContextResets;
	}

	/**
	 * The certificates the system showed when the server's certificate policy last refused them;
	 * null after a connection that was not refused.
	 */
	public Certificate[] getRefusedCertificates() {
		return refusedCertificates;
	}

	/**
	 * The certificates the system showed on the current connection, or null when not connected.
	 */
	public synchronized Certificate[] getPeerCertificates() {
		// This also covers a null socket, meaning no open connection.
		if (!(socket instanceof SSLSocket)) {
			return null;
		}
		try {
			return ((SSLSocket) socket).getSession().getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			// An unverified peer is reported as null, the same as no connection.
			return null;
		}
	}

	/**
	 * Clearing the field makes the next connect open a new socket; with no connection this does
	 * nothing.
	 */
	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
			socket = null;
		}
	}

	/**
	 * Runs a command with the session's login data. A failure is thrown as the MsmsException of the
	 * network problem.
	 */
	public Object runAdminCommandH(String command, boolean isCompress, ResponseHandler<ResponseErrors> handler) {
		try {
			// Uses the session's own login data with the password, no remote target and the
			// default timeout.
			return runAdminCommand(command, true, null, null, false, null, isCompress, handler, 0);
		} catch (UnrecoverableNetworkProblemException e) {
			// Unwraps to the MsmsException, which must be unchecked because this method declares
			// no exception.
			throw e.getMsmsException();
		}
	}

	/**
	 * Runs a command given as "name key=value ..." and returns what the handler made of the reply
	 * (a ResponseErrors), or the reply as a JDOM Document when the handler is null; null when the
	 * reply could not be read. An empty userName uses the session's login data; the password is
	 * sent only with runWithPassword. A remote target makes the system pass the command on.
	 * commandTimeout is in seconds (0 for the default). isForTop is accepted for the callers; the
	 * command goes to the system's administrator either way.
	 */
	public synchronized Object runAdminCommand(String command, boolean runWithPassword, String userName, String userPassword,
			boolean isForTop, String remoteTarget, boolean isCompress, ResponseHandler<ResponseErrors> handler,
			int commandTimeout) throws UnrecoverableNetworkProblemException {
		String user = userName;
		String password = userPassword;
		// A null or empty user takes both user and password from the credentials; a given user
		// keeps the given password, which may be null.
		if (user == null || user.isEmpty()) {
			user = credentials.getUsername();
			password = credentials.getPassword();
		}
		// Splits at the first space, so "conf_get path=a.b" gives name "conf_get" and args
		// "path=a.b"; a command without a space has null args.
		String name = command.trim();
		String args = null;
		int i = name.indexOf(' ');
		if (i > 0) {
			args = name.substring(i + 1).trim();
			name = name.substring(0, i);
		}
		StringBuilder options = new StringBuilder();
		// The user option is always written, empty when no user is known.
		options.append(USER_OPTION).append('=').append(user == null ? "" : user);
		// The password is left out when it was not asked for or is null.
		if (runWithPassword && password != null) {
			options.append(' ').append(PASSWORD_OPTION).append('=').append(password);
		}
		if (isCompress) {
			options.append(' ').append(COMPRESS_OPTION).append("=yes");
		}
		String xml = CommandXMLFormmater.formatCommand(++commandId, name, args, options.toString(), remoteTarget);
		// Converts seconds to milliseconds, so 30 gives 30000, while 0 or a negative value gives
		// the default of 120000.
		int timeout = (commandTimeout > 0) ? commandTimeout * 1000 : DEFAULT_READ_TIMEOUT_MILLIS;

		// The counting wrapper is made once and reused for both attempts; it resets its count at
		// each reply.
		CountingResponseHandler replyHandler = new CountingResponseHandler((handler != null) ? handler : new DocumentResponseHandler(isCompress));
		String reason = "Failed to connect";
		// At most two attempts. The first may reuse a connection left from an earlier command; the
		// second gets a new one because every failure path closes the socket.
		for (int attempt = 0; attempt < 2; attempt++) {
			Socket s;
			try {
				s = connect(timeout);
			} catch (SSLException e) {
				// A refused certificate ends the command at once, without the second attempt, and
				// the SSLException becomes the cause.
				throw new UnrecoverableNetworkProblemException(new MsmsException("Failed to run |" + name + "| on " + host + ":" + port
						+ ": " + e.getMessage(), "CONNECTION_ERROR", e));
			}
			// connect has already logged the failure. No further attempt is made, and the last
			// reason ("Failed to connect" on a first attempt) is thrown.
			if (s == null) {
				break;
			}
			try {
				Object result = AServerClient.sendCommand(s, xml, replyHandler, name, sessionName);
				// A null or PARSE_ERROR result means the reply was not read through. Any other
				// value, including COMMAND_FAILED, is a finished reply.
				if (result != null && result != ResponseErrors.PARSE_ERROR) {
					return result;
				}
				// the stream is in an unknown state; the next command connects again
				close();
				// Bytes arrived, so the system did answer; the unreadable result (null or
				// PARSE_ERROR) goes back to the caller instead of the command being resent.
				if (replyHandler.bytesRead > 0) {
					return result;
				}
				// nothing came back: the connection was gone (e.g. closed by the system)
				reason = "No reply";
			} catch (NetworkException e) {
				// The message of the NetworkException becomes the reason reported if the second
				// attempt fails too.
				reason = e.getMessage();
				close();
			}
			// Logged for each failed attempt, before the retry or the final exception.
			log.warn("command |" + name + "| to " + host + ":" + port + " failed - " + reason);
		}
		// Reached after two failed attempts or a failed connect. It has no cause, only the last
		// reason in its message.
		throw new UnrecoverableNetworkProblemException(new MsmsException("Failed to run |" + name + "| on " + host + ":" + port + ": "
				+ reason, "CONNECTION_ERROR"));
	}

	/**
	 * @throws SSLException when the system's certificate was refused
	 */
	private Socket connect(int timeout) throws SSLException {
		// A live socket is reused; only a missing or closed one is opened again.
		if (socket == null || socket.isClosed()) {
			try {
				// The default context decides which certificates are trusted.
				// SSLContext.getDefault may throw NoSuchAlgorithmException, which is caught as a
				// GeneralSecurityException.
				socket = SSLContext.getDefault().getSocketFactory().createSocket(host, port);
				socket.setSoTimeout(timeout);
				((SSLSocket) socket).startHandshake();
				// A successful handshake clears any earlier refusal.
				refusedCertificates = null;
			} catch (IOException | GeneralSecurityException e) {
				close();
				// Only an SSLException caused by a CertificateException counts as a refusal: the
				// certificates are fetched over a second connection and the exception is rethrown.
				// Any other failure is logged and gives null.
				if (e instanceof SSLException && e.getCause() instanceof CertificateException) {
					refusedCertificates = peekCertificates(timeout);
					throw (SSLException) e;
				}
				Tracer.error(SocketSessionCmds.class).add("Failed to connect.").add("host", host).add("port", port).add(e).flush();
				return null;
			}
		}
		try {
			// Applies this command's timeout to a reused socket as well, since the socket
			// otherwise keeps the timeout of the command that opened it.
			socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			close();
			return null;
		}
		return socket;
	}

	/**
	 * Reads the certificates the system shows, trusting any of them; null when it shows none.
	 */
	private Certificate[] peekCertificates(int timeout) {
		// A separate socket from AServerClient, which the finally block closes whatever happens.
		Socket peek = AServerClient.createSSLSocket(host, port);
		if (peek == null) {
			return null;
		}
		try {
			peek.setSoTimeout(timeout);
			// Any IOException, including SSLPeerUnverifiedException, gives null.
			return ((SSLSocket) peek).getSession().getPeerCertificates();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				peek.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	/**
	 * Counts the bytes of the reply its handler reads.
	 */
	static class CountingResponseHandler implements ResponseHandler<Object> {
		private final ResponseHandler<?> handler;
		/**
		 * Package-visible so runAdminCommand can read it after the call; it is reset at each
		 * handleResponse so every reply is counted on its own.
		 */
		long bytesRead = 0;

		CountingResponseHandler(ResponseHandler<?> handler) {
			this.handler = handler;
		}

		public Object handleResponse(InputStream in) {
			bytesRead = 0;
			// Only the two read methods count, and a read returning -1 or 0 adds nothing; for
			// example, reads of 512 and 100 bytes leave bytesRead at 612.
			return handler.handleResponse(new FilterInputStream(in) {
				@Override
				public int read() throws IOException {
					int b = super.read();
					if (b >= 0) {
						bytesRead++;
					}
					return b;
				}

				@Override
				public int read(byte[] buf, int off, int len) throws IOException {
					int n = super.read(buf, off, len);
					if (n > 0) {
						bytesRead += n;
					}
					return n;
				}
			});
		}
	}

	/**
	 * Reads one reply into a JDOM document, stopping when its outermost element closes so the
	 * connection stays usable. Returns null when the reply cannot be read.
	 */
	static class DocumentResponseHandler implements ResponseHandler<Document> {
		private final boolean isCompress;

		DocumentResponseHandler(boolean isCompress) {
			this.isCompress = isCompress;
		}

		public Document handleResponse(InputStream in) {
			final SAXHandler jdomHandler = new SAXHandler();
			// The no-op close keeps the socket's stream open if the parser closes its input at the
			// end.
			Reader reader = new FilterReader(new InputStreamReader(in, StandardCharsets.UTF_8)) {
				@Override
				public void close() {
					// the session's stream stays open
				}
			};
			if (isCompress) {
				// Compressed replies are read through CompressedSAXReader on top of the UTF-8
				// reader.
				reader = new CompressedSAXReader(reader);
			}
			try {
				XMLReader xmlReader = XMLReaderFactory.createXMLReader();
				// Counts open elements so parsing stops when the outermost one closes, instead of
				// reading on into the next reply or waiting for data that will not come.
				XMLFilterImpl stopAtEnd = new XMLFilterImpl(xmlReader) {
					private int depth = 0;

					@Override
					public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
						depth++;
						super.startElement(uri, localName, qName, atts);
					}

					@Override
					public void endElement(String uri, String localName, String qName) throws SAXException {
						super.endElement(uri, localName, qName);
						if (--depth == 0) {
							// endDocument is passed on first so the JDOM handler completes its
							// document before the stop exception unwinds the parser.
							super.endDocument();
							throw new SAXDoneProcessingException();
						}
					}
				};
				stopAtEnd.setContentHandler(jdomHandler);
				stopAtEnd.parse(new InputSource(reader));
			} catch (SAXDoneProcessingException e) {
				// This is the only path that returns a document; a reply whose stream ends before
				// its root closes gives null.
				return jdomHandler.getDocument();
			} catch (Exception e) {
				// Any other failure, including an XMLReader that cannot be created, is logged and
				// gives null.
				Tracer.error(SocketSessionCmds.class).add("Failed to read the reply.").add(e).flush();
			}
			return null;
		}
	}
}
