/*
 * A filter that accepts every object; callers use the shared instance from instance(), since the
 * constructor is private.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.IMappedFields;

public class TrueFilter implements IObjectFilter{
    
    public static TrueFilter instance = new TrueFilter();
    
    public static TrueFilter instance(){
        return instance;
    }
    
    private TrueFilter(){}

    @Override
    public boolean isPassedFilter(IMappedFields object){
        return true;
    }

}
