/*
 * Turns hardware status strings into constants without regard to case and ranks their severity by
 * declaration order, where a later constant is more severe. Null or unrecognised strings become
 * OK.
 */
package com.obtaren.msms.consolidated.views.hardware;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum HardwareStatusEnum {

	/**
	 * OK has no string, so it is kept out of the lookup map and is returned only as the fallback.
	 */
	OK(null),
	READY("Ready"),
	INITIALIZING("Initializing"),
	PHASE_IN("Phasing In"),
	PHASE_OUT("Phasing Out"),
	FAILED("Failed"),
	MULTIPLE_ISSUES("Multiple");
	
	private static final Map<String, HardwareStatusEnum> mapValues;
	
	private String status;


	public String getStatus() {
		return status;
	}
	
	public static HardwareStatusEnum getStatus(String status)
	{
		if (status == null)
		{
			return OK;
		}
		
		// Both the map keys and the input are lowercased, so "PHASING IN" resolves to PHASE_IN.
		HardwareStatusEnum res = mapValues.get(status.toLowerCase());
		
		return res != null ? res : OK;
	}
	
	/**
	 * Return the more severe status between status1AsStr and status2AsStr.
	 * 
	 * @param status1AsStr
	 * @param status2AsStr
	 * @return the more severe of the two given statuses
	 */
	public static String getMoreSevereStatus(String status1AsStr, String status2AsStr)
	{
		HardwareStatusEnum status1 = getStatus(status1AsStr);
		HardwareStatusEnum status2 = getStatus(status2AsStr);
		
		// "Ready" against "Failed" compares ordinals 1 and 5 and returns "Failed". The caller's
		// string is returned unchanged, and ties go to the second argument, so ("bogus", null)
		// returns null.
		if (status1.ordinal() > status2.ordinal())
		{
			return status1AsStr;
		}
		
		return status2AsStr;
	}
	
	public static HardwareStatusEnum getMoreSevereStatus(HardwareStatusEnum status1, HardwareStatusEnum status2)
	{
		if (status1.ordinal() > status2.ordinal())
		{
			return status1;
		}
		
		return status2;
	}
	
	/**
	 * The static block runs after all the constants are constructed, so each getStatus() value is
	 * already set when the map is filled.
	 */
	static
	{
		mapValues = new HashMap<String, HardwareStatusEnum>();
		
		for (HardwareStatusEnum status : EnumSet.allOf(HardwareStatusEnum.class))
		{
			if (status.getStatus() != null)
			{
				mapValues.put(status.getStatus().toLowerCase(), status);
			}
		}
	}
	
	private HardwareStatusEnum(String i_status)
	{
		this.status = i_status;
	}
}
