/*
 * Adds up the time spent across several start and stop pairs, using the inherited startTime, guid,
 * method and log, and logs the sum once.
 */
package com.obtaren.msms;

public class MishmashContinueousTimingData extends MishmashTimingData{
	long totalTime = 0;
	public MishmashContinueousTimingData(Class className, String guid,String method) {
		super(className,guid,method);
	}

	public void startAddTiming(){
		startTime = System.currentTimeMillis();
	}
	
	public void stopAddTiming(){
		// With startTime 1000 and a stop at 1250, 250 ms are added to the total.
		totalTime +=  System.currentTimeMillis() - startTime;
	}
	
	public void printAndResetToalTime(String timingKeyValues) {
		// A total of zero logs nothing, but the total is still reset.
		if (totalTime>0)
		{
			String logMsg = "Request " + guid + " for method " + method + " " + (timingKeyValues!=null?timingKeyValues:"") + 
				 			", took " + totalTime + " ms in the mishmash";
			log.debug(logMsg);
		}
		totalTime = 0;
	}
}
