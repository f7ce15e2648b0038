/*
 * Forwards the calls of four local interfaces to objects looked up in a remote RMI registry, so
 * callers see one object whose connection can drop and come back. Each forwarding method gets its
 * stub through an accessor (manager(), admin(), comp(), debug()) that may first try a throttled
 * reconnect. It then sends the stored userAuthData and turns failures into the proxy's exceptions
 * through busy(), unavailable() or lost(); the last two also switch to the disconnected stubs.
 * connect() and setDisconnected() swap the connection fields as a group under connectionLock,
 * while calling threads and the keep-alive thread read them without that lock.
 */
package com.obtaren.msms;

import com.obtaren.babysitter.IBabysitterKeepAlive;
import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.changes.SystemsChanges;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.MachineCommunicationInfo;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ExportedConsolidatedObjectsResult;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchAttributes;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.msms.interfaces.ICompatibilityAuth;
import com.obtaren.msms.interfaces.IMsmsAdministrationAuth;
import com.obtaren.msms.interfaces.IMsmsDebugAuth;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.ISystemsMonitoringNotificationListener;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.license.LicensingData;
import com.obtaren.msms.persistency.FileDataChunk;
import com.obtaren.msms.persistency.MinimalRecommendedThreshold;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.operationsManager.operations.McOperation;
import com.obtaren.smtp.SMTPConfiguration;
import com.obtaren.ssl.CertificateHolder;
import com.obtaren.ssl.MsmsCertificateAlias;
import com.obtaren.ssl.SSLCertificatesManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * The client side of a remote server: looks up the objects the server binds in its RMI registry
 * (MsmsAdministration, SystemsManagement, CompatibilityAuth, MSMSKeepAlive, MSMS_DEBUG) and
 * passes the user's credentials with every call that needs them. The address is "host" or
 * "host:port" (the registry port; rmi_registry_port, 1199, when none is given).
 * <p>
 * While the server cannot be reached, a DisconnectedMishmash answers in its place, so every call
 * fails with RemoteServerUnavailableException (RemoteException where the interface declares only
 * that); a busy server (request limit reached) gives RemoteServerBusyException. A keep-alive
 * thread (of the given priority) checks the server every proxy_keep_alive_interval ms and
 * reconnects when it is back; a call made while disconnected also tries to reconnect, at most
 * once every proxy_reconnect_interval ms.
 * <p>
 * With recording on, the calls of ISystemsManagement are written to the records file of
 * MishmashCallsRecorder, which can replay them.
 */
public class MsmsProxy implements IResilientSystemsManagement, IMsmsAdministration, ICompatibility, IMsmsDebug {

	private static final Logger log = Logger.getLogger(MsmsProxy.class);

	/** Value in a changesGet reply telling whether the asked change index was outdated. */
	public static final String INDEX_OUTDATED = "index_outdated";

	/**
	 * Registry name that connect() looks up for the object it pings, both to confirm a connection
	 * and, from the keep-alive thread, to detect that the server is gone.
	 */
	static final String KEEP_ALIVE_RMI_NAME = "MSMSKeepAlive";

	/**
	 * Message of the RemoteException that debug() throws when no debug stub is held.
	 */
	private static final String REMOTE_SERVER_IS_NOT_AVAILABLE = "Remote server is not available.";

	/**
	 * One instance is shared by every proxy. manager, admin and comp fall back to it rather than
	 * to null, so forwarding methods never dereference a null stub.
	 */
	private static final DisconnectedMishmash DISCONNECTED = new DisconnectedMishmash();

	/**
	 * Guards connect(), setDisconnected() and the address change in moveToServerMode. When a lock
	 * is passed to the constructor it may be shared with other objects, and their connects then
	 * run one after another.
	 */
	private final Object connectionLock;
	/**
	 * host and port are written only by setAddress, which runs in the constructor or under
	 * connectionLock in moveToServerMode. getAddress reads them without the lock for logs,
	 * exception text and address comparison.
	 */
	private String host;
	private int port;
	/**
	 * changeUserCredentials replaces the whole object rather than mutating it, so a call that has
	 * read the field sends one consistent user and password. The access code and the monitored
	 * machines, however, are changed on the object in place.
	 */
	private volatile IUserAuthData userAuthData;

	/**
	 * Only connect() sets these to looked-up stubs, and only setDisconnected() puts them back to
	 * DISCONNECTED. They are volatile so calling threads see the swap without taking
	 * connectionLock.
	 */
	private volatile ISystemsManagementAuth manager = DISCONNECTED;
	private volatile IMsmsAdministrationAuth admin = DISCONNECTED;
	private volatile ICompatibilityAuth comp = DISCONNECTED;
	/**
	 * Unlike the three fields above, this falls back to null. debug() turns that null into a
	 * RemoteException.
	 */
	private volatile IMsmsDebugAuth debug = null;
	/**
	 * Non-null only while connected. The keep-alive loop pings it, and getServerCertificate reads
	 * the certificates of its endpoint.
	 */
	private volatile IBabysitterKeepAlive keepAlive = null;

	/**
	 * Becomes true only through a successful connect() and false only in setDisconnected().
	 * Methods read it without a lock, so its value can change right after being read.
	 */
	private volatile boolean online = false;
	/**
	 * stopMonitorAndClear sets this once and nothing clears it. After that, connect() returns
	 * false at once and the keep-alive loop stops at its next check.
	 */
	private volatile boolean closed = false;
	/**
	 * Stamped at the start of every connect(), whether it succeeds or fails. ensureConnected
	 * measures the reconnect interval from this time.
	 */
	private volatile long lastConnectAttempt = 0;
	/**
	 * Set when a failed connect has a certificate or handshake exception anywhere in its cause
	 * chain, and cleared by the next successful connect. getServerCertificate falls back to the
	 * certificates it holds.
	 */
	private volatile CertificateErrorHolder.CertificateError certificateError = null;
	/**
	 * Told of the online-to-offline and offline-to-online changes. stopMonitorAndClear clears it
	 * before disconnecting, so closing the proxy produces no callback.
	 */
	private volatile IResilientSystemsManagementListener resilientListener = null;

	/**
	 * Both intervals are read once in the constructor, with defaults of 5000 and 10000 ms. Later
	 * changes to the configuration do not affect an existing proxy.
	 */
	private final long reconnectInterval;
	private final long keepAliveInterval;
	private final Thread keepAliveThread;

	/**
	 * Its monitor also guards systemsListener, systemsListenerStub and the swap of userAuthData in
	 * changeUserCredentials. The server calls that register or unregister the stub are made after
	 * leaving it.
	 */
	private final Set<IMsmsProxyNotificationsListener> notificationsListeners = new HashSet<IMsmsProxyNotificationsListener>();
	/**
	 * The single exported object through which the server reaches every registered listener. It is
	 * null when nothing is exported, either because no listeners exist or because export failed.
	 */
	private SystemsNotificationListener systemsListener = null;
	/**
	 * The exported stub of systemsListener. It is what is added to the server and later removed
	 * from it, so both fields are set and cleared together.
	 */
	private ISystemsMonitoringNotificationListener systemsListenerStub = null;

	/**
	 * Null when recording is off, when the records file could not be opened, or after closing.
	 * record() then does nothing.
	 */
	private MishmashCallsRecorder recorder = null;

	/**
	 * Normal thread priority, no recording, and a lock owned by this proxy alone.
	 */
	public MsmsProxy(String user, String password, String address) {
		this(user, password, address, Thread.NORM_PRIORITY, false, null);
	}

	/**
	 * @param thp priority of the keep-alive thread
	 */
	public MsmsProxy(String user, String password, String address, int thp) {
		this(user, password, address, thp, false, null);
	}

	/**
	 * @param isRecordCalls write the calls to the records file of MishmashCallsRecorder
	 * @param lock object that guards connecting; null for the proxy's own
	 */
	public MsmsProxy(String user, String password, String address, boolean isRecordCalls, Object lock) {
		this(user, password, address, Thread.NORM_PRIORITY, isRecordCalls, lock);
	}

	/**
	 * The first connect() runs here on the caller's thread, before the keep-alive thread starts,
	 * so construction can wait on the network. If the server is down, the proxy is still built; it
	 * starts offline and the keep-alive thread keeps trying.
	 */
	private MsmsProxy(String user, String password, String address, int thp, boolean isRecordCalls, Object lock) {
		// A shared lock makes this proxy's connects wait for the other holders of that lock.
		this.connectionLock = (lock != null) ? lock : new Object();
		this.userAuthData = new UserAuthData(user, password);
		// A null address fails on trim(). Text after the last colon that is not a number makes
		// Integer.parseInt throw NumberFormatException out of the constructor.
		setAddress(address, null);
		reconnectInterval = MSMSConf.getConf().getPropertyAsLong("proxy_reconnect_interval", 5000);
		keepAliveInterval = MSMSConf.getConf().getPropertyAsLong("proxy_keep_alive_interval", 10000);
		// Failing to open the records file is logged and leaves recorder null. The proxy still
		// works; only recording is lost.
		if (isRecordCalls) {
			try {
				recorder = new MishmashCallsRecorder();
			} catch (IOException e) {
				log.error("Failed to open the calls records file - calls are not recorded.", e);
			}
		}
		connect();
		// The thread name captures host and port as they are now. moveToServerMode later changes
		// the address but does not rename the thread.
		keepAliveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				keepAlive();
			}
		}, "MsmsProxy keep-alive " + host + ":" + port);
		// A daemon thread, so a proxy that is never closed does not keep the JVM alive.
		keepAliveThread.setDaemon(true);
		keepAliveThread.setPriority(thp);
		keepAliveThread.start();
	}

	private void setAddress(String address, Integer registryPort) {
		// Read on every call, so a moveToServerMode without a port picks up the current configured
		// default.
		int defaultPort = MSMSConf.getConf().getPropertyAsInt("rmi_registry_port", 1199);
		String trimmed = address.trim();
		host = MachineCommunicationInfo.getMachineFromAddress(trimmed);
		if (registryPort != null) {
			port = registryPort;
		} else if (trimmed.lastIndexOf(':') >= 0) {
			port = Integer.parseInt(trimmed.substring(trimmed.lastIndexOf(':') + 1).trim());
		} else {
			port = defaultPort;
		}
	}

	private String getAddress() {
		return host + ":" + port;
	}

	// ------------------------------------------------------------------ connection

	/**
	 * Looks up the server objects and checks that the server answers; on failure the proxy stays
	 * (or becomes) disconnected.
	 * 
	 * @return true when connected
	 */
	private boolean connect() {
		// Becomes true only when this attempt moves the proxy from offline to online. A connect
		// while already online refreshes the stubs without telling the listener again.
		boolean reconnected = false;
		synchronized (connectionLock) {
			// Checked under the lock, so a connect racing with stopMonitorAndClear either finishes
			// before closed is set or does nothing.
			if (closed) {
				return false;
			}
			// Stamped before trying, so a slow attempt that fails still starts a full reconnect
			// interval for calling threads.
			lastConnectAttempt = System.currentTimeMillis();
			IBabysitterKeepAlive newKeepAlive = null;
			try {
				// All five lookups and the ping run before any field is assigned. A failure
				// part-way therefore never leaves stubs from two different attempts mixed;
				// setDisconnected then resets every one of them.
				Registry registry = LocateRegistry.getRegistry(host, port);
				ISystemsManagementAuth newManager = (ISystemsManagementAuth) registry.lookup(ISystemsManagementAuth.RMI_NAME);
				IMsmsAdministrationAuth newAdmin = (IMsmsAdministrationAuth) registry.lookup(IMsmsAdministrationAuth.RMI_NAME);
				ICompatibilityAuth newComp = (ICompatibilityAuth) registry.lookup(ICompatibilityAuth.RMI_NAME);
				IMsmsDebugAuth newDebug = (IMsmsDebugAuth) registry.lookup(IMsmsDebugAuth.RMI_NAME);
				newKeepAlive = (IBabysitterKeepAlive) registry.lookup(KEEP_ALIVE_RMI_NAME);
				// A registry that answers is not enough: the connection counts only once the
				// keep-alive object itself responds.
				newKeepAlive.isAlive();
				manager = newManager;
				admin = newAdmin;
				comp = newComp;
				debug = newDebug;
				keepAlive = newKeepAlive;
				certificateError = null;
				reconnected = !online;
				online = true;
				log.info("Connected to server " + getAddress());
			} catch (Exception e) {
				log.warn("Server " + getAddress() + " is not available: " + e);
				// Certificates can only be read when the keep-alive lookup succeeded and a later
				// step failed; otherwise newKeepAlive is null and so is the certificate array. The
				// extra TLS handshake runs while connectionLock is still held.
				if (isCertificateProblem(e)) {
					certificateError = new CertificateErrorHolder.CertificateError(e.getMessage(), peekCertificates(newKeepAlive));
				}
				setDisconnected();
				return false;
			}
		}
		// Runs after the lock is released. It re-adds the notification stub to the server just
		// connected, provided local listeners exist.
		registerSystemsListener();
		// Read once into a local, so setResilientListener or close cannot change it between the
		// null check and the call. The callback runs without connectionLock, so a listener that
		// calls back into the proxy does not block other connects.
		IResilientSystemsManagementListener listener = resilientListener;
		if (reconnected && listener != null) {
			listener.serverReconnected();
		}
		return true;
	}

	/**
	 * Calling it again while already offline only reassigns the same values. The listener hears
	 * reconnectingToServer only on the actual online-to-offline change.
	 */
	private void setDisconnected() {
		boolean wasOnline;
		synchronized (connectionLock) {
			manager = DISCONNECTED;
			admin = DISCONNECTED;
			comp = DISCONNECTED;
			debug = null;
			keepAlive = null;
			wasOnline = online;
			online = false;
		}
		IResilientSystemsManagementListener listener = resilientListener;
		if (wasOnline && listener != null) {
			listener.reconnectingToServer();
		}
	}

	/**
	 * Tries to reconnect when disconnected and the last attempt is older than the reconnect
	 * interval.
	 */
	private void ensureConnected() {
		// The check takes no lock, so two threads may both pass it; their connect() calls then run
		// one after the other under connectionLock. Example with the default 5000 ms: after a
		// failed attempt at t=1000, a call at t=4000 (3000 elapsed) gets the disconnected stub,
		// and a call at t=6000 tries again.
		if (!online && !closed && System.currentTimeMillis() - lastConnectAttempt >= reconnectInterval) {
			connect();
		}
	}

	/**
	 * Sleeps first, then pings when online or calls connect() when not. connect() here skips the
	 * reconnect interval, so an offline proxy retries once per keep-alive interval. The interrupt
	 * sent by stopMonitorAndClear during the sleep ends the thread.
	 */
	private void keepAlive() {
		while (!closed) {
			try {
				Thread.sleep(keepAliveInterval);
			} catch (InterruptedException e) {
				return;
			}
			// Copied to a local because setDisconnected may null the field between the check and
			// the ping.
			IBabysitterKeepAlive current = keepAlive;
			if (online && current != null) {
				try {
					current.isAlive();
				} catch (RemoteException e) {
					log.warn("Server " + getAddress() + " does not answer: " + e);
					setDisconnected();
				}
			} else if (!closed) {
				connect();
			}
		}
	}

	/**
	 * These accessors may block in connect() when a reconnect is due. What they return may still
	 * be DISCONNECTED, whose calls then fail inside the forwarding method's try block.
	 */
	private ISystemsManagementAuth manager() {
		ensureConnected();
		return manager;
	}

	private IMsmsAdministrationAuth admin() {
		ensureConnected();
		return admin;
	}

	private ICompatibilityAuth comp() {
		ensureConnected();
		return comp;
	}

	/**
	 * A RemoteException that the server itself threw (ServerException) is a failure of the call,
	 * told as an MsmsException, and leaves the connection as it is; any other one means the server
	 * was not reached (RemoteServerUnavailableException).
	 */
	private MsmsException unavailable(RemoteException e) {
		// For a ServerException wrapping a cause, the MsmsException takes that cause's message and
		// the cause itself. Without a cause, the ServerException is used in its place.
		if (e instanceof ServerException) {
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			return new MsmsException(cause.getMessage(), cause);
		}
		// Any other RemoteException, for example a refused connection, first switches the proxy to
		// the disconnected stubs. The exception is built afterwards.
		lost(e);
		return new RemoteServerUnavailableException(getAddress(), e.getMessage());
	}

	/**
	 * Returns its argument so callers can write "throw lost(e)" and keep the declared
	 * RemoteException. A ServerException passes through without touching the connection state.
	 */
	private RemoteException lost(RemoteException e) {
		if (!(e instanceof ServerException)) {
			// Logs the stack trace only when the proxy was online. Later failures while already
			// offline add no warnings.
			if (online) {
				log.warn("Lost connection to server " + getAddress(), e);
			}
			setDisconnected();
		}
		return e;
	}

	private RemoteServerBusyException busy() {
		log.warn("Server " + getAddress() + " is busy.");
		return new RemoteServerBusyException(getAddress());
	}

	/**
	 * A fresh random id for every forwarded call; retries and overloads never reuse one.
	 */
	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Walks the whole cause chain, so a RemoteException wrapping an SSLHandshakeException counts
	 * as a certificate problem just as a bare CertificateException does.
	 */
	private static boolean isCertificateProblem(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof CertificateException || t instanceof javax.net.ssl.SSLHandshakeException) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the certificates that the endpoint of a remote object shows, trusting any of them;
	 * null when the endpoint does not speak TLS or cannot be reached.
	 */
	private static Certificate[] peekCertificates(Object remoteObject) {
		// A dynamic-proxy stub keeps its remote reference in its invocation handler, so the
		// handler is what gets checked for a RemoteObject reference.
		Object holder = remoteObject;
		if (remoteObject != null && Proxy.isProxyClass(remoteObject.getClass())) {
			holder = Proxy.getInvocationHandler(remoteObject);
		}
		if (!(holder instanceof RemoteObject) || ((RemoteObject) holder).getRef() == null) {
			return null;
		}
		String endpoint = ((RemoteObject) holder).getRef().remoteToString();
		Matcher m = Pattern.compile("endpoint:\\[([^:\\],]+):(\\d+)").matcher(endpoint);
		if (!m.find()) {
			return null;
		}
		return peekCertificates(m.group(1), Integer.parseInt(m.group(2)));
	}

	/**
	 * Opens a separate TLS connection only to read the peer chain. The socket is closed in the
	 * finally block whether or not the handshake succeeds.
	 */
	private static Certificate[] peekCertificates(String host, int port) {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// None of the checks reject anything, so the handshake completes with whatever chain
			// the endpoint presents and that chain can be returned for inspection. The context is
			// used only for this one socket.
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
			try {
				// Bounds each blocking read of the handshake to 10 seconds; opening the socket has
				// no timeout set here.
				socket.setSoTimeout(10000);
				socket.startHandshake();
				return socket.getSession().getPeerCertificates();
			} finally {
				socket.close();
			}
		} catch (SSLException e) {
			log.debug("Endpoint " + host + ":" + port + " does not use TLS: " + e);
			return null;
		} catch (IOException | GeneralSecurityException e) {
			log.warn("Failed to read the certificates of " + host + ":" + port + ": " + e);
			return null;
		}
	}

	/**
	 * Looks up the public method of this class with exactly these parameter types, so the recorder
	 * gets a Method it can replay. A type list that matches no method is logged, never thrown, and
	 * the call goes on unrecorded. Callers record before sending, so calls that then fail are
	 * recorded too.
	 */
	private void record(String methodName, Class<?>[] types, Object... args) {
		MishmashCallsRecorder r = recorder;
		if (r == null) {
			return;
		}
		try {
			Method m = MsmsProxy.class.getMethod(methodName, types);
			r.recordCall(m, args);
		} catch (NoSuchMethodException e) {
			log.error("No method " + methodName + " to record.", e);
		}
	}

	// ------------------------------------------------------------------ notifications

	private void registerSystemsListener() {
		ISystemsMonitoringNotificationListener stub;
		synchronized (notificationsListeners) {
			if (notificationsListeners.isEmpty() || !online) {
				return;
			}
			// Exported once and reused for every later registration. Port 0 lets the RMI runtime
			// choose the port.
			if (systemsListener == null) {
				systemsListener = new SystemsNotificationListener(userAuthData, notificationsListeners);
				try {
					systemsListenerStub = (ISystemsMonitoringNotificationListener) UnicastRemoteObject.exportObject(systemsListener, 0);
				} catch (RemoteException e) {
					log.error("Failed to export the systems notification listener.", e);
					// Reset to null, so a later register tries the export again.
					systemsListener = null;
					return;
				}
			}
			stub = systemsListenerStub;
		}
		try {
			// Uses the field rather than manager(), so no reconnect is attempted from here. A
			// failure marks the connection lost through lost() but is not thrown to the caller.
			manager.addSystemsMonitoringListeners(stub);
		} catch (RemoteException e) {
			lost(e);
		}
	}

	/**
	 * Clears both fields under the lock before any remote call. A concurrent register then exports
	 * a new listener instead of reusing the one being unexported.
	 */
	private void unregisterSystemsListener() {
		SystemsNotificationListener exported;
		ISystemsMonitoringNotificationListener stub;
		synchronized (notificationsListeners) {
			exported = systemsListener;
			stub = systemsListenerStub;
			systemsListener = null;
			systemsListenerStub = null;
		}
		if (exported == null) {
			return;
		}
		// When offline, the server call is skipped, but the local export is still removed below.
		if (online) {
			try {
				manager.removeSystemsMonitoringListeners(stub);
			} catch (RemoteException e) {
				lost(e);
			}
		}
		try {
			// force=true unexports even while calls to the listener are in progress.
			UnicastRemoteObject.unexportObject(exported, true);
		} catch (RemoteException e) {
			log.warn("Failed to unexport the systems notification listener: " + e);
		}
	}

	@Override
	public void addNotificationsListener(IMsmsProxyNotificationsListener listener) {
		synchronized (notificationsListeners) {
			notificationsListeners.add(listener);
		}
		registerSystemsListener();
	}

	@Override
	public void removeNotificationsListener(IMsmsProxyNotificationsListener listener) {
		boolean isEmpty;
		synchronized (notificationsListeners) {
			notificationsListeners.remove(listener);
			isEmpty = notificationsListeners.isEmpty();
		}
		if (isEmpty) {
			unregisterSystemsListener();
		}
	}

	// ------------------------------------------------------------------ ISystemsManagement

	@Override
	public MishmashMapResponse performCall(String machineId, DbObjectTypeEnum tableAlias) throws RemoteServerUnavailableException {
		// Recorded before sending. A request-limit reply becomes RemoteServerBusyException through
		// busy(), which leaves the connection state alone. Every other RemoteException goes
		// through unavailable().
		record("performCall", new Class<?>[] { String.class, DbObjectTypeEnum.class }, machineId, tableAlias);
		try {
			return manager().performCall(newRequestId(), machineId, tableAlias, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public MishmashMapResponse performCall(String machineId, DbObjectTypeEnum tableAlias, String objectId) throws RemoteServerUnavailableException {
		record("performCall", new Class<?>[] { String.class, DbObjectTypeEnum.class, String.class }, machineId, tableAlias, objectId);
		try {
			return manager().performCall(newRequestId(), machineId, tableAlias, objectId, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public MishmashMapResponse performCall(String systemId, String code, Map<String, String> params, Map<String, String> options) throws MsmsException {
		record("performCall", new Class<?>[] { String.class, String.class, Map.class, Map.class }, systemId, code, params, options);
		try {
			return manager().performCall(newRequestId(), systemId, code, params, options, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, MishmashMapResponse> performCall(Collection<String> systemIds, String code, Map<String, Map<String, String>> params,
			Map<String, String> options) throws RemoteServerUnavailableException {
		record("performCall", new Class<?>[] { Collection.class, String.class, Map.class, Map.class }, systemIds, code, params, options);
		try {
			MishmashRmiResponse<HashMap<String, MishmashMapResponse>> response = manager().performCall(newRequestId(), systemIds, code, params, options,
					userAuthData);
			// A null reply wrapper gives null, not an empty map.
			return response == null ? null : response.getInnerData();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<DbObjectTypeEnum, MishmashMapResponse> performCall(String machineId, Collection<DbObjectTypeEnum> tableAliases) throws MsmsException {
		record("performCall", new Class<?>[] { String.class, Collection.class }, machineId, tableAliases);
		try {
			// Unlike the overloads above, this one sends no request id.
			return manager().performCall(machineId, tableAliases, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, Map<DbObjectTypeEnum, MishmashMapResponse>> performCall(Collection<String> systemIds, Collection<DbObjectTypeEnum> tableAliases)
			throws RemoteServerUnavailableException {
		record("performCall", new Class<?>[] { Collection.class, Collection.class }, systemIds, tableAliases);
		try {
			MishmashRmiResponse<HashMap<String, Map<DbObjectTypeEnum, MishmashMapResponse>>> response = manager().performCall(systemIds, tableAliases,
					userAuthData);
			return response == null ? null : response.getInnerData();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public AConsolidatedResponse getConsolidatedObjects(AConsolidatedRequest request) throws RemoteServerUnavailableException {
		try {
			// Same null-wrapper rule as the multi-system performCall; this call is not recorded.
			MishmashRmiResponse<AConsolidatedResponse> response = manager().getConsolidatedObjects(newRequestId(), request, userAuthData);
			return response == null ? null : response.getInnerData();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public MishmashMapResponse performDbOperation(DbOperation<?> request) throws RemoteServerUnavailableException {
		try {
			return manager().performDbOperation(newRequestId(), request, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public LicensingData getLicensingData() throws RemoteServerUnavailableException, RemoteException, MsmsException {
		try {
			// Any RemoteException is rethrown through unavailable() as an MsmsException or
			// RemoteServerUnavailableException, not as a bare RemoteException.
			return manager().getLiceningData();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public ExportedConsolidatedObjectsResult saveConsolidatedQueryToFile(AConsolidatedRequest request, String pluginName)
			throws RemoteServerUnavailableException {
		try {
			MishmashRmiResponse<ExportedConsolidatedObjectsResult> response = manager().saveConsolidatedQueryToFile(newRequestId(), request, pluginName,
					userAuthData);
			return response == null ? null : response.getInnerData();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public FileDataChunk getExportedFileContents(String file, int offset, int length, boolean deleteWhenEnded) throws RemoteServerUnavailableException {
		try {
			return manager().getExportedFileContents(newRequestId(), file, offset, length, deleteWhenEnded, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String gatherServerLogs() throws MsmsAUthenticationFailureException, RemoteServerUnavailableException {
		try {
			return manager().gatherServerLogs(userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String gatherAuditLog() throws MsmsAUthenticationFailureException, RemoteServerUnavailableException {
		try {
			return manager().gatherAuditLog(userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String generateCapacityReports(Collection<String> systemIds, String period, AdditionalReportParams arp)
			throws RemoteServerUnavailableException, MsmsException {
		try {
			return manager().generateCapacityReports(userAuthData, systemIds, period, arp);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String generateLicensingReport(Collection<String> systemIds, String pluginName, AdditionalReportParams params)
			throws RemoteServerUnavailableException, MsmsException {
		try {
			return manager().generateLicensingReport(userAuthData, systemIds, pluginName, params);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String[] getManagementIps(String systemId, int maxMgmtIps) throws MsmsException {
		// The primitive int.class has to match the declared parameter for getMethod to find this
		// overload.
		record("getManagementIps", new Class<?>[] { String.class, int.class }, systemId, maxMgmtIps);
		try {
			return manager().getManagementIps(systemId, maxMgmtIps, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Collection<SystemIdentifier> getAllManagedSystems() throws RemoteServerUnavailableException {
		try {
			return manager().getAllManagedSystems(userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, String> getSystemsMonitoringStates(Collection<String> systemIds) throws RemoteServerUnavailableException {
		try {
			return manager().getSystemsMonitoringStates(systemIds, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public SearchResults search(Collection<String> systemIds, Collection<DbObjectTypeEnum> objectsTypes, String queryToUse, int timeout,
			ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme sortOrder) throws RemoteServerUnavailableException {
		try {
			return manager().search(systemIds, objectsTypes, queryToUse, timeout, scheme, userAuthData, sortOrder);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public SearchResults search(List<SearchAttributes> constraintsMap, int timeout, ISearchEngine.SearchSchemeEnum scheme,
			ISearchEngine.OrderingScheme sortOrder) throws RemoteServerUnavailableException {
		try {
			return manager().search(constraintsMap, timeout, scheme, userAuthData, sortOrder);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public SearchResults search(Collection<String> systemIds, Collection<DbObjectTypeEnum> objectsTypes, String queryToUse,
			Map<DbObjectTypeEnum, FilterAttribute> filter, int timeout, ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme sortOrder)
			throws RemoteServerUnavailableException {
		try {
			return manager().search(systemIds, objectsTypes, queryToUse, filter, timeout, scheme, userAuthData, sortOrder);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, MishmashMapResponse> changesGet(Collection<IChangesGetRequest> requests) throws RemoteServerUnavailableException {
		// Recorded before sending. A null reply gives an empty map rather than null.
		record("changesGet", new Class<?>[] { Collection.class }, requests);
		try {
			MishmashRmiResponse<HashMap<String, MishmashChangesGetResponse>> response = manager().changesGet(requests, userAuthData);
			// Converts each system's MishmashChangesGetResponse into the MishmashMapResponse form
			// callers read.
			return toMapResponses(response);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, Map<String, MishmashMapResponse>> multipleChangesGet(Map<String, Collection<IChangesGetRequest>> requests)
			throws RemoteServerUnavailableException {
		try {
			Map<String, MishmashRmiResponse<HashMap<String, MishmashChangesGetResponse>>> responses = manager().multipleChangesGet(requests,
					userAuthData);
			// A null overall reply gives an empty outer map. A system whose reply wrapper is null
			// or empty gets an empty inner map.
			Map<String, Map<String, MishmashMapResponse>> result = new HashMap<String, Map<String, MishmashMapResponse>>();
			if (responses != null) {
				for (Map.Entry<String, MishmashRmiResponse<HashMap<String, MishmashChangesGetResponse>>> entry : responses.entrySet()) {
					result.put(entry.getKey(), toMapResponses(entry.getValue()));
				}
			}
			return result;
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	/**
	 * Keeps the reply's system ids as keys. A null wrapper or null inner data gives a new empty
	 * map, never null.
	 */
	private static Map<String, MishmashMapResponse> toMapResponses(MishmashRmiResponse<HashMap<String, MishmashChangesGetResponse>> response) {
		Map<String, MishmashMapResponse> result = new HashMap<String, MishmashMapResponse>();
		if (response == null || response.getInnerData() == null) {
			return result;
		}
		for (Map.Entry<String, MishmashChangesGetResponse> entry : response.getInnerData().entrySet()) {
			result.put(entry.getKey(), toMapResponse(entry.getValue()));
		}
		return result;
	}

	/**
	 * The changes of one system as a map response: its status, the user token, the next change
	 * index (as the last change index), whether the asked index was outdated, and per object type
	 * a list of the changed objects, each with its object_id and change_type.
	 */
	static MishmashMapResponse toMapResponse(MishmashChangesGetResponse changes) {
		// A system with an error gets the response built from the error, yet still receives its
		// token and, for SystemChangesResponse, its changes. Example: next index 42, not outdated,
		// and changed objects {"T": {"o1": "c"}} give last change index "42", index_outdated
		// "false", and under "T" a list of one map holding o1 and c under the object-id and
		// change-type keys.
		MishmashMapResponse response = (changes.getError() != null) ? new MishmashMapResponse(changes.getError()) : new MishmashMapResponse();
		if (changes.getUserToken() != null) {
			response.put(MishmashMapResponse.USER_TOKEN, new MsmsStringValue(changes.getUserToken()));
		}
		// Other response types carry only the status and the user token.
		if (changes instanceof SystemsChanges.SystemChangesResponse) {
			SystemsChanges.SystemChangesResponse systemChanges = (SystemsChanges.SystemChangesResponse) changes;
			response.setLastChangeIndex(Long.toString(systemChanges.getNextChangeIndex()));
			response.put(INDEX_OUTDATED, new MsmsStringValue(Boolean.toString(systemChanges.isIndexOutdated())));
			for (Map.Entry<String, Map<String, String>> type : systemChanges.getChangedObjects().entrySet()) {
				MsmsCollectionValue objects = new MsmsCollectionValue();
				for (Map.Entry<String, String> object : type.getValue().entrySet()) {
					Map<String, IMsmsParameterValue> values = new HashMap<String, IMsmsParameterValue>();
					values.put(SAXResponseHandler.CHANGE_OBJECT_ID_KEY, new MsmsStringValue(object.getKey()));
					values.put(SAXResponseHandler.CHANGE_TYPE_KEY, new MsmsStringValue(object.getValue()));
					objects.add(values);
				}
				response.put(type.getKey(), objects);
			}
		}
		return response;
	}

	@Override
	public boolean isPersistentObjectsChanged(Collection<PersistentDbObjectTypeEnum> types, long i) throws RemoteException {
		try {
			// Sends neither credentials nor a request id. Every RemoteException is rethrown
			// unchanged after lost().
			return manager().isPersistentObjectsChanged(types, i);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	/**
	 * Closes the proxy: stops the keep-alive thread, takes the notification listener off the
	 * server and forgets the systems of the user. The server's monitoring goes on.
	 */
	@Override
	public void stopMonitorAndClear() {
		// Runs while online is still true, so the server is asked to drop the notification stub
		// before the proxy disconnects.
		unregisterSystemsListener();
		// From here on, connect() refuses to run and the keep-alive loop ends.
		closed = true;
		// Cleared before setDisconnected, so closing does not report reconnectingToServer.
		resilientListener = null;
		keepAliveThread.interrupt();
		// Forgets the user's machines only on this side; no server call removes anything.
		removeAllSystemsFromProxy();
		setDisconnected();
		// Cleared before closing, so later record() calls find no recorder and record nothing.
		MishmashCallsRecorder r = recorder;
		recorder = null;
		if (r != null) {
			r.closeRecorder();
		}
	}

	@Override
	public String addMachineByAddress(String... addresses) throws InterruptedException, MsmsException {
		// The cast passes the addresses array itself as record's argument array.
		record("addMachineByAddress", new Class<?>[] { String[].class }, (Object[]) addresses);
		try {
			String id = manager().addMachineByAddress(userAuthData, addresses);
			// The new id is added to the user's local monitored machines only when the server
			// returned one.
			if (id != null) {
				userAuthData.addUserMonitoredMachine(null, id, addresses);
			}
			return id;
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String[] addSystemById(String machineId) throws MsmsMachineNotMonitoredException, RemoteServerUnavailableException, MsmsException {
		record("addSystemById", new Class<?>[] { String.class }, machineId);
		try {
			// Nothing is added to the local monitored machines here, unlike addMachineByAddress.
			return manager().addSystemById(userAuthData, machineId);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public boolean removeMachineById(String machineId) throws RemoteServerUnavailableException {
		record("removeMachineById", new Class<?>[] { String.class }, machineId);
		try {
			// No credentials are sent. The machine leaves the local list whatever the server
			// returned; if the call throws, the local list stays as it was.
			boolean removed = manager().removeMachineById(machineId);
			userAuthData.removeUserMonitoredMachine(machineId);
			return removed;
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public void waitForChangesGet(String... systemId) throws InterruptedException, RemoteServerUnavailableException {
		record("waitForChangesGet", new Class<?>[] { String[].class }, (Object[]) systemId);
		try {
			// The systemId array is passed through unchanged.
			manager().waitForChangesGet(systemId);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public void waitForConnectivitySummary(long timeout) throws InterruptedException, RemoteServerUnavailableException {
		try {
			manager().waitForConnectivitySummary(timeout);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	/**
	 * @return null when no monitored system has the address
	 */
	@Override
	public String getMachineIdByAddress(String ip) throws RemoteServerUnavailableException {
		// Recorded before the blank check, so blank lookups are recorded too. A null or blank
		// address returns null without a server call.
		record("getMachineIdByAddress", new Class<?>[] { String.class }, ip);
		if (ip == null || ip.trim().isEmpty()) {
			return null;
		}
		try {
			String id = admin().getMachineIdByAddress(ip);
			// An empty id from the server is reported as null, so callers test for null only.
			return (id == null || id.isEmpty()) ? null : id;
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public long getServerTime() throws RemoteServerUnavailableException {
		try {
			return manager().getServerTime();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public boolean saveWorkspace(String workspaceName, String workspaceData) throws RemoteServerUnavailableException {
		try {
			return manager().saveWorkspace(workspaceName, workspaceData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String loadWorkspace(String workspaceName) throws RemoteServerUnavailableException {
		try {
			return manager().loadWorkspace(workspaceName);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String loadSharedWorkspace() throws RemoteServerUnavailableException {
		try {
			return manager().loadSharedWorkspace();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public boolean invalidateUserAuthSessions(boolean unconditional) throws RemoteServerUnavailableException {
		try {
			return manager().invalidateUserAuthSessions(userAuthData, unconditional);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public long getTimeTillInvalidateEnabled() throws RemoteServerUnavailableException {
		try {
			return manager().getTimeTillInvalidateEnabled(userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, MishmashMapResponse> getAlerts(Collection<String> machs) throws RemoteServerUnavailableException, MsmsException {
		try {
			MishmashRmiResponse<HashMap<String, MishmashMapResponse>> response = manager().getAlerts(machs, userAuthData);
			return response == null ? null : response.getInnerData();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public MinimalRecommendedThreshold getMinimalRecommendedThreshold() throws RemoteServerUnavailableException, MsmsException {
		try {
			return manager().getCompressionRecommendationThresholds();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	// ------------------------------------------------------------------ IResilientSystemsManagement

	@Override
	public boolean isEmbedded() {
		// Always false: this object reaches the server only through RMI.
		return false;
	}

	@Override
	public boolean isOnline() {
		return online;
	}

	@Override
	public void setResilientListener(IResilientSystemsManagementListener listener) {
		this.resilientListener = listener;
	}

	/**
	 * Connects to another server (or the same one again when serverAddress is null).
	 */
	@Override
	public boolean moveToServerMode(String serverAddress, Integer port) throws NoRemoteServerConfiguredException, MsmsException {
		// A blank address keeps the current one and just connects again. Only when no host is set
		// does it throw NoRemoteServerConfiguredException.
		if (serverAddress == null || serverAddress.trim().isEmpty()) {
			if (host == null || host.isEmpty()) {
				throw new NoRemoteServerConfiguredException();
			}
		} else {
			boolean isOtherServer;
			// The address is changed and compared under connectionLock, so a concurrent connect
			// uses either the old or the new address, never a mix of both.
			synchronized (connectionLock) {
				String previous = getAddress();
				setAddress(serverAddress, port);
				isOtherServer = !previous.equals(getAddress());
			}
			if (isOtherServer) {
				// Drops the stub from the old server and switches to the disconnected stubs before
				// connecting to the new one.
				unregisterSystemsListener();
				setDisconnected();
			}
		}
		// When already online, nothing is sent. Otherwise connect() runs immediately, ignoring the
		// reconnect interval.
		return online || connect();
	}

	/**
	 * A proxy only works through a server; the mode does not change.
	 */
	@Override
	public boolean moveToDirectMode() {
		// Always false, and the proxy stays as it is.
		return false;
	}

	@Override
	public void changeUserCredentials(String user, String password) {
		// Only the access code is carried over to the new data.
		UserAuthData newAuthData = new UserAuthData(user, password);
		newAuthData.setAccessCode(userAuthData.getAccessCode());
		// Both swaps happen under the listeners lock, so the notification listener and later calls
		// switch to the new data together.
		synchronized (notificationsListeners) {
			userAuthData = newAuthData;
			if (systemsListener != null) {
				systemsListener.userAuthData = newAuthData;
			}
		}
	}

	@Override
	public void removeAllSystemsFromProxy() {
		// Iterates over a copy because removeUserMonitoredMachine changes the collection being
		// walked.
		for (String machineId : new ArrayList<String>(userAuthData.getUserMonitoredMachinesIds())) {
			userAuthData.removeUserMonitoredMachine(machineId);
		}
	}

	@Override
	public CertificateErrorHolder.CertificateError getServerCertificateError() {
		// Still holds the last failure's details while a reconnect is pending; a successful
		// connect clears it.
		return certificateError;
	}

	@Override
	public boolean isServerErrorIsCertificateError() {
		return certificateError != null;
	}

	private static SSLCertificatesManager localTrustStore() throws MsmsException {
		// instance() can return null here, which becomes an MsmsException rather than a
		// NullPointerException later.
		SSLCertificatesManager manager = SSLCertificatesManager.instance();
		if (manager == null) {
			throw new MsmsException("No local trust store is set up.", "No local trust store is set up.");
		}
		return manager;
	}

	@Override
	public List<CertificateHolder> getCertificatesFromLocalTrustStore() throws MsmsException {
		return localTrustStore().getCertificates();
	}

	/**
	 * Adds every certificate of the key store file to the local private trust store.
	 */
	@Override
	public boolean importCertificatesToLocalTrustStore(String keyStorePath, String keyStorePassword) throws MsmsException {
		// Adds every certificate as PRIVATE, under its alias in the file.
		SSLCertificatesManager trustStore = localTrustStore();
		boolean result = true;
		for (Map.Entry<String, Certificate> certificate : readCertificates(keyStorePath, keyStorePassword).entrySet()) {
			// The add is evaluated before "&& result", so every certificate is still added after
			// one fails. The result is true only when every add returned true.
			result = trustStore.addCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE, certificate.getKey(), certificate.getValue())
					&& result;
		}
		return result;
	}

	/**
	 * @return the certificates of the key store file by their aliases
	 */
	private static Map<String, Certificate> readCertificates(String keyStorePath, String keyStorePassword) throws MsmsException {
		try {
			// Uses the platform's default key store type. A null password loads the file without
			// an integrity check.
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = new FileInputStream(keyStorePath);
			try {
				store.load(in, keyStorePassword == null ? null : keyStorePassword.toCharArray());
			} finally {
				in.close();
			}
			// A LinkedHashMap keeps the aliases in the store's order. Aliases that hold no
			// certificate, such as key entries without one, are skipped.
			Map<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();
			for (String alias : Collections.list(store.aliases())) {
				Certificate certificate = store.getCertificate(alias);
				if (certificate != null) {
					certificates.put(alias, certificate);
				}
			}
			return certificates;
		} catch (IOException | GeneralSecurityException e) {
			throw new MsmsException("Failed to import certificates from " + keyStorePath, e);
		}
	}

	@Override
	public boolean removeCertificateFromLocalTrustStore(String alias, boolean ignoreAuthExpired) throws MsmsException {
		SSLCertificatesManager trustStore = localTrustStore();
		// Tries the PRIVATE entry first. The TMP entry is removed only when no PRIVATE one was
		// removed.
		return trustStore.removeCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE, alias)
				|| trustStore.removeCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE.TMP, alias);
	}

	@Override
	public boolean acceptCertificateToLocalTrustStore(Certificate certificate, String alias, boolean permanent) throws MsmsException {
		// A permanent accept goes to PRIVATE, otherwise to TMP.
		boolean result = localTrustStore().addCertificate(
				permanent ? MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE : MsmsCertificateAlias.CERTIFICATE_TYPE.TMP, alias, certificate);
		// A successful add while offline triggers an immediate connect(), skipping the reconnect
		// interval.
		if (result && !online) {
			connect();
		}
		return result;
	}

	/**
	 * @return the certificates the server shows on its TLS endpoint; null when it does not use
	 *         TLS
	 */
	@Override
	public Certificate[] getServerCertificate() throws MsmsException {
		// When offline after a certificate failure, returns the certificates read during that
		// failed connect. Offline for any other reason, it throws
		// RemoteServerUnavailableException.
		ensureConnected();
		IBabysitterKeepAlive current = keepAlive;
		if (current == null) {
			CertificateErrorHolder.CertificateError error = certificateError;
			if (error != null) {
				return error.getCertificates();
			}
			throw new RemoteServerUnavailableException(getAddress());
		}
		// Runs a fresh TLS handshake against the keep-alive endpoint; null when the reference has
		// no endpoint that can be parsed.
		return peekCertificates(current);
	}

	@Override
	public long mcPerformCall(List<McOperation<?>> operations, List<String> systemIds, boolean ignoreErrors) throws RemoteException, MsmsException {
		try {
			// The mc and job methods rethrow the original RemoteException after lost(), so callers
			// never see RemoteServerUnavailableException from them; only a request-limit reply is
			// converted, to busy.
			return manager().mcPerformCall(newRequestId(), operations, systemIds, ignoreErrors, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public long mcPerformCall(Map<String, List<McOperation<?>>> entitiesToOps, boolean ignoreErrors) throws RemoteException, MsmsException {
		try {
			return manager().mcPerformCall(newRequestId(), entitiesToOps, ignoreErrors, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public long mcPerformXcliScript(List<String> xcliScripts, List<String> systemIds, boolean ignoreErrors) throws RemoteException, MsmsException {
		try {
			return manager().mcPerformXcliScript(newRequestId(), xcliScripts, systemIds, ignoreErrors, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public List<McJobStatus> getMcJobStatus(long jobId) throws RemoteException, MsmsException {
		try {
			return manager().getMcJobStatus(newRequestId(), jobId, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public McJobStatus getMcJobStatus(long jobId, String systemId) throws RemoteException, MsmsException {
		try {
			return manager().getMcJobStatus(newRequestId(), jobId, systemId, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public McExecutionSummary getMcJobAggregatedProgress(long jobId) throws RemoteException, MsmsException {
		try {
			return manager().getMcJobAggregatedProgress(newRequestId(), jobId, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	/**
	 * @param systemId the system on which the proxy's user privileges are asked
	 */
	@Override
	public UserOnSystemPrivileges getUserPrivileges(String systemId) throws RemoteException, MsmsException {
		try {
			return manager().getUserPrivileges(systemId, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public Map<DbObjectTypeEnum, Integer> getDomainAssociationsCounters(String systemId, String domainName, List<DbObjectTypeEnum> objectTypes)
			throws RemoteException, MsmsException {
		try {
			// Sends no credentials and no request id.
			return manager().getDomainAssociationsCounters(systemId, domainName, objectTypes);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean isObjectExists(String systemId, DbObjectTypeEnum objectType, String name) throws MsmsException {
		try {
			// Unlike the mc methods above, failures here go through unavailable().
			return manager().isObjectExists(systemId, objectType, name, userAuthData);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	// ------------------------------------------------------------------ IMsmsAdministration

	@Override
	public String addMachineByAddressToMonitor(String... address) throws InterruptedException, MsmsException, RemoteException {
		try {
			// Administration calls like this one handle no request-limit reply; the original
			// RemoteException is rethrown after lost(). The id is added locally only when the
			// server returned one.
			String id = admin().addMachineByAddressToMonitor(userAuthData, address);
			if (id != null) {
				userAuthData.addUserMonitoredMachine(null, id, address);
			}
			return id;
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public String modifyMachineAddressToMonitor(String systemId, String... addresses) throws InterruptedException, MsmsException, RemoteException {
		try {
			// A returned id replaces the old system id in the local list, re-added under the new
			// addresses.
			String id = admin().modifyMachineAddressToMonitor(userAuthData, systemId, addresses);
			if (id != null) {
				userAuthData.removeUserMonitoredMachine(systemId);
				userAuthData.addUserMonitoredMachine(null, id, addresses);
			}
			return id;
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean removeMachineByIdFromMonitor(String machineId)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			boolean removed = admin().removeMachineByIdFromMonitor(userAuthData, machineId);
			// Unlike removeMachineById, the local entry is removed only when the server confirms
			// the removal.
			if (removed) {
				userAuthData.removeUserMonitoredMachine(machineId);
			}
			return removed;
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean isSystemMonitored(String machineId) throws RemoteException {
		try {
			// Sends no credentials.
			return admin().isSystemMonitored(machineId);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean suspendMachineByIdFromMonitor(String machineId)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			return admin().suspendMachineByIdFromMonitor(userAuthData, machineId);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean suspendAllSystemsFromMonitor() throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			return admin().suspendAllSystemsFromMonitor(userAuthData);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean resumeMachineByIdFromMonitor(String machineId)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			return admin().resumeMachineByIdFromMonitor(userAuthData, machineId);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean resumeAllSystemsFromMonitor() throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			return admin().resumeAllSystemsFromMonitor(userAuthData);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public void reauthNotAuthorizedSystems() throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			admin().reauthNotAuthorizedSystems(userAuthData);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public void removeAllSystemsFromMonitor() throws MsmsException {
		try {
			// The local list is cleared only after the server call returns; a failure leaves it as
			// it was.
			admin().removeAllSystemsFromMonitor(userAuthData);
			removeAllSystemsFromProxy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String getSystemStatusById(String machineId) throws MsmsMachineNotMonitoredException, RemoteException {
		try {
			return admin().getSystemStatusById(userAuthData, machineId);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean isServerAdmin() throws RemoteServerUnavailableException, MsmsAUthenticationFailureException {
		try {
			return admin().isServerAdmin(userAuthData);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	/**
	 * Keeps the access code for the administration calls when the server accepts it.
	 */
	@Override
	public boolean authenticateManagerAccessCode(String accessCode) throws MsmsAUthenticationFailureException, RemoteServerUnavailableException {
		// The code is set first because isServerAdmin reads it from userAuthData. The finally
		// restores the previous code when the answer is false or the call throws. For example,
		// with code A stored, trying a rejected code B leaves A in place.
		String previous = userAuthData.getAccessCode();
		userAuthData.setAccessCode(accessCode);
		boolean isAdmin = false;
		try {
			isAdmin = admin().isServerAdmin(userAuthData);
		} catch (RemoteException e) {
			throw unavailable(e);
		} finally {
			if (!isAdmin) {
				userAuthData.setAccessCode(previous);
			}
		}
		return isAdmin;
	}

	@Override
	public MsAdminAuthentication.ChangeCredentialsResult changeManagerAccessCode(String oldAccessCode, String newAccessCode)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
		try {
			// Sends the old and new codes without userAuthData. The stored code follows only on
			// SUCCESS; any other result leaves it unchanged.
			MsAdminAuthentication.ChangeCredentialsResult result = admin().setServerAdminCredentials(oldAccessCode, newAccessCode);
			if (MsAdminAuthentication.ChangeCredentialsResult.SUCCESS.equals(result)) {
				userAuthData.setAccessCode(newAccessCode);
			}
			return result;
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public void clearManagerAccessCode() {
		userAuthData.setAccessCode(null);
	}

	/**
	 * Sets the robot user (user@domain when a domain is given) and its password, authorised by
	 * the given access code.
	 */
	@Override
	public MsAdminAuthentication.ChangeCredentialsResult setServerRobotCredentials(String userName, String password, String domainName, String accessCode)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
		// A separate UserAuthData carries the given access code, so the proxy's own stored code is
		// not changed.
		UserAuthData credentials = new UserAuthData(userAuthData.getUsername(), userAuthData.getPassword());
		credentials.setAccessCode(accessCode);
		// For example, "u" with domain "d" gives "u@d"; a null or empty domain gives just "u".
		String robotUser = (domainName == null || domainName.isEmpty()) ? userName : userName + "@" + domainName;
		try {
			return admin().setServerRobotCredentials(credentials, userAuthData.getUsername(), null, robotUser, password);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public boolean setServerRobotDomainName(String domainName)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
		try {
			return admin().setServerRobotDomainName(userAuthData, domainName);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public RobotUserData getServerRobotUserData()
			throws RemoteServerUnavailableException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			return admin().getServerRobotUserData(userAuthData);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	/**
	 * @param workspaceData the content of the shared workspace
	 */
	@Override
	public boolean saveSharedWorkspace(String workspaceData)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
		try {
			return admin().saveSharedWorkspace(userAuthData, workspaceData);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public void invalidateAllAuthSessions() throws RemoteServerUnavailableException, MsmsAUthenticationFailureException {
		try {
			admin().invalidateAllAuthSessions(userAuthData);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, MishmashMapResponse> performAddSystemsAccountUser(Collection<String> systemsToUpdate, String user, String password, boolean isHex)
			throws RemoteServerUnavailableException, MsmsException {
		try {
			// Unlike most administration calls, these three send a request id and report a
			// request-limit reply as busy.
			MishmashRmiResponse<HashMap<String, MishmashMapResponse>> response = admin().performAddSystemsAccountUser(newRequestId(), systemsToUpdate, user,
					password, isHex, userAuthData);
			return response == null ? null : response.getInnerData();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, MishmashMapResponse> performUpdateSystemsAccountUser(Collection<String> systemsToUpdate, String user, String password,
			boolean isHex) throws RemoteServerUnavailableException, MsmsException {
		try {
			MishmashRmiResponse<HashMap<String, MishmashMapResponse>> response = admin().performUpdateSystemsAccountUser(newRequestId(), systemsToUpdate,
					user, password, isHex, userAuthData);
			return response == null ? null : response.getInnerData();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, MishmashMapResponse> performDesignateSystemsAccountUser(Collection<String> systemsToUpdate, String user, String password,
			boolean isHash) throws RemoteServerUnavailableException, MsmsException {
		try {
			MishmashRmiResponse<HashMap<String, MishmashMapResponse>> response = admin().performDesignateSystemsAccountUser(newRequestId(),
					systemsToUpdate, user, password, isHash, userAuthData);
			return response == null ? null : response.getInnerData();
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public boolean importCapacityData(String zipPath) throws RemoteException, MsmsException {
		try {
			return admin().importCapacityData(zipPath, userAuthData);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public AbstractCapacityDataManager.OpStatus resetCapacityData(boolean forAll, String... systemIds) throws RemoteException, MsmsException {
		try {
			return admin().resetCapacityData(forAll, systemIds, userAuthData);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public List<CertificateHolder> getCertificates() throws RemoteServerUnavailableException, MsmsException {
		try {
			return admin().getCertificates(userAuthData);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	/**
	 * Reads the certificates of the key store file here and hands each to the server as PEM under
	 * its alias.
	 */
	@Override
	public boolean importCertificates(String storeFile, String storePass) throws RemoteServerUnavailableException, MsmsException {
		boolean result = true;
		try {
			// A failure to read the file is thrown by readCertificates before anything is sent.
			for (Map.Entry<String, Certificate> certificate : readCertificates(storeFile, storePass).entrySet()) {
				// The DER bytes are Base64-encoded in lines of 64 characters separated by "\n",
				// between the BEGIN and END CERTIFICATE lines.
				String pem = "-----BEGIN CERTIFICATE-----\n"
						+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificate.getValue().getEncoded())
						+ "\n-----END CERTIFICATE-----\n";
				// Each certificate goes in its own call. Importing continues after a false, and
				// the result is true only when every call returned true. A connection failure
				// part-way leaves the earlier certificates already imported on the server.
				result = admin().importCertificates(userAuthData, certificate.getKey(), pem) && result;
			}
		} catch (CertificateEncodingException e) {
			throw new MsmsException("Failed to import certificates from " + storeFile, e);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
		return result;
	}

	@Override
	public ScriptUtil.ScriptResult importServerCertificate(String filePath, String type) throws RemoteException, MsmsException {
		try {
			return admin().importServerCertificate(userAuthData, filePath, type);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean removeCertificate(String alias, boolean isServerCert) throws RemoteServerUnavailableException, MsmsException {
		try {
			return admin().removeCertificate(userAuthData, alias, isServerCert);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public boolean acceptCertificate(Certificate cert, String hostname, boolean permanent) throws RemoteServerUnavailableException, MsmsException {
		try {
			return admin().acceptCertificate(userAuthData, cert, hostname, !permanent);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<String, List<CertificateErrorHolder.CertificateError>> getAllCertificatesProblems() throws RemoteServerUnavailableException, MsmsException {
		try {
			return admin().getAllCertificatesProblems(userAuthData);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public List<CertificateErrorHolder.CertificateError> getSystemCertificateError(String systemId) throws RemoteServerUnavailableException, MsmsException {
		try {
			return admin().getSystemCertificateError(userAuthData, systemId);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public void setSMTPConfiguration(SMTPConfiguration config) throws RemoteServerUnavailableException, MsmsException {
		try {
			admin().setSMTPConfiguration(config);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public SMTPConfiguration getSMTPConfiguration() throws RemoteServerUnavailableException, MsmsException {
		try {
			return admin().getSMTPConfiguration();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public void sendMail(String to, String content) throws RemoteServerUnavailableException, MsmsException {
		try {
			admin().sendMail(to, content);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Certificate[] getSystemCertificate(String systemId) throws RemoteServerUnavailableException, MsmsException {
		try {
			return admin().getSystemCertificate(userAuthData, systemId);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public void backupDatabase(String targetDirectoryPath) throws MsmsException, RemoteException {
		try {
			// Goes through manager() and not admin(), and rethrows the original RemoteException
			// after lost().
			manager().backupDatabase(targetDirectoryPath);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	// ------------------------------------------------------------------ ICompatibility

	@Override
	public String getServerVersion() throws RemoteServerUnavailableException {
		try {
			return comp().getServerVersion();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public boolean getServerIsStandaloneApplication() throws RemoteServerUnavailableException {
		try {
			return comp().getServerIsStandaloneApplication();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	/**
	 * @param addVersionDetails add the server version in brackets
	 */
	@Override
	public String getServerAPI(boolean addVersionDetails) throws RemoteServerUnavailableException, MsmsException {
		try {
			// Two separate remote calls, each of which may trigger a reconnect. With
			// addVersionDetails the text reads "A (V)", where A is the API and V the version.
			String api = comp().getServerAPI();
			if (addVersionDetails) {
				api = api + " (" + comp().getServerVersion() + ")";
			}
			return api;
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	/**
	 * A full file, or the first chunk of a file, replaces the file on the server; later chunks are
	 * appended.
	 */
	@Override
	public void putExportedFileContents(FileDataChunk fileDataChunk, boolean isFullFile)
			throws RemoteServerUnavailableException, MsmsAUthenticationFailureException {
		try {
			// The append flag is true only for a partial chunk past offset 0. For example, offset
			// 0 gives false (replace), and a non-full chunk at offset 4096 gives true (append).
			comp().putExportedFileContents(newRequestId(), fileDataChunk, !isFullFile && fileDataChunk.getOffset() > 0);
		} catch (MsmsRequestLimitReachedException e) {
			throw busy();
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public Map<ICompatibilityAuth.UpgradeCode, String> upgradeServer(String binFileFullPath) throws RemoteServerUnavailableException, MsmsException {
		try {
			// A request-limit reply is not told apart here; every RemoteException goes through
			// unavailable().
			return comp().upgradeServer(userAuthData, binFileFullPath);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	@Override
	public String getLastUpgradeLogContents() throws RemoteServerUnavailableException, MsmsException {
		try {
			return comp().getLastUpgradeLogContents(userAuthData);
		} catch (RemoteException e) {
			throw unavailable(e);
		}
	}

	// ------------------------------------------------------------------ IMsmsDebug

	private IMsmsDebugAuth debug() throws RemoteException {
		// The RemoteException thrown when offline is not a ServerException, so the callers' lost()
		// treats it as a lost connection. Because the proxy is already offline, setDisconnected
		// only reassigns the disconnected values and sends no callback.
		ensureConnected();
		IMsmsDebugAuth current = debug;
		if (current == null) {
			throw new RemoteException(REMOTE_SERVER_IS_NOT_AVAILABLE);
		}
		return current;
	}

	@Override
	public String DEBUG_queryObjects(String machineId, String query)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			// Each DEBUG call sends the credentials and rethrows the original RemoteException
			// after lost().
			return debug().DEBUG_queryObjects(userAuthData, machineId, query);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean DEBUG_queryObjectsToFile(String machineId, String fileName)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			return debug().DEBUG_queryObjectsToFile(userAuthData, machineId, fileName);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public boolean DEBUG_queryObjectsForAllMachinesToFile(String fullFilePath)
			throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			return debug().DEBUG_queryObjectsForAllMachinesToFile(userAuthData, fullFilePath);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public void DEBUG_dumpStatisticsToLog() throws RemoteException, MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		try {
			debug().DEBUG_dumpStatisticsToLog(userAuthData);
		} catch (RemoteException e) {
			throw lost(e);
		}
	}
}
