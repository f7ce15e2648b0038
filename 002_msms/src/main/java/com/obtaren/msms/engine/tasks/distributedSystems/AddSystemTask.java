/*
 * Runs one add-system request as a scheduled task: doRun passes the ip array and a Waiter built on
 * the caller's latch to the monitor, logs an interruption or MsmsException instead of rethrowing
 * it, and returns false. The latch is counted down through cleanup, which calls done on the
 * Waiter, not through doRun.
 */
package com.obtaren.msms.engine.tasks.distributedSystems;

import com.obtaren.core.MsmsException;
import com.obtaren.msms.Tracer;
import com.obtaren.msms.engine.DistributedMsmsMonitor;
import com.obtaren.msms.engine.Waiter;
import com.obtaren.msms.engine.tasks.Task;

import java.util.concurrent.CountDownLatch;

public class AddSystemTask extends Task
{

	private DistributedMsmsMonitor monitor;
	private String[]	ips;
	private Waiter		waiter;

	public AddSystemTask( DistributedMsmsMonitor monitor , String[] ips , CountDownLatch latch )
	{
		// Only the first ip goes into the task name, so an empty array throws
		// ArrayIndexOutOfBoundsException here.
		super( String.format( "{AddSystemTask - %s}" , ips[ 0 ] ) );
		this.monitor = monitor;
		this.ips = ips;
		waiter = new Waiter( latch );
	}

	@Override
	protected boolean doRun()
	{
		try
		{
			Tracer.info( AddSystemTask.class ).add( "AddSystemTask runs." ).add( "ips" , ips ).flush();
			monitor.addSystem( waiter , ips );
		} catch ( InterruptedException e )
		{
			Tracer.error( AddSystemTask.class ).add( "AddSystemTask interrupted." ).add( e ).flush();
		} catch ( MsmsException e )
		{
			Tracer.error( AddSystemTask.class ).add( "AddSystemTask failed." ).add( e ).flush();
		}
		Tracer.info( AddSystemTask.class ).add( "AddSystemTask finished." ).add( "ips" , ips ).flush();

		return false;
	}

	@Override
	public void cleanup()
	{
		waiter.done();
	}

}
