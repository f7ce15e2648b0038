/*
 * Holds one page of search result maps in a LinkedList with the total number of matches. index
 * tracks the position of the last added result, starting at -1, so markToDelete() without an
 * argument nulls the most recent one. Deletion replaces a slot with null so stored positions stay
 * valid, and the nulls are removed the next time the total is set.
 */
package com.obtaren.msms.engine;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * Holds the results as well as additional information like total number of
 * matching objects.
 */
public class SearchResults implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Collection<Map<String,String>> results = new LinkedList<Map<String,String>>();
	private int totalNumberOfMatchingObjects = 0;
	/**
	 * -1 before the first addResult; after n adds it is n-1.
	 */
	private Integer index = -1;
	private boolean needToClean = false;

	public Collection<Map<String, String>> getResults() {
		return results;
	}

	public void setResults(Collection<Map<String, String>> results) {
		this.results = results;
	}

	/**
	 * Only adds move index; setResults replaces the list without updating it.
	 */
	public void addResult(Map<String, String> results) {
		this.results.add(results);
		this.index++;
	}

	public int getTotalNumberOfMatchingObjects() {
		return totalNumberOfMatchingObjects;
	}

	public void setTotalNumberOfMatchingObjects(int totalResults) {
		this.totalNumberOfMatchingObjects = totalResults;
		if (needToClean) {
			// Purges every null slot, after which positions of later results shift down.
			results.removeAll(Collections.singleton(null));
		}
	}

	public Integer getIndex() {
		return index;
	}

    /**
     * The cast needs results to be a LinkedList, as the field default is; get walks the list to
     * the position.
     */
    public Map<String, String> getByIndex(Integer indexStored) {
        if (results.size() > indexStored) {
            return ((LinkedList<Map<String, String>>) results).get(indexStored);
        } else {
            throw new IllegalArgumentException("Index is illegal for array. Index = " + indexStored + " but array size is " + results.size());
        }
    }

    /**
     * Sets the slot to null rather than removing it, so other stored indexes still point at their
     * results.
     */
    public void markToDelete(Integer indexStored) {
        if (results.size() > indexStored) {
            ((LinkedList<Map<String, String>>) results).set(indexStored, null);
            needToClean = true;
        } else {
            throw new IllegalArgumentException("Index is illegal for array. Index = " + indexStored + " but array size is " + results.size());
        }
    }

	public void markToDelete() {
		// Targets the last result added through addResult.
		markToDelete(getIndex());
	}

}
