/*
 * Holds one Comparable per sort level, up to MAX_SORT_LEVELS. Levels at or above the limit read as
 * null and ignore writes, and reset clears every slot.
 */
package com.obtaren.msms.consolidated.infras;

public class ComparatorCache {
	public static final int MAX_SORT_LEVELS = 5;
	private Comparable[] sortValues = new Comparable[MAX_SORT_LEVELS];
	
	public Comparable getValueBySortLevel(int sortLevel){
		if (sortLevel >= MAX_SORT_LEVELS) return null;
		return sortValues[sortLevel];
	}
	
	public void setValueAccordingSortLevel(int sortLevel, Comparable value){
		if (sortLevel < MAX_SORT_LEVELS)
		sortValues[sortLevel] = value;
	}
	
	public void reset(){
		for (int i = 0; i < MAX_SORT_LEVELS; i++) {
			sortValues[i] = null;
		}
	}
	
}
