/*
 * Predicate over mapped-field objects; true means the object passes.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.IMappedFields;

public interface IObjectFilter {
    boolean isPassedFilter(IMappedFields object);
}
