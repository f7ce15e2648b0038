/*
 * Serves consistency groups that the data collection has already gathered as not accessible,
 * without reading the database. Each listed object goes through the optional filter. Those that
 * pass are appended to the caller's collection and then given to the optional modifier. Every
 * listed object, passed or not, gets its pass-filter flag updated.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg.fetchers;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.data.CrossSystemCGsDataCollection;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.List;

/**
 * Simple fetcher that return the Cross System Consistency Groups that were not managed by the system 
 * according the user authorization list.
 * 
 **/
public class NonAuthorizedCGsFetcher extends AbstractObjectFetcher {

	
	/**
	 * May be null; getObjects then returns 0 and touches nothing.
	 */
	private CrossSystemCGsDataCollection crossSystemCGsData = null;
	
	/**
	 * Ctor.
	 * 
	 * @param crossSystemCGsData - Cross System Consistency Groups data collection.
	 */
	public NonAuthorizedCGsFetcher(CrossSystemCGsDataCollection crossSystemCGsData) {
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, DbObjectTypeEnum.CONSISTENCY_GROUP);
		this.crossSystemCGsData = crossSystemCGsData;
	}

	/**
	 * Adds matches to returnedObjects, keeping its existing contents, and returns only how many
	 * were added. Example: 3 listed CGs with the filter passing 2 adds 2, returns 2, and sets the
	 * flag on all 3.
	 */
	public int getObjects(IObjectFilter filter, IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects) {
		
		// With no collection no object is added and no flag is set.
		if (crossSystemCGsData == null) {
			return 0;
		}
		
	    List<ConsolidatedObject> notAccessibleCGs = crossSystemCGsData.getRetrurnedNotAccessibleCGs();
	    int numberOfPassedFiltered = 0;
	    
	    for (ConsolidatedObject object: notAccessibleCGs) {
	    	 // A null filter lets every object pass.
	    	 boolean passedFilter = (filter == null || filter.isPassedFilter(object));
	         if (passedFilter) {
	             returnedObjects.add(object);
	             if (modifier != null) {
	                 // The modifier runs after the object is added, on the same reference, so its
	                 // changes show in returnedObjects.
	                 modifier.modifyObject(object);
	             }
	             numberOfPassedFiltered++;
	         }
	         // Set on rejected objects as well, so an object that passed an earlier call is marked
	         // false if it fails this one.
	         object.setPassFilter(passedFilter);	         
	    }

	   return numberOfPassedFiltered;
	}
	
	
}
