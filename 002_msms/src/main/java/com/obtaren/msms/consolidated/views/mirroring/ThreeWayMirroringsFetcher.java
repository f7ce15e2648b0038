package com.obtaren.msms.consolidated.views.mirroring;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AMultiSystemObjectsFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.db.ThreeWayMirroringManager;
import com.obtaren.msms.ndb.DBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Fetch 3Way-Mirrorings from DB.
 * 
 */
public class ThreeWayMirroringsFetcher extends AMultiSystemObjectsFetcher
{
	private static Logger log = Logger.getLogger(ThreeWayMirroringsFetcher.class.getName());

	/**
	 * Constructor for ThreeWayMirroringsFetcher
	 */
	public ThreeWayMirroringsFetcher()
	{
		// This constructor does not call setSystems.
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING, DbObjectTypeEnum.THREE_WAY_MIRROR);
	}

	/**
	 * Constructor for ThreeWayMirroringsFetcher
	 * 
	 * @param requestSystemIDs set of system IDs
	 * @param allMonitoredSystems set of all GUI systems
	 */
	public ThreeWayMirroringsFetcher(Collection<String> requestSystemIDs, Collection<String> allMonitoredSystems)
	{
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING, DbObjectTypeEnum.THREE_WAY_MIRROR);

		setSystems(requestSystemIDs, allMonitoredSystems);
	}

	@Override
	public int getObjects(AbstractObjectFetcher.IDBAccess dbAccess, String systemId, IObjectFilter filter, IObjectFilter afterModifyFilter,
			IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects) throws Exception
	{

		ArrayList<ConsolidatedObject> objectsToReturn = new ArrayList<ConsolidatedObject>();

		// The systemId argument is ignored. The base fetch always uses the cross-system key and
		// fills returnedObjects, which the loop below then rewrites.
		super.getObjects(dbAccess, "CROSS_SYSTEM", filter, afterModifyFilter, modifier, returnedObjects);

		int passedFilterCount = 0;
		for (ConsolidatedObject obj : returnedObjects)
		{
			IDBObject dbObj = obj.getIDBObject();
			Map<String, String> threeWay = dbObj.getAsMap();
			// Entries on non-privileged systems are removed before the request-system and
			// emptiness checks, so both checks see the reduced map.
			ThreeWayMirroringManager.removeNonPrivilegedXMirrorings(dbAccess, threeWay, allGUIMonitoredSystems);

			if (!ThreeWayMirroringManager.containsRequestSystemId(requestSystemIDsSet, threeWay))
			{
				/** do not add this object */
			}
			else
			{
				if (!ThreeWayMirroringManager.isThreeWayEmpty(threeWay))
				{
					// three-way mirroring is not empty
					ConsolidatedObject updatedObj = new ConsolidatedObject(new DBObject(threeWay, dbObj.getObjectId(), null),
							obj.getSystemId(), obj.getType());
					objectsToReturn.add(updatedObj);

					boolean didPassFilter = obj.didPassFilter();
					if (didPassFilter)
					{
						passedFilterCount++;
					}
					updatedObj.setPassFilter(didPassFilter);

					// Modify object if needed
					if (modifier != null)
					{
						// Only objects that passed are modified, unless modifyNotPassedFilter is
						// set.
						if (didPassFilter || modifyNotPassedFilter)
						{
							// Modify objects that passed the filter or non filtered objects
							modifier.modifyObject(updatedObj);
						}
					}

				}
			}
		}

		// The caller receives only the kept, rebuilt objects. Everything in the collection before
		// this point, including what the base fetch added, is replaced.
		returnedObjects.clear();
		returnedObjects.addAll(objectsToReturn);		
		
		// Counts only the kept objects that passed, not the base fetch's count.
		return passedFilterCount;
	}
	
	/**
	 * Check if object should be skipped
	 * @param object given object
	 * @param systemID system id
	 * @return true iff object should be skipped, i.e. not returned
	 */
	@Override
	protected boolean isSkipObject(IDBObject object, String systemID)
	{
		// Objects whose map names none of the requested systems are skipped.
		return !ThreeWayMirroringManager.containsRequestSystemId(requestSystemIDsSet, object.getAsMap());
	}
}
