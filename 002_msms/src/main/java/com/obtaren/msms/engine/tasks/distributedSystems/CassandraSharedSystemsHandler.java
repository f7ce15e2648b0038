/*
 * Implements the shared-systems handler as follows: getAllIPs returns null, and addIPs and remove
 * return false whatever they are given. addIP wraps its single ip in a one-element list and
 * delegates to addIPs.
 */
package com.obtaren.msms.engine.tasks.distributedSystems;

import java.util.LinkedList;
import java.util.List;

public class CassandraSharedSystemsHandler implements ISharedSystemsHandler
{
	private String			IPS_FIELD	= "ips";

	private static String	CF			= "Systems";
	public static String	PREFIX		= "SYS~";
	/**
	 * PREFIX followed by two tildes, giving "SYS~~~".
	 */
	public static String	LAST		= PREFIX + "~~";

	public CassandraSharedSystemsHandler( String keyspace )
	{
	}

	@Override
	public List< String > getAllIPs()
	{
		return null;
	}

	@Override
	public boolean addIPs( List< String > ips )
	{
		return false;
	}

	@Override
	public boolean remove( List< String > ips )
	{
		return false;
	}

	@Override
	public boolean addIP( String ip )
	{
		List< String > l = new LinkedList< String >();
		l.add( ip );
		return addIPs( l );
	}

}
