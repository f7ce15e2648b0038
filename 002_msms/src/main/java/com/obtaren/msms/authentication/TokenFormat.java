/*
 * Builds and parses machine authentication tokens of the form machines~millis, where the machine
 * names are joined by commas. createToken writes that form with the current time, and the two
 * getters split already decoded text back into its machine set and its time.
 */
package com.obtaren.msms.authentication;

import java.util.Collection;
import java.util.HashSet;

/**
 * 
 * Auxiliary class for creating of Machines authentication token.
 * 
 * Format: "AUTHENTICATED_MACHINES_PART" + SEPARATOR + "AUTHENTICATION_TIME"
 *
 */
class TokenFormat
{
	/**
	 * Returns the Authentication Time part of the given decoded token.
	 */
	public static long getAuthenticationTime(String decodedToken)
	{
		// A null token gives -1; text without ~ throws ArrayIndexOutOfBoundsException, and a
		// non-numeric time throws NumberFormatException.
		if(decodedToken == null)
		{
			return -1;
		}
		
		return Long.valueOf(decodedToken.split(getSeparator())[1]);
	}

	/**
	 * Returns the list of authenticated machines part of the given decoded token.
	 */
	public static Collection<String> getAuthenticatedMachinesFromToken(String decodedToken)
	{
		// A HashSet drops duplicate machine names and does not keep the token's order.
		Collection<String> machinesCollection = new HashSet<String>();
		
		String machinesPart = decodedToken.split(getSeparator())[0];
		String[] machinesArray = machinesPart.split(getMachinesPartSeparator());
		
		for(String machine : machinesArray)
		{
			// Skips empty names, such as the single empty string that splitting an empty machine
			// part yields, or the gap between doubled commas.
			if(!machine.isEmpty())
			{
				machinesCollection.add(machine);
			}
		}
		
		return machinesCollection;
	}
	
	/**
	 * Creates a token string containing the authenticated machines and the system current time
	 */
	public static String createToken(Collection<String> machinesToAuthenticate)
	{
		// Example: machines [a, b] created at time 1000 give a,b~1000; an empty collection gives
		// ~1000.
		return createAuthenticatedMachinesPart(machinesToAuthenticate) + getSeparator() + String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * Creates a string of authenticated machines separated by the machines part separator
	 */
	private static String createAuthenticatedMachinesPart(Collection<String> machines)
	{
		String machinesPrefix = "";
		
		for(String machine: machines)
		{
			machinesPrefix += machine + getMachinesPartSeparator();
		}
		
		if(machinesPrefix.length() > 0)
		{
			machinesPrefix = machinesPrefix.substring(0, machinesPrefix.length() - 1); //remove last comma.
		}
		
		return machinesPrefix;
	}
	
	private static String getMachinesPartSeparator()
	{
		return ",";
	}

	/**
	 * Returns the separator between the Authenticated Machines part and the Authentication Time part.
	 */
	private static String getSeparator()
	{
		return "~";
	}

}
