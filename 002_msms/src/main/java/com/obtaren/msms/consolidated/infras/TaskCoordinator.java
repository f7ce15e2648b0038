/*
 * Hands out system ids one at a time to concurrent callers and lets a thread block until each id
 * has been reported done. Callers take ids until getNextSystemToHandle returns null, calling
 * doneWithSystem after each. waitToEnd returns when the count reaches zero, at once for an empty
 * collection.
 */
package com.obtaren.msms.consolidated.infras;

import java.util.Collection;
import java.util.Iterator;

public class TaskCoordinator
{
	private Collection<String> systems = null;
	private Iterator<String> itrSystems = null;
	private int numberSystemsToProcess = 0;
	
	public TaskCoordinator(Collection<String> systems)
	{
		this.systems = systems;
		this.itrSystems = systems.iterator();
		this.numberSystemsToProcess = systems.size();
	}
	
	public String getNextSystemToHandle()
	{
		// Locks the iterator rather than this, so handing out ids never waits on doneWithSystem.
		synchronized (this.itrSystems)
		{
			if (this.itrSystems.hasNext())
			{
				String systemId = this.itrSystems.next();
				return systemId;
			}
			return null;
		}
	}
	
	public synchronized void doneWithSystem(String systemId)
	{
		this.numberSystemsToProcess--;
		if (this.numberSystemsToProcess <= 0)
		{
			this.notifyAll();
		}
	}
	
	public synchronized void waitToEnd()
	{
		while (this.numberSystemsToProcess > 0)
		{
			try
			{
				this.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
