/*
 * Filter that rejects every object, shared as one instance reachable through the public field or
 * instance().
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.IMappedFields;

public class FalseFilter implements IObjectFilter {

    public static FalseFilter instance = new FalseFilter();
    
    public static FalseFilter instance() { return instance; }
    
    private FalseFilter() {}
    
    @Override
    public boolean isPassedFilter(IMappedFields object) {
        return false;
    }
    
}
