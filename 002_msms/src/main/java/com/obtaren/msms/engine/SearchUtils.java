package com.obtaren.msms.engine;

/**
 * Keys of the property maps stored in the search index. SearchSortedDB rewrites PARENT for CS snap
 * groups and mirrored volumes, and adds SYSTEMS to cross-system groups. The value of SYSTEMS
 * begins with a space, so lookups must use the constant rather than a typed-out literal.
 */
public class SearchUtils {
	
	/***
	 * Name of field that hold all object IDs in each system
	 */
	public static final String SEARCH_ID = "name";

    /***
     * Name of field that hold the object ID
     */
    public static final String OBJECT_ID = "id";
	
	/***
	 * Name of field that hold the system where the object reside
	 */
	public static final String SYSTEM = "system";

    /***
     * Name of field that hold the object type
     */
    public static final String OBJECT_TYPE = "object_type";

	/***
	 * Name of field that indicate if the object is a snapshot or not
	 */
	public static final String IS_SNAPSHOT = "is_snapshot";

	/***
	 * Name of field that indicate if the object is a internal snapshot or not
	 */
	public static final String IS_INTERNAL_SNAPSHOT = "internal";
	
	/***
	 * Name of field that indicate the object type
	 */
	public static final String TYPE = "type";
	
	/***
	 * Name of field that indicate if the object is SSD caching
	 */
	public static final String SSD_CACHING = "ssd_caching";
	
	/***
	 * Name of field that indicate the parent name of the snapshot
	 */
	public static final String PARENT = "parent";

    /***
     * Name of field that indicate the parent name of the object, for remote replica can be CSSG with pool name in brackets.
     */
    public static final String SECOND_PARENT = "second_parent";

    /***
     * Name of field that indicate the ID of cloned object
     */
    public static final String TARGET_ID = "target_id";

    /***
     * Name of field that indicate the name of cloned object
     */
    public static final String TARGET_NAME = "target_name";

    /***
     * Name of field that indicate on which systems the cross system object is
     */
    public static final String SYSTEMS = " systems";

	/***
	 * Name of field that indicate if the object is compressed or not
	 */
	public static final String COMPRESSED = "compressed";

	
}
