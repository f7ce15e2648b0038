/*
 * Describes, in serializable form, a modifier that joins modified objects to objects of one source
 * type and adds aggregated values of chosen source fields under a prefix, with a separator between
 * the values. The constructors normalise single join names into arrays and can attach an optional
 * skip filter. createModifier turns these settings into an AddAggrigatedFieldsModifier for a given
 * system and DB accessor. getUsedDbTypes reports the source type's DB type. equals and hashCode
 * compare the descriptor by value.
 */
package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.IObjectSkipCondition;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.AddAggrigatedFieldsModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Descriptor for AddAggrigatedFieldsModifier.
 */
public class AddAggrigatedFieldsModifierDescriptor implements IModifierDescriptor
{
  /**
   * Fixes the serialized form's version, since IModifierDescriptor extends Serializable and
   * descriptors are sent as serialized objects.
   */
  private static final long serialVersionUID = 7181325597999409452L;

  private CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType = null;
  /**
   * The caller's arrays are stored as given, not copied, so changing them after construction also
   * changes equals, hashCode and any modifier created later.
   */
  private String []joinedFieldOnSource = null;
  private String []joinedFieldOnModified = null;
  private Collection<String> fieldsToAddOnSource = null;
  private String fieldPrefix = null;
  private String aggrigatedValueSeparator = null;
  /**
   * Optional and null unless the filter constructor or setFilter supplies one; it is passed
   * through to the modifier unchanged.
   */
  private IObjectSkipCondition filter = null;
  

  /**
   * Constructor. 
   * @param joinedFieldsOnSource
   * @param joinedFieldsOnModified
   * @param fieldsToAddOnSource
   * @param fieldPrefix
   */
  public AddAggrigatedFieldsModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String[] joinedFieldsOnSource, String[] joinedFieldsOnModified, Collection<String> fieldsToAddOnSource,
      String fieldPrefix, String aggrigatedValueSeparator)
  {
    this.sourceObjectType = sourceObjectType;
    this.joinedFieldOnSource = joinedFieldsOnSource;
    this.joinedFieldOnModified = joinedFieldsOnModified;
    this.fieldsToAddOnSource = fieldsToAddOnSource;
    this.fieldPrefix = fieldPrefix;
    this.aggrigatedValueSeparator = aggrigatedValueSeparator;
  }

  /**
   * Constructor. 
   * @param joinedFieldsOnSource
   * @param joinedFieldsOnModified
   * @param fieldsToAddOnSource
   * @param fieldPrefix
   */
  public AddAggrigatedFieldsModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String joinedFieldOnSource, String joinedFieldOnModified, Collection<String> fieldsToAddOnSource,
      String fieldPrefix, String aggrigatedValueSeparator)
  {
    // Wraps each single join name in a one-element array, so new descriptor(t, "a", "b", ...) is
    // equal to, and hashes like, one built with {"a"} and {"b"}.
    this(sourceObjectType, new String[] {joinedFieldOnSource}, new String[] {joinedFieldOnModified}, fieldsToAddOnSource, fieldPrefix, aggrigatedValueSeparator);
  }

  /**
   * Constructor. 
   * @param joinedFieldsOnSource
   * @param joinedFieldsOnModified
   * @param fieldsToAddOnSource
   * @param fieldPrefix
   */
  public AddAggrigatedFieldsModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String[] joinedFieldsOnSource, String joinedFieldsOnModified, Collection<String> fieldsToAddOnSource,
      String fieldPrefix, String aggrigatedValueSeparator)
  {
    // Only the modified-side name is wrapped here; the source side keeps however many join names
    // the caller gave.
    this(sourceObjectType, joinedFieldsOnSource, new String[] {joinedFieldsOnModified}, fieldsToAddOnSource, fieldPrefix, aggrigatedValueSeparator);
  }

  /**
   * Constructor with an optimization filter.
   * @param volume
   * @param volumeCgNameAttr
   * @param volumeNameAttr
   * @param asList
   * @param prefixVolumes
   * @param namesSeparator
   * @param iObjectSkipCondition
   */
  public AddAggrigatedFieldsModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE volume, String volumeCgNameAttr, String volumeNameAttr, List<String> asList,
      String prefixVolumes, String namesSeparator, IObjectSkipCondition iObjectSkipCondition)
  {
    // Delegates to the single-name constructor, so each join name becomes a one-element array
    // before the filter is attached.
    this(volume, volumeCgNameAttr, volumeNameAttr, asList, prefixVolumes, namesSeparator);
    this.filter = iObjectSkipCondition;
  }

  /* (non-Javadoc)
   * @see com.obtaren.msms.consolidated.requests.IModifierDescriptor#createModifier(java.lang.String, com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher.IDBAccess)
   */
  @Override
  public IObjectModifier createModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccessor)
  {
    // Each call builds a new modifier bound to the given system id and DB accessor, so one
    // descriptor can yield modifiers for several systems.
    IObjectModifier modifier = new AddAggrigatedFieldsModifier(sourceObjectType, joinedFieldOnSource, joinedFieldOnModified, fieldsToAddOnSource,
        fieldPrefix, aggrigatedValueSeparator, systemId, dbAccessor, filter);
    
    return modifier;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Standard 31-multiplier hash over the same fields that equals compares, with a null field
    // contributing 0.
    result = prime * result + ((aggrigatedValueSeparator == null) ? 0 : aggrigatedValueSeparator.hashCode());
    result = prime * result + ((fieldPrefix == null) ? 0 : fieldPrefix.hashCode());
    result = prime * result + ((fieldsToAddOnSource == null) ? 0 : fieldsToAddOnSource.hashCode());
    // Arrays.hashCode hashes the elements rather than the array identity, which matches the
    // element-wise Arrays.equals check in equals.
    result = prime * result + Arrays.hashCode(joinedFieldOnModified);
    result = prime * result + Arrays.hashCode(joinedFieldOnSource);
    result = prime * result + ((sourceObjectType == null) ? 0 : sourceObjectType.hashCode());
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
    AddAggrigatedFieldsModifierDescriptor other = (AddAggrigatedFieldsModifierDescriptor) obj;
    if (aggrigatedValueSeparator == null)
    {
      if (other.aggrigatedValueSeparator != null)
        return false;
    }
    else if (!aggrigatedValueSeparator.equals(other.aggrigatedValueSeparator))
      return false;
    if (fieldPrefix == null)
    {
      if (other.fieldPrefix != null)
        return false;
    }
    else if (!fieldPrefix.equals(other.fieldPrefix))
      return false;
    if (fieldsToAddOnSource == null)
    {
      if (other.fieldsToAddOnSource != null)
        return false;
    }
    else if (!fieldsToAddOnSource.equals(other.fieldsToAddOnSource))
      return false;
    // Arrays.equals compares lengths and elements, so two separately built {"a"} arrays are equal,
    // while {"a"} and {"a","b"} are not.
    if (!Arrays.equals(joinedFieldOnModified, other.joinedFieldOnModified))
      return false;
    if (!Arrays.equals(joinedFieldOnSource, other.joinedFieldOnSource))
      return false;
    // Identity comparison is enough because the type is an enum constant.
    if (sourceObjectType != other.sourceObjectType)
      return false;
    return true;
  }

  /* (non-Javadoc)
   * @see com.obtaren.msms.consolidated.requests.IModifierDescriptor#getUsedDbTypes()
   */
  @Override
  public Collection<DbObjectTypeEnum> getUsedDbTypes()
  {
    List<DbObjectTypeEnum> res = new ArrayList<DbObjectTypeEnum>();
    // Only the source type's DB type is reported, because the source objects are the ones this
    // modifier reads from the database.
    res.add(sourceObjectType.getDBObjectType());
    return res;
  }

  /**
   * Sets an optimization filter.
   * @param filter
   */
  public void setFilter(IObjectSkipCondition filter)
  {
    // Affects only modifiers created by later createModifier calls.
    this.filter = filter;
  }
}
