/*
 * Serves as the JUnit rule that the other tests share for a server home. before creates the root
 * and a data folder and points msms.server.home at the root. startStandIn and newSystem start
 * servers and systems and remember them. after closes the systems' connections, then stops the
 * servers, then lets TemporaryFolder delete the folder.
 */
package com.obtaren.msms;

import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemThread;
import com.obtaren.core.state.SystemsManager;
import com.obtaren.ssl.SSLCertificatesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.TemporaryFolder;

import stubs.StorageSystemStandIn;

/**
 * Test fixture, not a test: a JUnit rule (or class rule) making a temporary server home with a
 * data folder and pointing msms.server.home at it; the storage-system stand-ins and systems it
 * starts are stopped after the test. The property is not put back: every test class runs in a
 * JVM of its own (see the pom), and a server thread still saving after the test must not fall
 * back to the working directory.
 */
public class TestHome extends TemporaryFolder {

	/**
	 * Every server started here, so that after can stop those a test left running.
	 */
	private final List<StorageSystemStandIn> standIns = new ArrayList<StorageSystemStandIn>();
	private final List<SystemState> systems = new ArrayList<SystemState>();

	@Override
	protected void before() throws Throwable {
		// Creates the root first, since the data folder and the property both depend on it.
		super.before();
		newFolder("data");
		System.setProperty("msms.server.home", getRoot().getPath());
	}

	@Override
	protected void after() {
		// Connections close before the servers stop, and both happen before the folder is deleted,
		// so nothing is still writing into a deleted home.
		for (SystemState system : systems) {
			system.closeConnections();
		}
		for (StorageSystemStandIn standIn : standIns) {
			standIn.stop();
		}
		super.after();
	}

	/** A stand-in with its default data on the port (0: a free one); its key is self-signed. */
	public StorageSystemStandIn startStandIn(int port) throws Exception {
		// A trust-all policy, so the self-signed key of the server is accepted.
		SSLCertificatesManager.initWithTrustAllPolicy();
		StorageSystemStandIn standIn = new StorageSystemStandIn(null);
		standIn.start(port);
		// Registered even if the test stops it itself, so after always stops it.
		standIns.add(standIn);
		return standIn;
	}

	/** The stand-in as a system read by user admin with this password, without a monitor. */
	public SystemState newSystem(StorageSystemStandIn standIn, final String password) {
		// One localhost address with the server's real port, which start has already resolved when
		// 0 was asked for.
		SystemConfigurationState conf = new SystemConfigurationState(new String[] { "127.0.0.1:" + standIn.getPort() });
		// An anonymous SystemThread supplies user admin, the password and no access code, never
		// fails on SSL errors, has no SystemsManager and leaves the periodic hooks empty; only its
		// SystemState is kept.
		SystemState system = new SystemThread(conf, "test") {
			protected String getUserPassword() {
				return password;
			}

			protected String getUsername() {
				return "admin";
			}

			protected String getAccessCode() {
				return null;
			}

			protected boolean _shouldFailWithSslError() {
				return false;
			}

			protected SystemsManager getSystemsManager() {
				return null;
			}

			protected void doStuffDuringStateUpdateInterval(long interval) {
			}

			protected void handleSystemDeath() {
			}

			protected void refreshSystemStatus() {
			}
		}.getSystem();
		// Remembered so that after closes its connections.
		systems.add(system);
		return system;
	}
}
