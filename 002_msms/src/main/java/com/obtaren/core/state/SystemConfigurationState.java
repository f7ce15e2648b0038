/*
 * Parses the configured addresses of one system into parallel host and port arrays, giving each
 * address without a port DEFAULT_PORT. It also holds the identity that SystemState.load writes
 * back once the system reports it. getMachineIPs and address turn a host and port back into the
 * shown form, bracketing an IPv6 host only when a port is added. The identity fields are volatile,
 * so readers on other threads see the latest values without a lock; the address arrays are fixed
 * after construction.
 */
package com.obtaren.core.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What is configured and known of one monitored system: the addresses it is reached at (host and
 * listen port each), its id, name, serial and model, and the alternative name shown for it in
 * place of the name and addresses the system reports, when one is set.
 * <p>
 * Until the system tells its own id and name, the first address stands for both ("host:port").
 */
public class SystemConfigurationState implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Listen port of a system whose address names none. */
	public static final int DEFAULT_PORT = 7778;

	/**
	 * Parallel to listenPorts: entry i of each makes one address, and hosts are kept without
	 * brackets.
	 */
	private final String[] machineIPs;
	private final int[] listenPorts;
	private volatile String machineId;
	private volatile String machineName;
	private volatile String machineSerial = null;
	private volatile Object machineModel = null;
	private volatile String alternativeName = null;

	/**
	 * @param addresses the system's addresses, each "host" or "host:port" ("[v6 address]:port"
	 *            for an IPv6 address with a port); at least one
	 */
	public SystemConfigurationState(String[] addresses) {
		this(addresses, null);
	}

	/**
	 * @param machineId the id the system was known by (as kept in the systems file), or null when
	 *            not known yet
	 */
	public SystemConfigurationState(String[] addresses, String machineId) {
		List<String> hosts = new ArrayList<String>();
		List<Integer> ports = new ArrayList<Integer>();
		if (addresses != null) {
			for (String address : addresses) {
				// Null or blank entries are skipped; if nothing is left, the constructor throws.
				if (address == null || address.trim().isEmpty())
					continue;
				parseAddress(address.trim(), hosts, ports);
			}
		}
		if (hosts.isEmpty())
			throw new IllegalArgumentException("no address given for the system");
		this.machineIPs = hosts.toArray(new String[hosts.size()]);
		this.listenPorts = new int[ports.size()];
		for (int i = 0; i < listenPorts.length; i++)
			listenPorts[i] = ports.get(i);
		// Example: {"hostA", "hostB:7780"} gives hosts hostA and hostB with ports 7778 and 7780;
		// the name, and the id when none or an empty one is given, start as "hostA:7778".
		String first = machineIPs[0] + ":" + listenPorts[0];
		this.machineId = (machineId == null || machineId.isEmpty()) ? first : machineId;
		this.machineName = first;
	}

	private static void parseAddress(String address, List<String> hosts, List<Integer> ports) {
		String host = address;
		int port = DEFAULT_PORT;
		int colon = address.lastIndexOf(':');
		boolean bracketed = address.startsWith("[");
		// A colon splits off the port only for "host:port" and "[v6]:port"; a bare IPv6 address
		// has several colons and no port.
		if (colon > 0 && (bracketed ? address.charAt(colon - 1) == ']' : address.indexOf(':') == colon)) {
			// Examples: "hostA:7780" splits into hostA and 7780, and "[::1]:7780" into ::1 and
			// 7780; "::1" has two colons and keeps the default port.
			String portText = address.substring(colon + 1);
			try {
				port = Integer.parseInt(portText);
				host = address.substring(0, colon);
			} catch (NumberFormatException e) {
				// A port part that is not a number, such as "hostA:" or "hostA:x", makes the whole
				// configuration fail.
				throw new IllegalArgumentException("bad port in system address |" + address + "|");
			}
		}
		// Brackets are also stripped from a bracketed host given without a port, such as "[::1]".
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		hosts.add(host);
		ports.add(port);
	}

	/**
	 * @return the system's addresses as they are shown and looked up: the host alone at the
	 *         default port, else "host:port"
	 */
	public String[] getMachineIPs() {
		String[] addresses = new String[machineIPs.length];
		for (int i = 0; i < addresses.length; i++)
			addresses[i] = address(machineIPs[i], listenPorts[i]);
		return addresses;
	}

	/**
	 * @return the address of a host and listen port as getMachineIPs gives it
	 */
	public static String address(String host, int port) {
		// Examples: ("hostA", 7778) gives "hostA"; ("hostB", 7780) gives "hostB:7780"; ("::1",
		// 7780) gives "[::1]:7780".
		if (port == DEFAULT_PORT)
			return host;
		return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
	}

	public int getMachineIPsCount() {
		return machineIPs.length;
	}

	public String getMachineIP(int i) {
		return machineIPs[i];
	}

	public int getListenPort(int i) {
		return listenPorts[i];
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public String getMachineSerial() {
		return machineSerial;
	}

	public void setMachineSerial(String machineSerial) {
		this.machineSerial = machineSerial;
	}

	/**
	 * @return the system's model as it reports it (a String), or null when not known yet
	 */
	public Object getMachineModel() {
		return machineModel;
	}

	public void setMachineModel(Object machineModel) {
		this.machineModel = machineModel;
	}

	public boolean isUseAlternativeName() {
		// An empty alternative name counts as none.
		return alternativeName != null && !alternativeName.isEmpty();
	}

	public String getAlternativeNameForSystem() {
		return alternativeName;
	}

	/**
	 * @param alternativeName shown in place of the system's name and addresses; null for none
	 */
	public void setAlternativeName(String alternativeName) {
		this.alternativeName = alternativeName;
	}

	@Override
	public String toString() {
		// Lists every address as host:port, even at the default port and without brackets, e.g.
		// "alpha (alpha:77::B) at hostA:7778, hostB:7780".
		StringBuilder sb = new StringBuilder(machineName).append(" (").append(machineId).append(")");
		for (int i = 0; i < machineIPs.length; i++)
			sb.append(i == 0 ? " at " : ", ").append(machineIPs[i]).append(':').append(listenPorts[i]);
		return sb.toString();
	}
}
