/*
 * Describes, in serializable form, a modifier that joins modified objects to objects of one source
 * type and copies chosen source fields onto them under a prefix. The constructors normalise single
 * join names into arrays. createModifier chooses between an id-based modifier and a general join
 * modifier, based on the source join fields. equals and hashCode compare the descriptor by value,
 * and getUsedDbTypes reports the source type's DB type.
 */
package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.AddFieldsByIDModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AddFieldsModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Descriptor for AddFieldsModifier.
 */
public class AddFieldsModifierDescriptor implements IModifierDescriptor
{
  /**
   * Fixes the serialized form's version, because the descriptor travels as a Serializable object.
   */
  private static final long serialVersionUID = -1033413497961422212L;

  private CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType = null;
  /**
   * Stored by reference, so later changes to the caller's array also change the chosen modifier
   * and the equality of this descriptor.
   */
  private String []joinedFieldOnSource = null;
  private String []joinedFieldOnModified = null;
  private Collection<String> fieldsToAddOnSource = null;
  private String fieldPrefix = null;

  /**
   * Constructor. 
   * @param joinedFieldsOnSource
   * @param joinedFieldsOnModified
   * @param fieldsToAddOnSource
   * @param fieldPrefix
   */
  public AddFieldsModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String[] joinedFieldsOnSource, String[] joinedFieldsOnModified, Collection<String> fieldsToAddOnSource,
      String fieldPrefix)
  {
    this.sourceObjectType = sourceObjectType;
    this.joinedFieldOnSource = joinedFieldsOnSource;
    this.joinedFieldOnModified = joinedFieldsOnModified;
    this.fieldsToAddOnSource = fieldsToAddOnSource;
    this.fieldPrefix = fieldPrefix;
  }

  /**
   * Constructor. 
   * @param joinedFieldsOnSource
   * @param joinedFieldsOnModified
   * @param fieldsToAddOnSource
   * @param fieldPrefix
   */
  public AddFieldsModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String joinedFieldOnSource, String joinedFieldOnModified, Collection<String> fieldsToAddOnSource,
      String fieldPrefix)
  {
    // Wraps both single names, so a descriptor built with "id" here is equal to one built with the
    // array {"id"}.
    this(sourceObjectType, new String[] {joinedFieldOnSource}, new String[] {joinedFieldOnModified}, fieldsToAddOnSource, fieldPrefix);
  }

  /**
   * Constructor. 
   * @param joinedFieldsOnSource
   * @param joinedFieldsOnModified
   * @param fieldsToAddOnSource
   * @param fieldPrefix
   */
  public AddFieldsModifierDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE sourceObjectType, String[] joinedFieldsOnSource, String joinedFieldsOnModified, Collection<String> fieldsToAddOnSource,
      String fieldPrefix)
  {
    // Keeps the caller's source array, so a multi-field source join can match one modified field.
    this(sourceObjectType, joinedFieldsOnSource, new String[] {joinedFieldsOnModified}, fieldsToAddOnSource, fieldPrefix);
  }

  /* (non-Javadoc)
   * @see com.obtaren.msms.consolidated.requests.IModifierDescriptor#createModifier(java.lang.String, com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher.IDBAccess)
   */
  @Override
  public IObjectModifier createModifier(String systemId, AbstractObjectFetcher.IDBAccess dbAccessor)
  {
    IObjectModifier modifier = null;
    // The id-based modifier is chosen only when the source side is exactly the single name "id":
    // {"id"} picks it, while {"id","name"} or {"name"} fall through to the general modifier;
    // "id".equals also yields false for a null element instead of throwing.
    if (joinedFieldOnSource.length == 1 && "id".equals(joinedFieldOnSource[0]))
    {
      // The source join names are not passed here, because this branch already knows the join is
      // on id.
      modifier = new AddFieldsByIDModifier(sourceObjectType, joinedFieldOnModified, fieldsToAddOnSource, fieldPrefix, systemId, dbAccessor);
    }
    else
    {
      // The general case passes both join arrays so the modifier can match them field by field.
      modifier = new AddFieldsModifier(sourceObjectType, joinedFieldOnSource, joinedFieldOnModified, fieldsToAddOnSource, fieldPrefix, systemId, dbAccessor);
    }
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
    // Combines the same fields equals checks, so equal descriptors hash equally; null fields
    // contribute 0.
    result = prime * result + ((fieldPrefix == null) ? 0 : fieldPrefix.hashCode());
    result = prime * result + ((fieldsToAddOnSource == null) ? 0 : fieldsToAddOnSource.hashCode());
    // Content-based array hashing keeps hashCode consistent with the Arrays.equals checks below.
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
    AddFieldsModifierDescriptor other = (AddFieldsModifierDescriptor) obj;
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
    // Element-wise comparison, so separately created arrays with the same names in the same order
    // are equal.
    if (!Arrays.equals(joinedFieldOnModified, other.joinedFieldOnModified))
      return false;
    if (!Arrays.equals(joinedFieldOnSource, other.joinedFieldOnSource))
      return false;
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
    // A single-element list holding the DB type of the source objects, which are the ones this
    // modifier reads.
    res.add(sourceObjectType.getDBObjectType());
    return res;
  }
}
