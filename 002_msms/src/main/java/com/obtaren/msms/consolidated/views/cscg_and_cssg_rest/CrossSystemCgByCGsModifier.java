/*
 * Adds a summary of member consistency groups to each cross-system consistency group, and hides
 * groups that have no member that can be shown. The constructor loads every cross-system
 * membership row once through the accessor. init then groups the rows by cscg_id, counts them and
 * records which groups have an inaccessible member. skipObject uses those results to filter groups
 * during fetching, and modifyObject adds three extra fields to each group that passes. The maps
 * are built only at construction, so rows written to the database later are not seen by this
 * instance.
 */
package com.obtaren.msms.consolidated.views.cscg_and_cssg_rest;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.IObjectSkipCondition;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CrossSystemCgByCGsModifier implements IObjectModifier,IObjectSkipCondition
{
	private AbstractObjectFetcher.IDBAccess dbAccessor = null;
	private static final String fieldsValuesSeparator = ":";
	private static final String objectsSeparator = ",";
	/**
	 * System IDs of the request; only CGs on these systems are looked up by ID, either to check
	 * that they exist or to read their name.
	 */
	private Set<String> requestSystems = null;
	/**
	 * Kept membership rows per cscg_id, in the order the accessor returned them; an id with no
	 * kept row has no entry.
	 */
	protected Map<String,List<IDBObject>> cgsByCrossSystemCGID = new HashMap<>();
	/**
	 * Number of all membership rows per cscg_id, including rows left out of the lists above.
	 */
	private Map<String, Long> cgsCountByCscgID = new HashMap<>();
	private Set<String> crossSystemCGsToSkip = new HashSet<>();
	/**
	 * cscg_ids with at least one member whose system is unknown, outside the request, or missing
	 * from its requested system.
	 */
	private Set<String> crossSystemCGsWithNotAccessibleCGs = new HashSet<>();
	private static Logger log = Logger.getLogger(CrossSystemCgByCGsModifier.class);
	public CrossSystemCgByCGsModifier(Collection<String> requestSystems,
			AbstractObjectFetcher.IDBAccess dbAccesor) {
		super();
		this.dbAccessor = dbAccesor;
		// A null collection becomes an empty set, so every member with a known system counts as
		// not accessible.
		this.requestSystems = (requestSystems != null) ? new HashSet<String>(requestSystems) : new HashSet<String>();
		init();
	}

	@Override
	public void modifyObject(ConsolidatedObject object) {
		String crossSystemCGID = object.getFieldValue("id");
		List<IDBObject> cgsList = cgsByCrossSystemCGID.get(crossSystemCGID);
		if ( cgsList != null ) {
			StringBuilder aggregatedValuesToAddBuilder = new StringBuilder();
			String separator = "";
			for ( IDBObject cg : cgsList ) {
				aggregatedValuesToAddBuilder.append(separator);
				handleSourceObject(aggregatedValuesToAddBuilder, cg);
				separator = objectsSeparator; 
			}
			object.setAdditionalFieldValue("msms_cscg_aggr_cgs", aggregatedValuesToAddBuilder.toString());
		}
		Long cgsCount = cgsCountByCscgID.get(crossSystemCGID);
		// Groups with no membership rows report "0".
		String cgsCountAsString = (cgsCount!=null)?Long.toString(cgsCount): "0";
		object.setAdditionalFieldValue("CSCG_CGS_COUNT", cgsCountAsString);
		// Example: a group with two rows, one of them on a system outside the request, gets count
		// "2" and "no"; a group with no rows gets "0" and "yes".
		boolean allCGsAccessible = (cgsCount == null || !crossSystemCGsWithNotAccessibleCGs.contains(crossSystemCGID));
		object.setAdditionalFieldValue("msms_cscg_all_cgs_accessible", allCGsAccessible?"yes":"no");
	}
	
	private void handleSourceObject(StringBuilder aggrigatedValuesToAddBuilder, IDBObject crossSystemCG_CG ) {
		String cgID = crossSystemCG_CG.getFieldValue("cg_id");
		String cgName = "~CG_UNAVAILABLE~";
		String cgSystemPersistentID = crossSystemCG_CG.getFieldValue("system");
		String cgSystemID = dbAccessor.getSystemIDByPersistentID(cgSystemPersistentID);
		String cgSystemName = "~SYSTEM_UNKNOWN~";
		// Without a resolvable system ID nothing is appended for this row.
		if ( cgSystemID == null ) {
			return;
		}
		cgSystemName = dbAccessor.getSystemNameBySystemID(cgSystemID);
		try {
			// The name is read only for requested systems; members elsewhere, or members not
			// found, keep the placeholder, giving for example "S2:~CG_UNAVAILABLE~".
			if ( requestSystems.contains(cgSystemID) ) {
				IDBObject cg = dbAccessor.getObjectFromDB(cgSystemID, DbObjectTypeEnum.CONSISTENCY_GROUP,cgID);
				if ( cg != null ) {
					cgName = cg.getFieldValue("name");
				}
			}
		}
		catch (Exception e) {
			// A lookup failure is logged, and the row is still written with the placeholder name.
			log.error("Failed getting object "+ DbObjectTypeEnum.CONSISTENCY_GROUP + " from  database.", e);
		}
		aggrigatedValuesToAddBuilder.append(cgSystemName).append(fieldsValuesSeparator).append(cgName);
	}
	
	private void init() {
		try {
			Collection<IDBObject> cgObjects = dbAccessor.getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG,false);
			// Every group seen is first marked for skipping, then unmarked at the end if any of
			// its rows was kept.
			crossSystemCGsToSkip = new HashSet<>();
			Set<String> nonSkippedObjectsIDs = new HashSet<>();
			for ( IDBObject cg : cgObjects ) {
				String crossSystemCGID = 
						cg.getFieldValue("cscg_id");		
				
				String cgID = cg.getFieldValue("cg_id");
				String cgSystemPersistentID = cg.getFieldValue("system");
				String cgSystemID = dbAccessor.getSystemIDByPersistentID(cgSystemPersistentID);
				Long cgsCount = cgsCountByCscgID.get(crossSystemCGID);
				if ( cgsCount == null ) {
					cgsCount = new Long(0l);
				}
				cgsCount = cgsCount + 1;
				cgsCountByCscgID.put(crossSystemCGID, cgsCount);
				crossSystemCGsToSkip.add(crossSystemCGID);
				// a CG is kept unless its system is unknown or it is missing from a requested system
				boolean addCG = false;
				if ( cgSystemID == null ) {
					crossSystemCGsWithNotAccessibleCGs.add(crossSystemCGID);
				}
				else if ( !requestSystems.contains(cgSystemID) ) {
					crossSystemCGsWithNotAccessibleCGs.add(crossSystemCGID);
					addCG = true;
				}
				else {
					IDBObject systemCG = dbAccessor.getObjectFromDB(cgSystemID, DbObjectTypeEnum.CONSISTENCY_GROUP, cgID);
					if ( systemCG != null ) {
						addCG = true;
					}
					else {
						crossSystemCGsWithNotAccessibleCGs.add(crossSystemCGID);
					}
				}
				if ( addCG ) {
					List<IDBObject> crossSystemCgCGs = cgsByCrossSystemCGID.get(crossSystemCGID);
					if ( crossSystemCgCGs == null ) {
						crossSystemCgCGs = new ArrayList<>();
						cgsByCrossSystemCGID.put(crossSystemCGID,crossSystemCgCGs);
					}
					crossSystemCgCGs.add(cg);
					nonSkippedObjectsIDs.add(crossSystemCGID);
				}
			}
			crossSystemCGsToSkip.removeAll(nonSkippedObjectsIDs); 
		}
		catch (Exception e) {
			// On failure the maps hold only the rows processed so far, and kept groups are not
			// removed from the skip set.
			log.error("Failed getting object "+ PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG + " from  database.", e);
		}			
	}

	@Override
	public boolean skipObject(IDBObject object, String systemID) {
		String id = object.getObjectId();
		// Skips only the groups none of whose rows were kept. IDs with no rows at all are not
		// skipped.
		return crossSystemCGsToSkip.contains(id);
	}

}
