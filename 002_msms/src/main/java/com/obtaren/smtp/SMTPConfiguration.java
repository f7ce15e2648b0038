/*
 * Serializable snapshot of SMTP settings that holds the recipients as a list of trimmed addresses;
 * only the constructor sets values.
 */
package com.obtaren.smtp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * SMTP settings as they travel between the server and its clients.
 */
public class SMTPConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean enabled;
	private String ip;
	private int port;
	private String user;
	private String pass;
	private String fromAddress;
	/**
	 * Starts empty, so a null destinations array gives an empty list rather than null.
	 */
	private List<String> destinations = new ArrayList<String>();

	/**
	 * @param destinations recipient addresses; null and blank entries are left out
	 */
	public SMTPConfiguration(boolean enabled, String ip, int port, String user, String pass, String fromAddress,
			String[] destinations) {
		this.enabled = enabled;
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.pass = pass;
		this.fromAddress = fromAddress;
		if (destinations != null) {
			for (String destination : destinations) {
				if (destination != null && !destination.trim().isEmpty()) {
					// Trimmed, so " a@b " is kept as "a@b".
					this.destinations.add(destination.trim());
				}
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getIP() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	/**
	 * Returns the list itself, not a copy, so changes to it reach this object.
	 */
	public List<String> getDestinations() {
		return destinations;
	}
}
