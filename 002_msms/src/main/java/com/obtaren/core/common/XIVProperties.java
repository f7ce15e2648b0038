/*
 * Reads the fixed list of monitored systems from an XML file and hands each one to an XIVSystems
 * collection. getSystemsPath picks the folder: the server setting when present, otherwise the conf
 * folder of the server home. buildSystems parses the file with the shared XMLParser and turns each
 * system element into an address array and an optional id. It then adds one
 * SystemConfigurationState per system. A missing or unreadable file adds nothing, and a bad system
 * is skipped without stopping the others.
 */
package com.obtaren.core.common;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.common.xml.XMLParser;
import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.XIVSystems;

/**
 * The fixed list of systems to monitor: the file NAME.xml (the name the systems manager sets, e.g.
 * xiv-systems) in the systems folder, laid out as the persistent systems file:
 * &lt;systems&gt;&lt;system id="..."&gt;&lt;address ip="..." port="..."/&gt;...&lt;/system&gt;...&lt;/systems&gt;.
 * The id is optional. The file is optional too: without it no system is added from it.
 */
public class XIVProperties {

	private static final Logger log = Logger.getLogger(XIVProperties.class);

	/** Setting naming the systems folder; by default the conf folder of the server home. */
	static final String SYSTEMS_PATH_PROPERTY = "xiv_systems_path";

	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static final XIVProperties instance = new XIVProperties();

	private XIVProperties() {
	}

	public static XIVProperties getInstance() {
		return instance;
	}

	public String getSystemsPath() {
		String path = MSMSConf.getConf().getProperty(SYSTEMS_PATH_PROPERTY);
		// An empty setting counts as unset, so the default folder applies.
		if (path != null && !path.isEmpty()) {
			return path;
		}
		String home = MSMSConf.getMsmsServerHome();
		// Without a server home the relative path "conf" is returned, which resolves against the
		// process working folder.
		return home == null ? "conf" : home + File.separator + "conf";
	}

	/**
	 * Adds a configuration to systems for every system of the file; a system without an address,
	 * or with a bad one, is logged and skipped.
	 */
	public static void buildSystems(String path, String fileName, XIVSystems systems) {
		// The .xml suffix is added only when missing, so "xiv-systems" and "xiv-systems.xml" name
		// the same file.
		File file = new File(path, fileName.endsWith(".xml") ? fileName : fileName + ".xml");
		if (!file.isFile()) {
			log.info("No systems file " + file + "; no system is added from it");
			return;
		}
		XMLParser parser = XMLMachine.getXmlparser();
		Object doc;
		try {
			// getXMLDoc closes the stream itself, also when parsing fails, so nothing here needs
			// to close it.
			doc = parser.getXMLDoc(new FileInputStream(file));
		} catch (Exception e) {
			log.error("Failed to read systems file " + file, e);
			return;
		}
		for (Object system : parser.getAllRootElements(doc, "system")) {
			List<String> addresses = new ArrayList<String>();
			for (Object address : parser.getAllSonElements(system, "address")) {
				String ip = parser.getElementAttributeValue(address, "ip");
				String port = parser.getElementAttributeValue(address, "port");
				if (ip != null && !ip.isEmpty()) {
					// An address is the ip alone when there is no port, else ip:port. An ip
					// holding a colon is bracketed so that the last colon stays the port
					// separator; e.g. ip fe80::1 with port 7778 gives [fe80::1]:7778. Address
					// elements without an ip are dropped.
					addresses.add(port == null || port.isEmpty() ? ip : (ip.indexOf(':') >= 0 ? "[" + ip + "]" : ip) + ":" + port);
				}
			}
			String id = parser.getElementAttributeValue(system, "id");
			try {
				systems.addSystem(new SystemConfigurationState(addresses.toArray(new String[addresses.size()]), id));
			} catch (IllegalArgumentException e) {
				log.error("Skipping system " + id + " of " + file + ": " + e.getMessage());
			}
		}
		// The count is the size of systems after the loop, so it also includes systems the
		// collection held before the call.
		log.info("read " + systems.size() + " systems from " + file);
	}
}
