/*
 * Stores ThresholdInfo entries in four lists, one for each band: under, low, medium and high. The
 * lists are created empty once and never replaced, so callers can fill them through the getters or
 * through getThresholdList by index. appendThresholds merges batches, sort orders each band in
 * place, and clear empties all four.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThresholdLists {
	/**
	 * These are the indexes accepted by getThresholdList; 0 to 3 map to the under, low, medium and
	 * high lists in that order.
	 */
	private static final int UNDER_THRESHOLD_LIST_INDEX = 0;
	private static final int LOW_THRESHOLD_LIST_INDEX = 1;
	private static final int MEDIUM_THRESHOLD_LIST_INDEX = 2;
	private static final int HIGH_THRESHOLD_LIST_INDEX = 3;
	private List<ThresholdInfo> underThresholdList;
	private List<ThresholdInfo> lowThresholdList;
	private List<ThresholdInfo> mediumThresholdList;
	private List<ThresholdInfo> highThresholdList;
	
	public ThresholdLists(){
		underThresholdList = new ArrayList<ThresholdInfo>();
		lowThresholdList = new ArrayList<ThresholdInfo>();
		mediumThresholdList = new ArrayList<ThresholdInfo>();		
		highThresholdList = new ArrayList<ThresholdInfo>();
	}
	
	/**
	 * Returns true only when all four lists are empty; one entry in any band makes it false.
	 */
	public boolean isEmpty(){
		if ((underThresholdList.size() == 0) &&
			(lowThresholdList.size() == 0) &&
			(mediumThresholdList.size() == 0) &&
			(highThresholdList.size() == 0)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the live list rather than a copy, so whatever the caller adds appears in this
	 * object.
	 */
	public List<ThresholdInfo> getUnderThresholdList() {
		return underThresholdList;
	}

	public List<ThresholdInfo> getLowThresholdList() {
		return lowThresholdList;
	}

	public List<ThresholdInfo> getMediumThresholdList() {
		return mediumThresholdList;
	}

	public List<ThresholdInfo> getHighThresholdList() {
		return highThresholdList;
	}
	
	/**
	 * Any index outside 0 to 3 returns null; for example, getThresholdList(4) gives null rather
	 * than throwing.
	 */
	public List<ThresholdInfo> getThresholdList(int index){
		switch (index) {
			case UNDER_THRESHOLD_LIST_INDEX:
				return underThresholdList;
			case LOW_THRESHOLD_LIST_INDEX:
				return lowThresholdList;
			case MEDIUM_THRESHOLD_LIST_INDEX:
				return mediumThresholdList;
			case HIGH_THRESHOLD_LIST_INDEX:
				return highThresholdList;
			default:
				return null;
		}
	}
	
	/**
	 * Appends each band of toAdd to the end of the matching band here and leaves toAdd unchanged.
	 */
	public void appendThresholds(ThresholdLists toAdd){
		getUnderThresholdList().addAll(toAdd.getUnderThresholdList());
		getLowThresholdList().addAll(toAdd.getLowThresholdList());
		getMediumThresholdList().addAll(toAdd.getMediumThresholdList());
		getHighThresholdList().addAll(toAdd.getHighThresholdList());
	}
	
	public void sort(){
		Collections.sort(underThresholdList);
		Collections.sort(lowThresholdList);
		Collections.sort(mediumThresholdList);
		Collections.sort(highThresholdList);
	}

	/**
	 * Clears the lists in place, so any list a getter returned earlier is now empty too.
	 */
	public void clear() {
		underThresholdList.clear();
		lowThresholdList.clear();
		mediumThresholdList.clear();
		highThresholdList.clear();
	}
}
