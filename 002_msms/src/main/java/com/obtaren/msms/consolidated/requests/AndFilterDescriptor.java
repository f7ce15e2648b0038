/*
 * Combines several filter descriptors into one descriptor whose object filter is an
 * AndObjectFilter over each child's converted filter. toString renders the children joined by " &&
 * " in iteration order, and equality is the equality of the held collection.
 */
package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.fetcher.AndObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * Descriptor for an AND filter for composite filters.
 *
 */
public class AndFilterDescriptor implements IFilterDescriptor
{
  private static final long serialVersionUID = 4108166232013543464L;

  /**
   * Null when the no-argument constructor is used; toString, hashCode and equals handle that case.
   */
  private Collection<IFilterDescriptor> filterDescriptors = null;
  
  /**
   * Constructor.
   */
  public AndFilterDescriptor()
  {
    
  }

  /**
   * Constructor.
   * @param filterDescriptors filter descriptor
   */
  public AndFilterDescriptor(Collection<IFilterDescriptor> filterDescriptors)
  {
    this.filterDescriptors = filterDescriptors;
  }
  
  /**
   * Constructor. 
   * @param filterDesc1 filter descriptor
   * @param filterDesc2 filter descriptor
   */
  public AndFilterDescriptor(IFilterDescriptor filterDesc1, IFilterDescriptor filterDesc2)
  {
    // The two-filter constructor always creates an ArrayList, so order matters for equality: (a,
    // b) is not equal to (b, a).
    this.filterDescriptors = new ArrayList<IFilterDescriptor>();
    filterDescriptors.add(filterDesc1);
    filterDescriptors.add(filterDesc2);
  }

  /* (non-Javadoc)
   * @see com.obtaren.msms.consolidated.requests.IFilterDescriptor#getObjectFilter()
   */
  @Override
  public IObjectFilter getObjectFilter()
  {
    Collection<IObjectFilter> filters = new ArrayList<IObjectFilter>();
    // Builds a new filter list on every call and keeps the children's iteration order.
    for(IFilterDescriptor filterDescriptor : filterDescriptors)
    {
      filters.add(filterDescriptor.getObjectFilter());
    }
    return new AndObjectFilter(filters);
  }

/* (non-Javadoc)
 * @see java.lang.Object#toString()
 */
public String toString()
{
  StringBuffer str = new StringBuffer();
  str.append("(");
  if(filterDescriptors != null)
  {
    int i = 0;
    for(IFilterDescriptor filterDescriptor : filterDescriptors)
    {
      str.append(filterDescriptor);
      // Adds a separator after every child but the last: with three children, i = 0 and 1 get " &&
      // " and i = 2 does not, giving "(a && b && c)"; an empty or null collection yields "()".
      if(i < filterDescriptors.size() - 1)
      {
        str.append(" && ");
      }
      i++;
    }
  }
  str.append(")");
  return str.toString();
}

/* (non-Javadoc)
 * @see java.lang.Object#hashCode()
 */
@Override
public int hashCode()
{
  final int prime = 31;
  int result = 1;
  result = prime * result + ((filterDescriptors == null) ? 0 : filterDescriptors.hashCode());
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
  AndFilterDescriptor other = (AndFilterDescriptor) obj;
  if (filterDescriptors == null)
  {
    if (other.filterDescriptors != null)
      return false;
  }
  else if (!filterDescriptors.equals(other.filterDescriptors))
    return false;
  return true;
}


}
