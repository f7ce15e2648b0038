/*
 * Rounds sizes up to a whole number of system capacity units, checks whether a user holds global
 * rights on a system, and picks out the pools that belong to one domain. getPoolListForDomain
 * calls isGlobalDomainUser to decide whether pools are read with the user's name or with a context
 * built from a null name, then keeps only the pools whose domain_uid matches.
 * aggregatePoolsSnapshotReservedSize sums pool snapshot sizes, rounding each one up through
 * convertSizeFromRoundGBToExactSize.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.utils;

import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.interfaces.IUserAuthData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class CapacityPlanningUtils
{
	
	public static final int MAX_SLICES_GEN_2 = 16384;
	
	public static final int MAX_SLICES_GEN_3 = 16411;
	
	public static final String NO_DOMAIN_ID = "-1";
	
	private static final Logger log = Logger.getLogger(CapacityPlanningUtils.class);
	
	public static double convertSizeFromRoundGBToExactSize( double roundSize, SystemState systemState )
	{
		double PARTITION = 1048576;
		double GIGA_BYTE = 1000000000;
		double MAX_SLICES = systemState.isGen3() ? MAX_SLICES_GEN_3 : MAX_SLICES_GEN_2;
		
		// One unit is 1048576 × slice count / 10^9; for gen 2 that is 1048576 × 16384 / 10^9 =
		// 17.179869184, and for gen 3 it is 17.208180736.
		double capacityUnit = (PARTITION * MAX_SLICES) / GIGA_BYTE;
		// Rounds up to the next whole unit: with gen 2, an input of 17 gives ceil(0.9895) = 1
		// unit, or 17.18; an input of 18 gives 2 units, or 34.36; an input of 0 stays 0.
		return Math.ceil( roundSize / capacityUnit ) * capacityUnit;
	}
	
	public static boolean isGlobalDomainUser( String systemId, UserContext userContext, MsmsMonitor msmsMonitor )
	{
		// Stays false when no privileges are found, so a missing record is treated as a non-global
		// user.
		boolean isGlobal = false;
		UserOnSystemPrivileges userOnSystemPrivileges = msmsMonitor.getUserPrivilegesManager().getUserPrivileges( userContext, systemId );
		if ( userOnSystemPrivileges != null )
		{
			isGlobal = userOnSystemPrivileges.isGlobalAdmin() || userOnSystemPrivileges.isSuperUser();
		}
		else
		{
			log.error( "UserOnSystemPrivileges is null for User name: " + userContext.getUserName() + " and system id: " + systemId );
		}
		return isGlobal;
	}

	public static List<IDBObject> getPoolListForDomain( final String systemId, String domainId, MsmsMonitor msmsMonitor, IUserAuthData currentUserAuthData )
	{
		log.debug( "getPoolListForDomain << Enter" );
		
		Collection<IDBObject> poolDataList      = new ArrayList< IDBObject >();
		List<IDBObject>       domainPoolsDataList = new ArrayList< IDBObject >();

		try
		{
			// Stays null when there is no auth data or the user is global; only a non-global
			// user's own name is passed to the read.
			String name = null;
			if ( currentUserAuthData != null )
			{
				UserContext userName = UserContext.getContext( currentUserAuthData.getName() );
				boolean globalUser = isGlobalDomainUser( systemId, userName , msmsMonitor );
				if ( !globalUser )
				{
					name = currentUserAuthData.getName();
				}
			}

			log.debug( "Use user name: " + name );
			poolDataList = msmsMonitor.readRawObjects( UserContext.getContext( name ), systemId, DbObjectTypeEnum.POOL );
			log.debug( "Pools for domain id: " + domainId );
			//remove not relevant pools
			for (IDBObject poolData : poolDataList)
			{
				String aDomainId = poolData.getFieldValue("domain_uid");
				// Pools with no domain_uid fall under NO_DOMAIN_ID, so passing "-1" as domainId
				// selects them; a null domainId matches nothing.
				if ( aDomainId==null )
				{
					aDomainId = NO_DOMAIN_ID;
				}
				
				if ( aDomainId.equals( domainId ) )
				{
				    log.debug( "Matched pool name: " + poolData.getFieldValue("name") );
					domainPoolsDataList.add( poolData );
				}
			}
		}
		catch (DbException e)
		{
			// The exception is logged, not rethrown, and the caller gets the pools matched before
			// the failure, which may be an empty list.
			log.error( "DbException occured! ", e );
		}
		
		log.debug( "getPoolListForDomain >> exit\n" );
		return domainPoolsDataList;
	}

    public static int aggregatePoolsSnapshotReservedSize( List<IDBObject> poolList, SystemState systemState )
    {
        double sum = 0;
        for ( IDBObject poolData : poolList )
        {
        	// Double.parseDouble throws on a missing or non-numeric snapshot_size, and that aborts
        	// the whole sum.
        	sum += convertSizeFromRoundGBToExactSize( Double.parseDouble( poolData.getFieldValue("snapshot_size" ) ), systemState );
        }
        // The sum of the rounded-up sizes is rounded to the nearest int; two pools of 17 on gen 2
        // give 34.36, which becomes 34.
        return (int) Math.round( sum );
    }
}
