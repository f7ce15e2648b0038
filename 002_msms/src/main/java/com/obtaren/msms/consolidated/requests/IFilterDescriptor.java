package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.io.Serializable;

/**
 * This interface needed to convert the client
 * application's filter into objects.infras filter interface.
 */
public interface IFilterDescriptor extends Serializable
{
  /**
   * Convert the descriptor to an object filter.
   * @return the object filter
   */
  public IObjectFilter getObjectFilter();
}
