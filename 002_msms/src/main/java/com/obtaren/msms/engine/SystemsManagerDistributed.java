/*
 * Keeps the monitored systems in step with a shared storage and a local XML file. Adding a system
 * first reserves its "~"-joined IP string in the shared storage, and removing one first releases
 * it there; only then does the base manager change its own maps. Alongside the base maps it keeps
 * a change-indexed map from IP string to SystemThread, and a map from authenticator id to machine
 * ids, which drives auth-failure propagation. The inner container writes every system to
 * systems.xml when marked dirty and reloads it, or its backup, at start-up.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.AddSystem;
import com.obtaren.core.state.ISystemStateChangeListener;
import com.obtaren.core.state.MonitoringState;
import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemThread;
import com.obtaren.msms.Tracer;
import com.obtaren.msms.engine.tasks.distributedSystems.ISharedSystemsHandler;
import com.obtaren.msms.persistency.IPersistentContainer;
import com.obtaren.msms.persistency.IPersistentResource;
import com.obtaren.msms.persistency.PersistentManager;
import com.obtaren.xml.XMLBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SystemsManagerDistributed extends SystemsManager {

	/**
	 * Configuration key: when its value parses as true, initFromPersistent skips loading systems
	 * from the file.
	 */
	public static final String IGNORE_PERSISTENT_SYSTEMS = "ignore_persistent_systems";

	// element names
	public static final String SYSTEMS_ELEMENT = "systems";

	/**
	 * Element and attribute names shared by encodeSystem, which writes the file, and
	 * SystemSaxHandler, which reads it back, so both sides stay in the same layout.
	 */
	public static final String SYSTEM_ELEMENT = "system";

	public static final String ADDRESS_ELEMENT = "address";

	// attributes
	public static final String IP_ATTRIBUTE = "ip";

	public static final String PORT_ATTRIBUTE = "port";

	/**
	 * Written once per file by encode with the current version; the SAX handler does not read it
	 * back.
	 */
	public static final String VERSION_ELEMENT = "version";

	public static final String SUSPENDED_ELEMENT = "is-suspended";

	/** The unique id of the system */
	public static final String MACHINE_ID_ATT = "id";
	
	/**
	 * Authenticator id to the machine ids using it. The methods here drop a key as soon as its set
	 * becomes empty, and getNumberSystemsSharedByAuthenticator counts the set.
	 */
	protected Map<String, Set<String>> authenticatorIdToSystems = new HashMap<String, Set<String>>();

	/**
	 * A HashMap with a counter that grows on every put and every remove. A caller can snapshot the
	 * keys, keep the returned index and later compare it with getChangeIndex to learn whether the
	 * map may have changed. It has no locking of its own; every use in the outer class sits inside
	 * a method synchronized on the manager.
	 */
	class MapWithChangeIndex<K, V>{
		private Map<K,V> data = new HashMap<K,V>();
		private long index = 0;
		
		public long getChangeIndex(){
			return index;
		}
		
		/**
		 * Replaces the caller's collection contents with the current keys and returns the index
		 * matching that snapshot.
		 */
		public long getAllKeys(Collection<K> keys) {
			keys.clear();
			keys.addAll(data.keySet());
			return index;
		}

		/**
		 * The index is bumped even when the key is absent, so an unchanged index proves no put or
		 * remove happened since the snapshot.
		 */
		public V remove(K key) {
			index++;
			return data.remove(key);
		}

		public V get(K key) {
			return data.get(key);
		}

		public void put(K key, V value) {
			data.put(key, value);
			index++;
		}
	}
	/**
	 * Implement a fast way to query by ips or report IP that is already shared
	 * by another machine.
	 */
	private MapWithChangeIndex<String, SystemThread> monitoredIps = new MapWithChangeIndex<String, SystemThread>();

	/**
	 * Shared storage of IP strings; its add and remove must succeed before this manager changes
	 * any local state.
	 */
	private ISharedSystemsHandler sharedSystemsHandler;

	/**
	 * Registered with PersistentManager in the constructor, which lets that manager see its dirty
	 * state and dump it.
	 */
	SystemsPersistentContainer persistentContainer = new SystemsPersistentContainer();

	public SystemsManagerDistributed(DistributedMsmsMonitor monitor, ISharedSystemsHandler sharedSystemsHandler) {
		super(monitor);
		this.sharedSystemsHandler = sharedSystemsHandler;
		PersistentManager.getInstance().addContainer(persistentContainer);
	}

	@Override
	public void initFromPersistent() {
		if (shouldInitializeFromPersistent())
			persistentContainer.initializeFromPersistent();
	}


	public synchronized long getMonitoredIps(Set<String> ips) {
		return monitoredIps.getAllKeys(ips);
	}

	public synchronized long getChangeIndex() {
		return monitoredIps.getChangeIndex();
	}

	/**
	 * Order matters: the IPs are released in shared storage first, and if that fails null is
	 * returned with nothing changed locally. Only after that are the local IP keys, the base maps
	 * and the auth map updated. The container is marked changed even when the base remove returns
	 * null.
	 */
	@Override
	public synchronized SystemState remove(SystemThread st) {
		Tracer.info(SystemsManagerDistributed.class).add("Going to remove ips from the shared storage.")
				.add("ips", st.getMonitoredIps()).flush();

		boolean isOk = this.sharedSystemsHandler.remove(st.getMonitoredIps());
		if (!isOk) {
			Tracer.error(SystemsManagerDistributed.class)
					.add("Failed to remove ips from the shared storage.")
					.add("ips", st.getMonitoredIps()).flush();
			return null;
		}
		// The entries of getMonitoredIps are the joined strings attached by generateSystemThread,
		// addSystem or updateMachineMaps, so they match the keys of monitoredIps.
		for (String ip : st.getMonitoredIps())
			this.monitoredIps.remove(ip);

		SystemState removed = super.remove(st);
		// The machine id is dropped from its authenticator's set, and the set itself goes once it
		// is empty.
		if (removed != null) {
			String authId = removed.getAuthenticatorId();
			if (authId != null) {
				Set<String> systems = authenticatorIdToSystems.get(authId);
				if (systems != null) {
					systems.remove(removed.getMachineId());
					if (systems.isEmpty())
						authenticatorIdToSystems.remove(authId);
					if (log.isDebugEnabled()) {
						log.debug("update auth map:" + authenticatorIdToSystems.toString());
					}
				}
			}
		}
		persistentContainer.setContainerChanged();
		return removed;
	}

	/**
	 * The array is joined exactly as at add time, so order counts: {"a","b"} looks up "a~b", while
	 * {"b","a"} looks up "b~a" and finds nothing, returning null.
	 */
	public synchronized SystemState removeByIPs(String[] ips) {
		String ipsAsString = buildIps(ips);
		SystemThread st = this.monitoredIps.get(ipsAsString);
		if (st == null) {
			Tracer.error(SystemsManagerDistributed.class).add("SystemThread was not found for the ips.").add("ips", ipsAsString).flush();
			return null;
		}
		Tracer.info(SystemsManagerDistributed.class).add("remove the system thread matches the ips.")
				.add("ips", ipsAsString).flush();
		return remove(st);
	}

	/**
	 * The IP string is reserved in shared storage before the base add; if the storage refuses, an
	 * MsmsException is thrown and nothing local changes. If the base add throws, the reservation
	 * stays. If a system with the same machine id already exists, the IP string is attached to it
	 * and mapped to it, and the exception is then rethrown.
	 */
	@Override
	public synchronized SystemThread addSystem(SystemConfigurationState oneSystem, ISystemStateChangeListener l)
			throws MsmsException {

		Tracer.info(SystemsManagerDistributed.class).add("Going to add system to the shared storage.")
				.add("ips", oneSystem.getMachineIPs()).flush();
		String ips = buildIps(oneSystem.getMachineIPs());

		if (!this.sharedSystemsHandler.addIP(ips)) {
			Tracer.error(SystemsManagerDistributed.class).add("Failed to add system to the shared storage.")
					.add("ips", ips)
					.flush();
			throw new MsmsException("Failed to add ips to cassandra.", "cassandra error");
		}
		SystemThread st = null;
		try {
			st = super.addSystem(oneSystem, l);
			this.monitoredIps.put(ips, st);
			persistentContainer.setContainerChanged();
		}
		catch (MsmsException e) {
			Tracer.debug(SystemsManagerDistributed.class)
					.add("Caught an exception during add - probably a system already exist - handle it.")
					.add("ips", ips).flush();
			// Looked up by machine id because a failed base add is treated as a duplicate-id case.
			SystemThread existsSystemThread = super.systemsById.get(oneSystem.getMachineId());
			if (existsSystemThread != null) {
				Tracer.debug(SystemsManagerDistributed.class)
						.add("add the ips to the existing SystemThread.").add("ips", ips)
						.flush();
				existsSystemThread.addMonitoredIP(ips);
				this.monitoredIps.put(ips, existsSystemThread);
			}
			throw e;
		}
		Tracer.info(SystemsManagerDistributed.class).add("A new system added.").add("ips", ips).flush();
		return st;
	}

	
	/**
	 * Moves the machine id from the old authenticator's set to the new one, creating the new set
	 * on first use. A null old id, as passed when loading from the file, only adds. The closing
	 * setContainerChanged does nothing while the file is being loaded.
	 */
	@Override
	public synchronized void updateAuthenticatorId(SystemState state, String oldAuthenticatorId) {
		String systemId = state.getMachineId();
		log.info("AuthenticatorId changed = update the auth map. old-authenticator:" + oldAuthenticatorId + " system:" + systemId
				+ " new-authenticator:" + state.getAuthenticatorId());
		if (oldAuthenticatorId != null) {
			Set<String> systems = authenticatorIdToSystems.get(oldAuthenticatorId);
			if (systems != null) {
				systems.remove(systemId);
				if (systems.isEmpty())
					authenticatorIdToSystems.remove(oldAuthenticatorId);
			}
		}
		String newAuthenticatorId = state.getAuthenticatorId();
		if (newAuthenticatorId != null) {
			Set<String> systems = authenticatorIdToSystems.get(newAuthenticatorId);
			if (systems == null) {
				systems = new HashSet<String>();
				authenticatorIdToSystems.put(newAuthenticatorId, systems);
			}
			systems.add(systemId);
		}
		if (log.isDebugEnabled()) {
			log.debug("update auth map:" + authenticatorIdToSystems.toString());
		}

		// since the auth config has changed - dump to the persistent.
		setContainerChanged();
	}

	
	/**
	 * Returns at once when the authenticator id is null or empty, or when the flag is false.
	 * Otherwise every other system with the same authenticator that is still in systemsById gets
	 * this system's last state as its auth error; the calling system itself is skipped.
	 */
	@Override
	public synchronized void handleNotAuthorized(SystemState state, boolean shallUpdateOtherSystems) {
		log.info("handle system is not authorized. system:" + state.getMachineId());
		// update other systems with same authenticator
		String authenticatorId = state.getAuthenticatorId();
		if (authenticatorId == null || authenticatorId.isEmpty())
			return;
		if (!shallUpdateOtherSystems)
			return;
		Set<String> systems = authenticatorIdToSystems.get(authenticatorId);
		if (systems == null)
			return;

		for (String system : systems) {
			if (system.equals(state.getMachineId()))
				continue;
			SystemThread st = super.systemsById.get(system);
			if (st == null)
				continue;
			log.info("Notify system that it shall fail on auth. system:" + st.getSystem().getMachineId());
			st.getSystem().setOtherAuthError(state.getS_lastState());
		}
	}

	
	/**
	 * An unknown or fully removed authenticator id yields 0.
	 */
	@Override
	public synchronized int getNumberSystemsSharedByAuthenticator(String authenticatorId) {
		Set<String> systems = authenticatorIdToSystems.get(authenticatorId);
		if (systems == null)
			return 0;
		return systems.size();
	}
	
	@Override
	public void setContainerChanged() {
		persistentContainer.setContainerChanged();
	}



	/**
	 * called when a system id is changed. replaces the old id with the new one
	 * in the systems set of the given authenticator.
	 * 
	 * @param authenticatorId
	 *            the authenticator id of the system.
	 * @param newId
	 *            the new system id.
	 * @param id
	 *            the old system id.
	 */
	@Override
	protected void updateIdChangedOnAuthData(String authenticatorId, String newId, String id) {
		if (authenticatorId == null || authenticatorId.isEmpty())
			return;
		// The checks above need no lock; only reading and changing the shared map is done under
		// the manager's monitor.
		if (newId.equals(id))
			return; // id not changed - nothing to fix.
		synchronized (this) {
			Set<String> systems = authenticatorIdToSystems.get(authenticatorId);
			if (systems == null)
				return;
			// The new id is added only when the old id was present, so a set that never held the
			// old id stays as it is.
			if (systems.remove(id))
				systems.add(newId);
			if (log.isDebugEnabled()) {
				log.debug("update auth map:" + authenticatorIdToSystems.toString());
			}
		}

	}

	/**
	 * When the id of a thread changes to one an existing thread already holds, the old thread's IP
	 * strings move to the returned thread and are mapped to it. If any RuntimeException occurs,
	 * including one from the base method, those IP keys are taken out of monitoredIps and the
	 * exception is rethrown.
	 */
	@Override
	protected synchronized SystemThread updateMachineMaps(SystemState systemState, List<String> monitoredIpsByExistSystemThread) {
		Tracer.debug(SystemsManagerDistributed.class).add("A system changed its id.")
				.add("id", systemState.getMachineId()).flush();

		try {
			SystemThread st = super.updateMachineMaps(systemState, monitoredIpsByExistSystemThread);
			persistentContainer.setContainerChanged();

			if (monitoredIpsByExistSystemThread != null) {
				Tracer.info(SystemsManagerDistributed.class).add("A system thread changed its id to an existing one - add the existing ips to the new.")
						.add("id", systemState.getMachineId())
						.add("old-system-ips", monitoredIpsByExistSystemThread).flush();

				st.addMonitoredIPs(monitoredIpsByExistSystemThread);
				for (String ip : monitoredIpsByExistSystemThread) {
					this.monitoredIps.put(ip, st);
				}
			}
			return st;
		}
		catch (RuntimeException e) {
			if (monitoredIpsByExistSystemThread != null) {
				for (String ip : monitoredIpsByExistSystemThread) {
					this.monitoredIps.remove(ip);
				}
			}
			throw e;
		}
	}

	
	/**
	 * Attaching the joined IP string here is what lets remove later release the same key in shared
	 * storage and in monitoredIps.
	 */
	@Override
	protected SystemThread generateSystemThread(SystemConfigurationState oneSystem) {
		SystemThread st = super.generateSystemThread(oneSystem);
		String ips = buildIps(oneSystem.getMachineIPs());
		Tracer.info(SystemsManagerDistributed.class).add("Create a system thread with ips.").add("ips", ips).flush();
		st.addMonitoredIP(ips);
		return st;
	}

	public static String buildIps(String[] ips) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; (i < ips.length) && (ips[i] != null) && (!ips[i].isEmpty()); i++) {
			if (i > 0)
				sb.append("~");
			sb.append(ips[i]);
		}
		return sb.toString();
	}

	/**
	 * The inverse of buildIps. String.split drops trailing empty strings, and an input of ""
	 * yields a one-element array holding "".
	 */
	public static String[] breakIPs(String ips) {
		return ips.split("~");
	}
	
	/**
	 * Runs under the manager lock, so no add or remove can interleave while each managed thread's
	 * monitored IPs are reset.
	 */
	public synchronized void preventClearingManagedIpsFromDb() {
		for(SystemThread st : this) {
			st.resetMonitoredIps();
		}
	}
	// //////////////////////////////////////////////////////////
	// private classes
	// //////////////////////////////////////////////////////////
	class SystemsPersistentContainer implements IPersistentContainer {

		/**
		 * Set while the file is being loaded so that the adds replayed from the file do not mark
		 * the container dirty and trigger a dump of what was just read.
		 */
		private boolean isDuringInit = false;
		/**
		 * False from the start of a dump until setDumpCompleted is called; while it is false,
		 * shouldBackupCurrent refuses to back up the current file.
		 */
		private boolean isLastDumpReportedSuccess = true;
		private static final String PERSISTENT_SYSTEMS_FILE = "systems.xml";
		private static final String SCHEMA_FILE = "systems-schema.xsd";
		IPersistentResource formatter = PersistentManager
				.createFormatter(PersistentManager.FormatterEnum.FILE);
		/**
		 * getNextTimeToDump reports 0 while this is set and -1 otherwise.
		 */
		boolean isDirty = false;

		/**
		 * Stays null if the schema failed to load; validation is then skipped and the file counts
		 * as valid.
		 */
		private Validator schemaValidator = null;

		/**
		 * Collects one system at a time from SAX events: the system element resets the address
		 * list and reads the id, and the child elements fill in the addresses, the suspension flag
		 * and the auth data. When the system element closes, the system is added and every field
		 * is reset.
		 */
		class SystemSaxHandler implements ContentHandler {
			Collection<String> addresses;
			MsmsMonitor monitor;
			boolean isAuth = true;
			String authReason = null;
			String authenticatorId = null;
			boolean isSuspended = false;
			String id = null;

			public SystemSaxHandler(MsmsMonitor monitor) {
				this.monitor = monitor;
			}

			public void setDocumentLocator(Locator locator) {
			}

			public void startDocument() throws SAXException {
			}

			public void endDocument() throws SAXException {
			}

			public void startPrefixMapping(String prefix, String uri) throws SAXException {
			}

			public void endPrefixMapping(String prefix) throws SAXException {
			}

			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				if (localName.equals(SystemsManagerDistributed.SYSTEM_ELEMENT)) {
					this.addresses = new LinkedList<String>();
					id = atts.getValue(MACHINE_ID_ATT);
				} else if (localName.equals(SystemsManagerDistributed.ADDRESS_ELEMENT)) {
					addresses.add(new String(atts.getValue(IP_ATTRIBUTE) + ":" + atts.getValue(PORT_ATTRIBUTE)));
				} else if (localName.equals(SUSPENDED_ELEMENT))
					isSuspended = "true".equalsIgnoreCase(atts.getValue("value"));
				else if ("auth-data".equals(localName)) {
					String isAuthAsString = atts.getValue("is-auth");
					// Any value other than "false", ignoring case, counts as authorized, and so
					// does a missing attribute.
					this.isAuth = !"false".equalsIgnoreCase(isAuthAsString);
					this.authReason = atts.getValue("not-auth-reasone");
					this.authenticatorId = atts.getValue("authenticator-id");
				}
			}

			/**
			 * For each system, the handler adds it through AddSystem, restores the dumped auth
			 * data, registers its authenticator and suspends it if the file says so. An
			 * MsmsException is logged and parsing goes on with the next system.
			 */
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (qName.equals(SystemsManagerDistributed.SYSTEM_ELEMENT)) {
					try {
						SystemThread st = AddSystem.addSystemFromDump(this.addresses.toArray(new String[this.addresses.size()]),
								monitor.getChangesListener(), monitor.getManagerInstance(), id);
						st.getSystem().setDumpedInfo(authReason, authenticatorId);
						updateAuthenticatorId(st.getSystem(), null);
						if (isSuspended)
							st.getSystem().changeConnectionState(MonitoringState.Transition.SUSPEND);
					} catch (MsmsException e) {
						com.obtaren.core.state.SystemsManager.log.error(e);
					}
					// The fields are reset so the next system element does not inherit this one's
					// auth data, suspension or id.
					isAuth = true;
					this.authReason = null;
					this.authenticatorId = null;
					isSuspended = false;
					id = null;
				}
			}

			public void characters(char[] ch, int start, int length) throws SAXException {
			}

			public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			}

			public void processingInstruction(String target, String data) throws SAXException {
			}

			public void skippedEntity(String name) throws SAXException {
			}
		}

		/**
		 * The file name must be set before any read or write through the formatter.
		 */
		public SystemsPersistentContainer() {
			formatter.setPersistentIdentifier(PERSISTENT_SYSTEMS_FILE);
			initSchemaValidation();
		}

		/**
		 * dump the internal state to the persistent file
		 * 
		 * @throws IOException
		 */
		public void dumpToPersistent() throws IOException {
			// Cleared first, so a dump that fails or is never confirmed blocks backing up the
			// current file.
			isLastDumpReportedSuccess = false;
			formatter.addContent(encode());
		}

		/**
		 * Encode the systems info and return a String representation for it.
		 * 
		 * @return the String representation of the system info
		 */
		private String encode() {
			XMLBuilder xmlBuilder = new XMLBuilder(SYSTEMS_ELEMENT);
			xmlBuilder.startAndCloseElement(VERSION_ELEMENT, "value", PersistentManager.getMsmsVersion());

			Iterator<SystemThread> iter = getIteratorAndResetContainerChanged();
			while (iter.hasNext()) {
				SystemThread st = iter.next();
				encodeSystem(xmlBuilder, st);
			}

			return xmlBuilder.toString();
		}

		/**
		 * Writes the layout that SystemSaxHandler reads: the system with its id attribute, the
		 * auth data, one address per IP with its listen port, then is-suspended.
		 */
		public void encodeSystem(XMLBuilder xmlBuilder, SystemThread st) {
			xmlBuilder.startElement(SYSTEM_ELEMENT, MACHINE_ID_ATT, st.getSystem().getMachineId());
			st.getSystem().encodeAuthData(xmlBuilder);
			SystemConfigurationState sysConfig = st.getSysConfig();
			for (int i = 0; i < sysConfig.getMachineIPsCount(); ++i)
				xmlBuilder.startAndCloseElement(ADDRESS_ELEMENT, IP_ATTRIBUTE, sysConfig.getMachineIP(i), PORT_ATTRIBUTE, Integer
						.toString(sysConfig.getListenPort(i)));
			xmlBuilder.startAndCloseElement(SUSPENDED_ELEMENT, "value", Boolean.toString(st.getSystem().isSuspended()));
			xmlBuilder.closeElement(SYSTEM_ELEMENT);
		}

		/**
		 * set internal state by decoding the persistent file
		 * 
		 * @param isBackup
		 *            true if the the backup file shall be decoded and false if the systems files shall be dencoded
		 */
		public boolean decode(boolean isBackup) {
			String systemsFile = "";
			try {
				systemsFile = formatter.getResourceName(isBackup);
				com.obtaren.core.state.SystemsManager.log.info("Trying to decode systems" + (isBackup ? " backup " : " ") + "file");
				InputStream stream = getPersistentSystemFile(isBackup);
				SystemSaxHandler saxHandler = new SystemSaxHandler(msmsMonitor);
				XMLReader xr = XMLReaderFactory.createXMLReader();
				// do not resolve external entities
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xr.setContentHandler(saxHandler);
				xr.parse(new InputSource(stream));
				// Returns true only when the whole parse finishes. Systems added before a SAX or
				// IO failure stay in the manager.
				return true;
			} catch (FileNotFoundException e) {
				com.obtaren.core.state.SystemsManager.log.warn("systems file " + systemsFile + " was not found", e);
			} catch (SAXException e) {
				com.obtaren.core.state.SystemsManager.log.error("systems file " + systemsFile + " format is invalid", e);
			} catch (IOException e) {
				com.obtaren.core.state.SystemsManager.log.error("Failed to decode systems file " + systemsFile ,e);
			}
			return false;
		}

		private InputStream getPersistentSystemFile(boolean isBackup) throws FileNotFoundException {
			return formatter.getContent(isBackup);
		}

		/**
		 * Initiate the systems list according to the info in the persistence file.
		 */
		public void initializeFromPersistent() {
			boolean decodeFileSucceeded = false;
			try {
				com.obtaren.core.state.SystemsManager.log.info("Initliaze systems from systems persistent file");
				isDuringInit = true;
				decodeFileSucceeded = decode(false);
				if (!decodeFileSucceeded) {
					com.obtaren.core.state.SystemsManager.log.info("Trying to initialize systems from backup file");
					decodeFileSucceeded = decode(true);
					if (!decodeFileSucceeded) {
						com.obtaren.core.state.SystemsManager.log.info("Failed to decode systems backup file");
					}
				}

			} finally {
				isDuringInit = false;
			}
		}

		public long getNextTimeToDump() {
			return isDirty ? 0 : -1;
		}

		/**
		 * Does nothing during loading; otherwise it marks the container dirty and tells
		 * PersistentManager about it.
		 */
		public void setContainerChanged() {
			if (!isDuringInit()) {
				com.obtaren.core.state.SystemsManager.log.info("systems container changed");
				this.isDirty = true;
				PersistentManager.getInstance().containerChanged(this);
			}
		}

		private boolean isDuringInit() {
			return isDuringInit;
		}

		public void resetContainerChanged() {
			this.isDirty = false;
		}

		public IPersistentResource getFormatter() {
			return formatter;
		}

		public boolean isLastDumpSuccessful() {
			return isLastDumpReportedSuccess;
		}

		public void setDumpCompleted() {
			isLastDumpReportedSuccess = true;
		}

		public String getName() {
			return "Systems_persistent_container";
		}

		/**
		 * The current file is backed up only when the last dump was confirmed and the file passes
		 * schema validation.
		 */
		public boolean shouldBackupCurrent() {
			return isLastDumpSuccessful() && isPersistentResourceValid();
		}

		/**
		 * Only a SAXException makes the file invalid. A missing file, an IO error or a missing
		 * validator all count as valid.
		 */
		private boolean isPersistentResourceValid() {
			try {
				if (schemaValidator != null) {
					try (InputStream content = formatter.getContent(false)) {
						schemaValidator.validate(new StreamSource(content));
					}
				}
			} catch (SAXException e) {
				com.obtaren.core.state.SystemsManager.log.error("systems prsistent file is not valid: " + e.getMessage());
				return false;
			} catch (FileNotFoundException e) {
				com.obtaren.core.state.SystemsManager.log.error("systems prsistent file was not found");
			} catch (IOException e) {
				com.obtaren.core.state.SystemsManager.log.error("Failed to validate systems persistent file", e);
			}
			return true;
		}

		/**
		 * Loads the schema from the classpath at /conf/systems-schema.xsd. On a SAXException the
		 * validator stays null.
		 */
		private void initSchemaValidation() {
			SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			Schema schema;
			try {
				schema = factory.newSchema(new StreamSource(SystemsPersistentContainer.class.getResourceAsStream("/conf/"
						+ SCHEMA_FILE)));
				schemaValidator = schema.newValidator();
				// do not access external DTDs or schemas while validating
				schemaValidator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				schemaValidator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			} catch (SAXException e) {
				com.obtaren.core.state.SystemsManager.log.error("Failed to initializa systems schema validation: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * A flag to determine if this manager of the monitor shall be initialized from the persistence layer.
	 * 
	 * @return true if this manager of the monitor shall be initialized from the persistence layer.
	 */
	private boolean shouldInitializeFromPersistent() {
		// Boolean.valueOf is true only for "true" in any case, so any other value of the property
		// lets loading go ahead.
		return !Boolean.valueOf(MSMSConf.getConf().getProperty(IGNORE_PERSISTENT_SYSTEMS, "false"));
	}

	/**
	 * The dirty flag is cleared under the manager lock, and the manager's own iterator is then
	 * returned.
	 */
	public synchronized Iterator<SystemThread> getIteratorAndResetContainerChanged() {
		persistentContainer.resetContainerChanged();
		return this.iterator();
	}
}
