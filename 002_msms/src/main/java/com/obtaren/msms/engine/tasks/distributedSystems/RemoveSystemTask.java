/*
 * Runs one remove-system request as a scheduled task: doRun passes the ip array and a Waiter built
 * on the caller's latch to the monitor and returns false, and cleanup calls done on the Waiter.
 */
package com.obtaren.msms.engine.tasks.distributedSystems;

import com.obtaren.msms.Tracer;
import com.obtaren.msms.engine.DistributedMsmsMonitor;
import com.obtaren.msms.engine.Waiter;
import com.obtaren.msms.engine.tasks.Task;

import java.util.concurrent.CountDownLatch;

public class RemoveSystemTask extends Task
{
	private DistributedMsmsMonitor	monitor;
	private String[]				ips;
	private Waiter					waiter;

	public RemoveSystemTask( DistributedMsmsMonitor monitor , String[] ips , CountDownLatch latch )
	{
		// The name shows only the first ip, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		super( String.format( "{RemoveSystemTask - %s}" , ips[ 0 ] ) );
		this.monitor = monitor;
		this.ips = ips;
		waiter = new Waiter( latch );
	}

	@Override
	protected boolean doRun()
	{
		Tracer.info( RemoveSystemTask.class ).add( "RemoveSystemTask runs." ).add( "ips" , ips ).flush();

		monitor.removeSystem( waiter , ips );
		return false;
	}

	@Override
	public void cleanup()
	{
		waiter.done();
	}
}
