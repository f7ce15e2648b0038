/*
 * Abstracts shared storage of monitored system ips: read the whole list, add one or many, remove
 * many.
 */
package com.obtaren.msms.engine.tasks.distributedSystems;

import java.util.List;

public interface ISharedSystemsHandler
{
	public List< String > getAllIPs();

	public boolean addIPs( List< String > ips );

	public boolean addIP( String ip );

	public boolean remove( List< String > ips );
}
