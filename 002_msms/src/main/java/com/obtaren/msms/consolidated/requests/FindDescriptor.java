package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

/**
 * Describes a "Find" filter on top of the applied filters.
 */
public class FindDescriptor implements IFilterDescriptor
{
  private static final long serialVersionUID = 1063551079849783207L;

  /**
   * Null with the no-arg constructor; getObjectFilter then returns null and toString gives
   * "FindDescriptor (null)".
   */
  private IFilterDescriptor filterDescriptor = null;

  /**
   * Constructor.
   */
  public FindDescriptor()
  {

  }

  /**
   * Constructor.
   * @param filterDescriptor the filter descriptor
   */
  public FindDescriptor(IFilterDescriptor filterDescriptor)
  {
    this.filterDescriptor = filterDescriptor;
  }

  /**
   * Constructor.
   * @param fieldName field name
   * @param filterByString the filter string
   * @param predicateType predicate
   */
  public FindDescriptor(String fieldName, String filterByString, CommonTypes.PREDICATE_TYPE predicateType)
  {
    // Builds a single field filter; the predicate is passed on unchanged.
    filterDescriptor = new FieldFilterDescriptor(fieldName, filterByString, predicateType);
  }

  /**
   * Constructor. Defaults to InsensiceStartsWith
   * @param fieldName field name
   * @param filterByString the filter string
   */
  public FindDescriptor(String fieldName, String filterByString)
  {
    this(fieldName, filterByString, CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING);
  }

  /* (non-Javadoc)
   * @see com.obtaren.msms.consolidated.requests.IFilterDescriptor#getObjectFilter()
   */
  @Override
  public IObjectFilter getObjectFilter()
  {
    // Delegates to the wrapped descriptor, so a Find adds no filtering of its own. Callers must
    // accept a null result when nothing is wrapped.
    IObjectFilter res = null;
    if(filterDescriptor != null)
    {
      res = filterDescriptor.getObjectFilter();
    }

    return res;
  }

  /**
   * Presents the find descriptor as string.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder("FindDescriptor (");
    // A missing descriptor prints as "null" rather than throwing.
    sb.append(filterDescriptor != null ? filterDescriptor.toString() : null);
    sb.append(")");
    return sb.toString();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((filterDescriptor == null) ? 0 : filterDescriptor.hashCode());
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FindDescriptor other = (FindDescriptor) obj;
    // Equality depends only on the wrapped descriptor, so a Find equals another Find wrapping an
    // equal filter, whichever constructor built it.
    if (filterDescriptor == null)
    {
      if (other.filterDescriptor != null)
        return false;
    }
    else if (!filterDescriptor.equals(other.filterDescriptor))
      return false;
    return true;
  }
}
