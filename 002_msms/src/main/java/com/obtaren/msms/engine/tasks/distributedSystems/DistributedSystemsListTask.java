/*
 * Reconciles the systems monitored locally with the ip list held in shared storage, as a recurring
 * scheduler task created by startSystemsListTask. Each pass reads the stored list, takes the
 * systems manager's monitored ips and its change index, and diffs the two. Ips found only locally
 * get RemoveSystemTasks and ips found only in storage get AddSystemTasks. Each batch is scheduled
 * as non-recurring tasks and awaited on a latch sized to the batch, with removals before
 * additions.
 */
package com.obtaren.msms.engine.tasks.distributedSystems;

import com.obtaren.msms.Tracer;
import com.obtaren.msms.engine.DistributedMsmsMonitor;
import com.obtaren.msms.engine.SystemsManagerDistributed;
import com.obtaren.msms.engine.tasks.Task;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class DistributedSystemsListTask extends Task
{
	private ISharedSystemsHandler	sharedSystemsHandler	= null;
	private DistributedMsmsMonitor	msmsMonitor				= null;
	private SystemsManagerDistributed systemsManager = null;
	/**
	 * Key under which startSystemsListTask registers the recurring task with the scheduler.
	 */
	public static String SYSTEMS_LIST_TASK_ID = "SystemsListTask";

	public DistributedSystemsListTask( DistributedMsmsMonitor msmsMonitor )
	{
		super( "{DistributedSystemsListTask}" );
		this.sharedSystemsHandler = msmsMonitor.getSharedSystemsHandler();
		this.msmsMonitor = msmsMonitor;
		systemsManager = ( SystemsManagerDistributed ) msmsMonitor.getManagerInstance();
	}

	public static DistributedSystemsListTask startSystemsListTask( DistributedMsmsMonitor msmsMonitor ,
																   long intervalMillis )
	{
		Tracer.info( DistributedSystemsListTask.class ).add( "Create SystemListTask and start it." )
				.add( "interval" , intervalMillis ).flush();
		DistributedSystemsListTask task = new DistributedSystemsListTask( msmsMonitor );
		msmsMonitor.getScheduler().addRecurringTask( SYSTEMS_LIST_TASK_ID , task , intervalMillis , false );
		return task;
	}

	@Override
	protected boolean doRun()
	{
		// execute returns true only when the change index moved during the read, so the pass is
		// retried once a second until it sees a consistent snapshot. A failed storage read or a
		// completed diff ends the loop, and an interrupted sleep is only logged.
		while ( execute() )
		{
			try
			{
				Thread.sleep( 1000 );
			} catch ( InterruptedException e )
			{
				Tracer.error( DistributedSystemsListTask.class ).add( "SystemListTask interrupted." ).add( e ).flush();
			}
		}
		return true;
	}

	protected boolean execute()
	{
		Tracer.debug( DistributedSystemsListTask.class ).add( "SystemListTask start running." ).flush();

		Set< String > monitoredIps = new HashSet< String >();

		// The index is taken before the slow storage read and compared with the one
		// getMonitoredIps returns, so any manager change in between aborts the pass rather than
		// acting on stale data.
		long indexBefore = systemsManager.getChangeIndex();

		// Reads all data from shared storage.
		List< String > dbIps = sharedSystemsHandler.getAllIPs();
		if ( dbIps == null )
		{
			Tracer.error( DistributedSystemsListTask.class )
					.add( "Failed to read all ips from shared storage - do nothing." ).flush();
			return false;
		}

		long index = systemsManager.getMonitoredIps( monitoredIps );

		if ( indexBefore != index )
		{
			Tracer.info( DistributedSystemsListTask.class )
					.add( "The systems-manager was changed while reading from db - abort this cycle." ).flush();
			return true;
		}

		Tracer.debug( DistributedSystemsListTask.class ).add( "Data to process" )
				.add( "managed-ips" , monitoredIps ).add( "db-ips" , dbIps ).flush();

		// Find the ips that are managed and the ips that are not managed.
		Iterator< String > itr = dbIps.iterator();
		// Removing each common ip from both sides leaves dbIps with only ips to add and
		// monitoredIps with only ips to remove; for example, db {a,b} and monitored {b,c} leave
		// add {a} and remove {c}.
		while ( itr.hasNext() )
		{
			String ip = itr.next();
			if ( monitoredIps.remove( ip ) )
			{
				itr.remove();
			}
		}

		Tracer.debug( DistributedSystemsListTask.class ).add( "Diff result" )
				.add( "ips-to-remove" , monitoredIps ).add( "ips-to-add" , dbIps ).flush();

		// Add and remove different systems.
		processChanges( dbIps , monitoredIps );

		Tracer.debug( DistributedSystemsListTask.class ).add( "SystemListTask end running." ).flush();

		return false;
	}

	private void processChanges( List< String > ipsToAdd , Set< String > ipsToRemove )
	{
		launchRemoveTasksAndWait( ipsToRemove );
		launchAddTasksAndWait( ipsToAdd );
	}

	private void launchAddTasksAndWait( List< String > ipsToAdd )
	{
		if ( ipsToAdd.size() == 0 )
		{
			return;
		}

		Tracer.info( DistributedSystemsListTask.class ).add( "Going to add the following ips." )
				.add( "ips-to-add" , ipsToAdd ).flush();

		// One count per task: each task gets the latch through its Waiter. An interrupted await is
		// only logged, so this method can return while tasks are still running.
		CountDownLatch latch = new CountDownLatch( ipsToAdd.size() );
		for ( String ip : ipsToAdd )
		{
			AddSystemTask t = new AddSystemTask( msmsMonitor , SystemsManagerDistributed.breakIPs( ip ) , latch );
			msmsMonitor.getScheduler().addNonRecurringTask( t , false );
		}

		try
		{
			latch.await();
		} catch ( InterruptedException e )
		{
			Tracer.error( DistributedSystemsListTask.class ).add( "interrupted." ).add( e ).flush();
		}
	}

	private void launchRemoveTasksAndWait( Set< String > ipsToRemove )
	{
		if ( ipsToRemove.size() == 0 )
		{
			return;
		}

		Tracer.info( DistributedSystemsListTask.class ).add( "Going to remove the following ips." )
				.add( "ips-to-remove" , ipsToRemove ).flush();

		CountDownLatch latch = new CountDownLatch( ipsToRemove.size() );
		for ( String ips : ipsToRemove )
		{
			RemoveSystemTask t = new RemoveSystemTask( msmsMonitor , SystemsManagerDistributed.breakIPs( ips ) , latch );
			msmsMonitor.getScheduler().addNonRecurringTask( t , false );
		}

		try
		{
			latch.await();
		} catch ( InterruptedException e )
		{
			Tracer.error( DistributedSystemsListTask.class ).add( "interrupted." ).add( e ).flush();
		}
	}
}
