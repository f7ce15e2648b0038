/*
 * Turns mirror and three-way mirror status fields into sortable numeric strings and into merge
 * severities. Sync and error literals are mapped to enum constants, with three-way literals
 * prefixed so each lookup only matches constants of its own type, and unmatched literals fall back
 * to that type's unknown constant. getPriority packs the color band, declaration ordinal and
 * progress into one integer, so color decides first, then status order, then progress. Rows with
 * no real error that are not active get fixed precomputed values instead.
 * getStatusForMergeSevirity uses the same lookups but returns the per-constant severity number.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MirrorAndThreeWayMirrorStatusImageSortAttr {

	private static MirrorAndThreeWayMirrorStatusImageSortAttr instance = new MirrorAndThreeWayMirrorStatusImageSortAttr();
	/**
	 * MIRRORING_INACTIVE is GREY (0) with ordinal 0, so this is 10000*0 + 101*0 - 0 = "0".
	 */
	private static final String MIRRORING_INACTIVE_SORT_VALUE = ""+getPriority(SyncStatusForSort.MIRRORING_INACTIVE);
	/**
	 * GREY with ordinal 2 gives 101*2 = "202".
	 */
	private static final String MIRRORING_INACTIVE_STANDBY_SORT_VALUE = ""+getPriority(SyncStatusForSort.MIRRORING_INACTIVE_STANDBY);
	/**
	 * GREY with ordinal 1 gives 101*1 = "101".
	 */
	private static final String THREE_WAY_MIRRORING_INACTIVE_SORT_VALUE = ""+getPriority(SyncStatusForSort.THREE_WAY_MIRRORING_INACTIVE);

	/**
	 * Prepended to three-way literals so that, for example, the two "Inactive" constants get
	 * distinct names and never match each other's lookups.
	 */
	private static final String THREE_WAY_STATUS_PREFIX = "3-way~";

	//the declaration order of these enums defines the sort order
	private enum SortColor{GREY, GREEN, YELLOW, ORANGE, RED}
	private enum SortObjectType {MIRRORING,THREE_WAY_MIRRORING}

	/**
	 * Each constant carries its literal, object type, color band and merge severity, and its
	 * ordinal is the secondary sort key in getPriority, so reordering or inserting constants
	 * shifts every computed sort value. The 24 constants also set the offset added to error
	 * ordinals.
	 */
	public enum SyncStatusForSort{
		/**
		 * Its severity 10 is also what getStatusForMergeSevirity returns for any mirror that is
		 * not active.
		 */
		MIRRORING_INACTIVE("Inactive",					SortObjectType.MIRRORING,			SortColor.GREY,		10),
		THREE_WAY_MIRRORING_INACTIVE("Inactive", 			SortObjectType.THREE_WAY_MIRRORING, 	SortColor.GREY,		0),

		MIRRORING_INACTIVE_STANDBY("Inactive Standby",	SortObjectType.MIRRORING, 			SortColor.GREY,		0),
		MIRRORING_UNKNOWN_STATUS("Unknown",				SortObjectType.MIRRORING, 			SortColor.GREEN,	-2),
		THREE_WAY_MIRRORING_UNKNOWN_STATUS("Unknown",		SortObjectType.THREE_WAY_MIRRORING,		SortColor.GREY,		0),

		MIRRORING_SYNCHRONIZED("Synchronized",			SortObjectType.MIRRORING, 			SortColor.GREEN,	0),
		THREE_WAY_MIRRORING_SYNCHRONIZED("Synchronized",	SortObjectType.THREE_WAY_MIRRORING, 	SortColor.GREEN,	0),
		MIRRORING_CONSISTENT("Consistent",				SortObjectType.MIRRORING, 			SortColor.GREEN,	0),
		THREE_WAY_MIRRORING_OPERATIONAL("Operational",		SortObjectType.THREE_WAY_MIRRORING, 	SortColor.GREEN,	0),
		MIRRORING_RPO_OK("RPO OK",						SortObjectType.MIRRORING, 			SortColor.GREEN,	0),
		THREE_WAY_MIRRORING_RPO_OK("RPO OK",				SortObjectType.THREE_WAY_MIRRORING, 	SortColor.GREEN,	0),
		THREE_WAY_MIRRORING_CONNECTED("Connected",			SortObjectType.THREE_WAY_MIRRORING, 	SortColor.GREEN,	0),
		THREE_WAY_MIRRORING_UNLINKED_STANDBY("Unlinked Standby",SortObjectType.THREE_WAY_MIRRORING, 	SortColor.GREEN,	0),
		THREE_WAY_MIRRORING_SYNCHRONIZING("Synchronizing",	SortObjectType.THREE_WAY_MIRRORING, 	SortColor.GREEN,	0),


		MIRRORING_INITALIZING("Initializing",				SortObjectType.MIRRORING, 	SortColor.YELLOW,		-1),
		THREE_WAY_MIRRORING_INITIALIZING("Initializing", 		SortObjectType.THREE_WAY_MIRRORING, 	SortColor.YELLOW,		0),

		MIRRORING_UNSYNCHRONIZED("Unsynchronized",		SortObjectType.MIRRORING, 	SortColor.ORANGE,		2),
		MIRRORING_INCONSISTENT("Inconsistent",			SortObjectType.MIRRORING, 	SortColor.ORANGE,		2),
		MIRRORING_RPO_LAGGING("RPO Lagging",				SortObjectType.MIRRORING, 	SortColor.ORANGE,		2),
		THREE_WAY_MIRRORING_COMPROMISED("Compromised",		SortObjectType.THREE_WAY_MIRRORING, 	SortColor.ORANGE,		0),
		THREE_WAY_MIRRORING_DEGRADED("Degraded",			SortObjectType.THREE_WAY_MIRRORING, 	SortColor.ORANGE,		0),


		MIRRORING_CHANGE_TRACKING("Change Tracking",			SortObjectType.MIRRORING, 	SortColor.RED,		3),
		/**
		 * Matched separately from "Change Tracking" by its exact literal. Both are RED with
		 * severity 3, but their ordinals are 21 and 22, so their sort values differ by 101.
		 */
		MIRRORING_CHNAGE_TRACKING("Chnage Tracking",			SortObjectType.MIRRORING, 	SortColor.RED,		3),
		THREE_WAY_MIRRORING_DISCONNECTED("Disconnected",		SortObjectType.THREE_WAY_MIRRORING, 	SortColor.RED,		0);

		String name;
		SortObjectType sortObjectType;
		SortColor sortColor;
		int severity; //the higher the value, the bigger the severity

		public SortObjectType getSortObjectType() {
			return sortObjectType;
		}

		public SortColor getSortColor() {
			return sortColor;
		}

		public int getSeverity() {
			return severity;
		}

		@Override
		public String toString() {
			return name;
		}

		SyncStatusForSort(String name, SortObjectType sortObjectType, SortColor sortColor, int severity){
			// The stored name is already prefixed for three-way constants, so toString gives
			// "3-way~Inactive" for THREE_WAY_MIRRORING_INACTIVE, and getEnumFromLiteral depends on
			// that.
			this.name = getStatusNameByType(name, sortObjectType == SortObjectType.THREE_WAY_MIRRORING);
			this.sortObjectType=sortObjectType;
			this.sortColor =sortColor;
			this.severity = severity;
		}
		/**
		 * Prefixes the input the same way as the constructor, then scans in declaration order and
		 * returns the first exact match. A null literal never matches: it stays null for mirroring
		 * and becomes "3-way~null" for three-way.
		 */
		public static SyncStatusForSort getEnumFromLiteral(String syncStatus, boolean is3WayMirroring){
			syncStatus = getStatusNameByType(syncStatus, is3WayMirroring);
			for(SyncStatusForSort status : values()){
				if(status.toString().equals(syncStatus))
					return status;
			}
			// Unmatched or null input yields the unknown constant of the requested type, so the
			// result is never null.
			return is3WayMirroring ? THREE_WAY_MIRRORING_UNKNOWN_STATUS : MIRRORING_UNKNOWN_STATUS;
		}
	}

	public static MirrorAndThreeWayMirrorStatusImageSortAttr instance(){
		return instance;
	}

	//errors
	public enum ErrorStatusForSort{
		/**
		 * getPriority adds 24 (the sync constant count) to these ordinals. The first two constants
		 * and THREE_WAY_MIRRORING_NO_ERROR are the values counted as no error.
		 */
		MIRRORING_NO_ERROR("No_Error", SortObjectType.MIRRORING),
		MIRRORING_MIRROR_IS_STANDBY("Mirror_is_Standby", SortObjectType.MIRRORING),
		THREE_WAY_MIRRORING_NO_ERROR("No_Error",SortObjectType.THREE_WAY_MIRRORING),

		MIRRORING_UNKNOWN_ERROR("Unknown",SortObjectType.MIRRORING),
		THREE_WAY_MIRRORING_UNKNOWN_ERROR("Unknown",SortObjectType.THREE_WAY_MIRRORING),

		MIRRORING_SECONDARY_POOL_EXHAUSTED("Secondary_Pool_Exhausted",SortObjectType.MIRRORING),
		MIRRORING_MASTER_POOL_EXHAUSTED("Master_Pool_Exhausted",SortObjectType.MIRRORING),
		MIRRORING_NO_THIN_PROV_RESOURCES("No_Thin_Provisioning_Resources",SortObjectType.MIRRORING),
		MIRRORING_CONFIG_ERROR("Configuration_Error",SortObjectType.MIRRORING),
		MIRRORING_ROLE_CONFLICT_2_MASTERS("Role_Conflict_2_Masters",SortObjectType.MIRRORING),

		THREE_WAY_MIRRORING_2_MASTERS("Role_Conflict_2_Masters",SortObjectType.THREE_WAY_MIRRORING),
		THREE_WAY_MIRRORING_3_MASTERS("Role_Conflict_3_Masters",SortObjectType.THREE_WAY_MIRRORING),
		THREE_WAY_MIRRORING_2_SMASTERS("Role_Conflict_2_SMasters",SortObjectType.THREE_WAY_MIRRORING),

		MIRRORING_ROLE_CONFLICT_2_SLAVES("Role_Conflict_2_Slaves",SortObjectType.MIRRORING);


		String name;
		SortObjectType sortObjectType;
		@Override
		public String toString(){
			return name;
		}

		ErrorStatusForSort(String name, SortObjectType sortObjectType){
			this.name = getStatusNameByType(name, sortObjectType == SortObjectType.THREE_WAY_MIRRORING);
			this.sortObjectType=sortObjectType;
		}

		/**
		 * A null or unrecognized error literal becomes the unknown error of the requested type,
		 * and isErrorStatus counts that as an error.
		 */
		public static ErrorStatusForSort getEnumFromLiteral(String syncStatus, boolean is3WayMirroring){
			syncStatus = getStatusNameByType(syncStatus, is3WayMirroring);
			for(ErrorStatusForSort status : values()){
				if(status.toString().equals(syncStatus))
					return status;
			}
			return is3WayMirroring ? THREE_WAY_MIRRORING_UNKNOWN_ERROR : MIRRORING_UNKNOWN_ERROR;
		}
	}

	/**
	 * Error values treated as "no error"; Mirror_is_Standby is included, so a standby mirror sorts
	 * by its sync status.
	 */
	final static private Set<ErrorStatusForSort> NO_ERROR_ERROR_ATTR_VAlUES =
			new HashSet<>(Arrays.asList(ErrorStatusForSort.MIRRORING_NO_ERROR, ErrorStatusForSort.THREE_WAY_MIRRORING_NO_ERROR, ErrorStatusForSort.MIRRORING_MIRROR_IS_STANDBY));


	private static Logger log = Logger.getLogger(MirrorAndThreeWayMirrorStatusImageSortAttr.class);

	//	the Active and the Error are also fields that are interesting.
	//	when Error exists, calculate by error/sync
	//	when active is no and there is no error, the inactive (or inactive standby) sort value is used
	//	otherwise calculate by sync and progress
	public String getSortValueForMirroring(ConsolidatedObject object, boolean ignoreIsActive){
		// Without an "active" field no sort value is produced, and null is returned before any
		// other field is read.
		String isActiveAsString = object.getFieldValue("active");
		if(isActiveAsString==null){
			return null;
		 }
		 String progressStr = object.getFieldValue("sync_progress");
		 // Empty or non-numeric progress leaves 0, so the sort value is not lowered.
		 int syncProgress = 0;
		 if ( !Util.isEmpty(progressStr)) {
			 try{
				 syncProgress = Integer.parseInt(progressStr);
				 }
			 catch(NumberFormatException e){//just in case
				 log.debug("Non-numeric field sync_progress value received "+progressStr);
			 }
		 }
		 //get the strings and then enums
		 String mirrorSync = object.getFieldValue("sync_state") ,mirrorError = object.getOverridenFieldValue("mirror_error");
		 // Sync literals are matched only against mirroring constants.
		 SyncStatusForSort syncStatus = SyncStatusForSort.getEnumFromLiteral(mirrorSync, false);
		 // The error is read through getOverridenFieldValue here, while getStatusForMergeSevirity
		 // reads getFieldValue.
		 ErrorStatusForSort errorStatus = ErrorStatusForSort.getEnumFromLiteral(mirrorError, false);
			 //decide how to sort
		 boolean isError = isErrorStatus(errorStatus);

		 //inactive without error gets a fixed sort value
		 if(!isError && !ignoreIsActive){
			 // Any value other than exactly "yes", such as "no" or an empty value, counts as not
			 // active.
			 boolean isActive = "yes".equals(isActiveAsString);
			 if(!isActive){
				 String isStandbyAsString = object.getFieldValue("is_standby");
				 boolean isStandby = "yes".equals(isStandbyAsString);
				 // Returns "202" for standby or "0" otherwise, whatever the sync status and
				 // progress are.
				 return isStandby?MIRRORING_INACTIVE_STANDBY_SORT_VALUE : MIRRORING_INACTIVE_SORT_VALUE;
			 }
		 }
		 // For example, Initializing (YELLOW 2, ordinal 14) at 40% gives 20000 + 1414 - 40 =
		 // "21374".
		 return getPriority(syncStatus, errorStatus, isError, syncProgress);
	}

	/**
	 * Reads the keys sync_state, Errors and Active from the map. No progress is read, so
	 * percentage is always 0.
	 */
	public String getSortValueFor3WayMirroring(Map<String, String> threeWayMirror) {
		String mirrorSync = threeWayMirror.get("sync_state"), mirrorError = threeWayMirror.get("Errors");
		SyncStatusForSort syncStatus = SyncStatusForSort.getEnumFromLiteral(mirrorSync,true);
		ErrorStatusForSort errorStatus = ErrorStatusForSort.getEnumFromLiteral(mirrorError,true);
		boolean isError = isErrorStatus(errorStatus);
		if(!isError) {
			String isActiveAsString = threeWayMirror.get("Active");
			// Only an exact "no" counts as inactive, so a missing Active entry is treated as
			// active, unlike the mirroring check.
			boolean isNotActive = "no".equals(isActiveAsString);
			if (isNotActive) {
				return THREE_WAY_MIRRORING_INACTIVE_SORT_VALUE;
			}
		}
		return getPriority(syncStatus, errorStatus, isError, 0);
	}

	/**
	 * the sort value is ordered by color first, then by the status ordinal (errors after all sync statuses),
	 * and lowered by the progress percentage.
	 */
	private static String getPriority(SyncStatusForSort syncStatusForSort,
									  ErrorStatusForSort errorStatusForSort,
									  boolean isError,
									  int percentage) {
		// With an error the colour is 5 and the ordinal is 24 plus the error ordinal. For example,
		// Configuration_Error (8) gives 50000 + 101*32 = "53232", above every sync colour band.
		int ordinal = isError ? SyncStatusForSort.values().length + errorStatusForSort.ordinal() : syncStatusForSort.ordinal();
		int colorOrdinal = isError ? SortColor.values().length : syncStatusForSort.getSortColor().ordinal();
		// The largest ordinal term is 101*37 = 3737, below 10000, so the colour band always
		// dominates. A progress of 0–100 stays under the 101 step, so it never reaches the next
		// ordinal.
		int resAsInt = 10000 * colorOrdinal + 101 * ordinal - percentage;
		return Integer.toString(resAsInt);
	}

	private static String getPriority(SyncStatusForSort syncStatusForSort) {
		// Passing a null error is fine because isError is false, so errorStatusForSort is never
		// read.
		return getPriority(syncStatusForSort, null , false,0);
	}
	private static String getPriority(ErrorStatusForSort errorStatusForSort){
		return getPriority(null, errorStatusForSort, true,0);
	}


	public int getStatusForMergeSevirity(ConsolidatedObject object,boolean ignoreIsActive){
		 //get the strings and then enums
		String mirrorSync = object.getFieldValue("sync_state");
		SyncStatusForSort syncStatus = SyncStatusForSort.getEnumFromLiteral(mirrorSync,false);
		String mirrorError = object.getFieldValue("mirror_error");
		ErrorStatusForSort errorStatus = ErrorStatusForSort.getEnumFromLiteral(mirrorError,false);
		//decide how to sort
		boolean isError = isErrorStatus(errorStatus);
		if(isError)
			return 1000;//just so its stands out when merged
		String isActiveAsString = object.getFieldValue("active");
		boolean isActive = "yes".equals(isActiveAsString);
		// A missing or non-"yes" active value gives severity 10 unless ignoreIsActive is set.
		if(!isActive && !ignoreIsActive)
			return SyncStatusForSort.MIRRORING_INACTIVE.getSeverity(); // to make it grey.
		return syncStatus.getSeverity();
	}

	private static boolean isErrorStatus(ErrorStatusForSort errorStatus) {
		// Null counts as no error, although both getEnumFromLiteral methods always return a
		// constant.
		return errorStatus!=null && ! NO_ERROR_ERROR_ATTR_VAlUES.contains(errorStatus);
	}

	final private static String getStatusNameByType(String syncStatus, boolean is3WayMirroring) {

		return (is3WayMirroring  ? THREE_WAY_STATUS_PREFIX+syncStatus  : syncStatus);
	}

}
