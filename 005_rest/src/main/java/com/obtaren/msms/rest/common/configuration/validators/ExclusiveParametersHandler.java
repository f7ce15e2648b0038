/*
 * Records groups of parameter names that must not appear together and checks a request's parameter
 * names against them. Groups are added with addGroup before validation. validateExclusiveParams
 * walks the names in iterator order and remembers, for each group, the first member it sees.
 */
package com.obtaren.msms.rest.common.configuration.validators;

import com.obtaren.msms.rest.base.UpdateRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class ExclusiveParametersHandler {
	
	private ArrayList<HashSet<String>> groups = null;
	
	public void addGroup(String[] members) {
		if (groups == null) {
			groups = new ArrayList<HashSet<String>>();
		}
		HashSet<String> group = new HashSet<String>(members.length);
		for (int i = 0; i < members.length; i++) {
			group.add(members[i]);
		}
		groups.add(group);
	}
	
	public String[] validateExclusiveParams(UpdateRequest request) {
		if (groups == null) {
			return null;
		}
		String[] results = new String[groups.size()];
		Arrays.fill(results, null);
		Iterator<String> namesIterator = request.getParamNamesIterator();
		while (namesIterator.hasNext()) {
			String name = namesIterator.next();
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i).contains(name)) {
					// A second member of the same group ends the check and returns {first seen,
					// current}: with group {a,b} and names a, c, b, the result is {"a","b"}. Null
					// means there was no conflict or there are no groups.
					if (results[i] != null) {
						String[] ret = {results[i], name};
						return ret;
					}
					else {
						results[i] = name;
					}
				}
			}
			
		}
		return null;
	}

}
