/*
 * Checks that a DistributedMsmsMonitor writes its monitored systems to data/systems.xml under the
 * test home, in a form valid against the systems schema, and that a new monitor started afterwards
 * loads them again; a second test checks FilePersistentResource's backup step. Each monitor gets
 * an in-memory shared-systems handler and fixed credentials, is recorded for tearDown, and is
 * polled by the two wait helpers until a system is LOADED or the file names the expected text.
 */
package com.obtaren.msms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.state.MonitoringState.State;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.TestHome;
import com.obtaren.msms.engine.tasks.distributedSystems.ISharedSystemsHandler;
import com.obtaren.msms.persistency.FilePersistentResource;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * The monitored systems are kept in systems.xml and monitored again after a restart.
 */
public class SystemsPersistenceTest {

	/**
	 * Id the monitor reports for the system at the StorageSystemStandIn's port; the restarted
	 * monitor is never given an address, so it is waited on by this id alone.
	 */
	private static final String SYSTEM_ID = "standin-1:7800001:2810:214";
	private static final long TIMEOUT = 20000;

	@Rule
	public TestHome home = new TestHome();

	private StorageSystemStandIn standIn;
	/**
	 * Every monitor started, stopped in tearDown; a test that stops one itself removes it first so
	 * it is not stopped twice.
	 */
	private final List<MsmsMonitor> monitors = new ArrayList<MsmsMonitor>();

	@Before
	public void setUp() throws Exception {
		standIn = home.startStandIn(0);
	}

	@After
	public void tearDown() {
		for (MsmsMonitor monitor : monitors) {
			monitor.stopMonitor();
		}
	}

	/** The monitor as the RMI server makes it, with the shared systems kept in memory. */
	private MsmsMonitor startMonitor() throws Exception {
		// The handler keeps addresses in an insertion-ordered set, so a repeated address is stored
		// once; each method is synchronized and getAllIPs returns a copy, and a fresh handler per
		// monitor means a restarted monitor starts with no addresses.
		MsmsMonitor monitor = new DistributedMsmsMonitor(new ISharedSystemsHandler() {
			private final Set<String> ips = new LinkedHashSet<String>();

			public synchronized List<String> getAllIPs() {
				return new ArrayList<String>(ips);
			}

			public synchronized boolean addIPs(List<String> list) {
				ips.addAll(list);
				return true;
			}

			public synchronized boolean addIP(String ip) {
				ips.add(ip);
				return true;
			}

			public synchronized boolean remove(List<String> list) {
				ips.removeAll(list);
				return true;
			}
		}) {
			@Override
			public String getUsername() {
				return "admin";
			}

			@Override
			public String getPassword() {
				return "adminadmin";
			}

			@Override
			public String getAccessCode() {
				return null;
			}
		};
		// Recorded before initMonitor so tearDown still stops it if initialisation throws.
		monitors.add(monitor);
		monitor.initMonitor();
		return monitor;
	}

	/**
	 * Polls every 50 ms until the monitor has the system and its state is LOADED; a missing system
	 * counts as not yet loaded, and after TIMEOUT ms an AssertionError names the id.
	 */
	private static void waitUntilLoaded(MsmsMonitor monitor, String id) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			SystemState system = monitor.getSystem(id);
			if (system != null && system.getState() == State.LOADED) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(id + " not loaded");
	}

	/**
	 * Returns the whole UTF-8 content once the file exists and contains the text, so a caller can
	 * wait for a write that has not happened yet; a file that never appears or never matches fails
	 * after TIMEOUT ms.
	 */
	private static String waitForFile(File file, String text) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			if (file.exists()) {
				String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				if (content.contains(text)) {
					return content;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(file + " does not name " + text);
	}

	@Test
	public void monitoredSystemIsKeptAndComesBackAfterARestart() throws Exception {
		MsmsMonitor first = startMonitor();
		String id = first.addSystem("127.0.0.1:" + standIn.getPort());
		waitUntilLoaded(first, id);

		File systemsFile = new File(home.getRoot(), "data/systems.xml");
		String content = waitForFile(systemsFile, "id=\"" + SYSTEM_ID + "\"");
		assertTrue(content, content.contains("port=\"" + standIn.getPort() + "\""));
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(new StreamSource(getClass().getResourceAsStream("/conf/systems-schema.xsd"))).newValidator()
				.validate(new StreamSource(new StringReader(content)));
		// Taken out of the list before stopping so tearDown does not stop it again.
		monitors.remove(first);
		first.stopMonitor();

		MsmsMonitor second = startMonitor();
		waitUntilLoaded(second, SYSTEM_ID);

		// the same monitor, stopped and started again, still saves its systems
		assertTrue(systemsFile.delete());
		// The file was deleted first, so the next wait can only pass on a fresh write after the
		// removal, not on content already there.
		assertTrue(second.removeSystem(SYSTEM_ID));
		waitForFile(systemsFile, "<systems");
		second.stopMonitor();
		// Restarted on the same object: the file, deleted again below, must be written once more
		// after addSystem for the last wait to pass.
		second.initMonitor();
		assertTrue(systemsFile.delete());
		second.addSystem("127.0.0.1:" + standIn.getPort());
		waitForFile(systemsFile, "id=\"" + SYSTEM_ID + "\"");
	}

	@Test
	public void backupIsKeptWhenThereIsNoSystemsFileToBackUp() throws Exception {
		File backup = new File(home.getRoot(), "data/systems.xml.backup");
		Files.write(backup.toPath(), "<systems/>".getBytes(StandardCharsets.UTF_8));
		FilePersistentResource resource = new FilePersistentResource();
		resource.setPersistentIdentifier("systems.xml");

		// No systems.xml exists in data, so there is nothing to copy; the backup written above
		// must come through with its content unchanged.
		resource.backupCurrent();

		assertEquals("<systems/>", new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
	}
}
