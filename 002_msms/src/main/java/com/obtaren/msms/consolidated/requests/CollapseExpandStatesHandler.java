package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.CommonTypes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * A class for maintaining the collapsed/expanded states of the objects on the UI.
 * On the tree tables UI we maintain 2 states:
 * <li>The default state - collapsed or expanded (e.g. by pressing a button from the UI).
 * <li>Exception states - tree tables items that their states <b>changed</b> according to
 * the button's state.
 * i.e. Tree Project1->Task1 when the mouse is hovering it, an exception is added to the
 * collapsed state and it has the state of expanded. When the button collapse tree is pressed,
 * all the objects of the tree are collapsed but the Task1 object is expanded (as expected).
 * An exception state suppose to contain an objects collection ID
 * (primary keys of the "collection" objects - PROJECT, TASk etc.) as well as an orphans holder ID
 * (id' of the system or NULL project). i.e. if in "Systems" section we'll press the collapse button,
 * it should collapse every system and NULL project in this sections.
 *
 */
public class CollapseExpandStatesHandler implements Serializable, Cloneable
{
  private static final long serialVersionUID = -2930645727920613497L;
  /**
   *
   * The class represents the state of a single object-type
   *
   */
  private class CollapseExpandState implements Serializable, Cloneable
  {
    private static final long serialVersionUID = 8006995191446449940L;

    private boolean defaultState = false;
    /**
     * Keyed by system id, or by "CROSS_SYSTEM" for multi-system types. A missing key means no
     * exceptions for that system.
     */
    private Map<String, Set<String> > exceptionStates = new HashMap<String, Set<String>>();
    private CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType = null;

    /**
     * Constructor.
     */
    public CollapseExpandState()
    {
    }

    /**
     * Gets the default (non-exception states).
     * @return true for expanded and false for collapsed
     */
    public boolean getDefaultState()
    {
      return defaultState;
    }

    /**
     * Sets the default state.
     * @param defaultState if true the default state will be expanded,
     * if false it will be collapsed.
     */
    public void setDefaultState(boolean defaultState)
    {
      this.defaultState = defaultState;
    }

    /**
     * Gets the exception states.
     * @return the exceptions states
     * @param systemId the id of the system from which we want this exception states from.
     */
    public Set<String> getExceptionStates(String systemId)
    {
      return exceptionStates.get(systemId);
    }

    /**
     * Sets the exception states.
     * @param systemId the system id to be assigned these exceptions.
     * @param exceptions the new exceptions to set. Maybe null or empty to clear.
     * The exceptions ID's MUST contain the exception's orphanHolderID with the clones IDs (separated by OBJECT_ID_PREFIX).
     * if the exceptions is null we will remove the system id from the map.
     */
    public void setExceptionStates(String systemId, Collection<String> exceptions)
    {
      // Null removes the entry, while an empty collection stores an empty set. Both make
      // isExpanded use the default state, but getExceptionStates returns null for the first and an
      // empty set for the second.
      if(exceptions == null)
      {
        exceptionStates.remove(systemId);
      }
      else
      {
        Set<String> exceptionsAsSet = null;
        // Copied into a new HashSet, so duplicates collapse and later changes to the caller's
        // collection do not show here.
        exceptionsAsSet = new HashSet<String>(exceptions);
        exceptionStates.put(systemId, exceptionsAsSet);
      }
    }

    /**
     * Clones the defaultState and exceptionState objects.
     */
    @Override
    public CollapseExpandState clone()
    {
      CollapseExpandState clone = new CollapseExpandState();
      clone.defaultState = defaultState;
      // The map is new but its Set values are the same instances as in the original.
      // setExceptionStates always puts a fresh set, so the two stay apart unless a set returned by
      // getExceptionStates is changed in place.
      clone.exceptionStates = new HashMap<String, Set<String>>(exceptionStates);
      clone.orphanHolderType = orphanHolderType;
      return clone;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + (defaultState ? 1231 : 1237);
      result = prime * result + ((exceptionStates == null) ? 0 : exceptionStates.hashCode());
      result = prime * result + ((orphanHolderType == null) ? 0 : orphanHolderType.hashCode());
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
      CollapseExpandState other = (CollapseExpandState) obj;
      if (defaultState != other.defaultState)
        return false;
      if (exceptionStates == null)
      {
        if (other.exceptionStates != null)
          return false;
      }
      else if (!exceptionStates.equals(other.exceptionStates))
        return false;
      if (orphanHolderType != other.orphanHolderType)
        return false;
      return true;
    }
  }

  /* A map of collapse/expand state per object type. */
  private Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, CollapseExpandState> objectStatesMap = new HashMap<CommonTypes.CONSOLIDATED_OBJECT_TYPE, CollapseExpandState>();

  /**
  * Gets the default state of an object type - what should be the collapsed /expanded
  * state of the object.
  * @param objectType the object type
  * @return true for expanded and false for collapsed
  */
  public boolean isDefaultStateExpanded(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType)
  {
    // An object type that was never set is treated as collapsed.
    boolean res = false;
    CollapseExpandState state = objectStatesMap.get(objectType);
    if(state != null)
    {
      res = state.getDefaultState();
    }
    return res;
  }

  /**
   * Sets the default stats (non exceptions states).
   * @param objectType
   * @param isExpanded
   */
  public void setDefaultState(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, boolean isExpanded)
  {
    CollapseExpandState state = objectStatesMap.get(objectType);
    // State is created on first write, starting collapsed with no exceptions.
    if(state == null)
    {
      state = new CollapseExpandState();
      objectStatesMap.put(objectType, state);
    }
    state.setDefaultState(isExpanded);
  }

  /**
   * Gets the exceptions objects primary keys, given the ordinal object type and systemId.
   * @param objectType the object type
   * @param systemId the id of the system from which we want this exceptionsList match to.
   * @return a list of the exceptions objects primary keys.
   */
  public Set<String> getExceptionObjectsPrimaryKeys(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId)
  {
    // Null when the type or the system has no entry; an empty set is also possible, so callers
    // must handle both.
    Set<String> res = null;
    CollapseExpandState state = objectStatesMap.get(objectType);
    if(state != null)
    {
      res = state.getExceptionStates(systemId);
    }
    return res;
  }

  /**
   * Gets the cross system exception objects primary keys, given the ordinal object type.
   * @param objectType the object type
   * @return a list of the objects primary keys which are exceptions from the corss system
   * object section.
   */
  public Set<String> getExceptionCrossSystemObjectsPrimaryKeys(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType)
  {
    // Cross-system exceptions share one entry under the fixed system id "CROSS_SYSTEM", so a real
    // system with that id would read and write the same set.
    return getExceptionObjectsPrimaryKeys(objectType, "CROSS_SYSTEM");
  }

  /**
   * Sets the exception objects given the objectType and systemId.
   * The exceptions ID's MUST contain the exception's orphanHolderID with the clones IDs (separated by OBJECT_ID_PREFIX).
   * @param objectType the ordinal object type
   * @param systemId the systemId from which these exceptions are relevant to..
   * @param exceptions the exceptions primary keys. Maybe null or empty.
   */
  public void setExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId , Collection<String> exceptions)
  {
    CollapseExpandState state = objectStatesMap.get(objectType);
    if(state == null)
    {
      state = new CollapseExpandState();
      objectStatesMap.put(objectType, state);
    }
    state.setExceptionStates(systemId, exceptions);
  }

  /**
   * Sets the exception instances of an objectType which are relevant for cross system objects.
   * @param objectType the object type
   * @param exceptions the exceptions instances. Maybe null or empty.
   * The exceptions ID's MUST contain the exception's orphanHolderID with the clones IDs (separated by OBJECT_ID_PREFIX).
   */
  public void setCrossSystemExceptionStates(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, Collection<String> exceptions)
  {
    // Passing null removes the cross-system entry for this type.
    setExceptionStates(objectType, "CROSS_SYSTEM", exceptions);
  }

  /**
   * Sets multiple exceptions by calling setExceptionStates for every system.
   * @param systems the system ids, each set as the single exception of its own system.
   * The exceptions ID's MUST contain the exception's orphanHolderID with the clones IDs (separated by OBJECT_ID_PREFIX).
   */
  public void setSystemsExceptions(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, Collection<String> systems)
  {
    // Replaces each listed system's exceptions with a set holding only that system id, the key
    // isOrphanHolderExpanded looks up. Systems not listed keep their exceptions. systems must be
    // non-null.
    for (String system : systems)
    {
      setExceptionStates(objectType, system, Arrays.asList(system));
    }
  }

  /**
   * Checks if a specific object instance is currently expanded in the user's tree under a
   * tree item from a specific system.
   * @param objectType the ordinal object type
   * @param systemId the system which of which the object will be in relevant to.
   * For example if we want to know if the Task1 object is expanded in the System name=X
   * Schdule tree item, the object type is TASK, the system id is X and the object id will
   * be Task1 primary key. If orphansHolderType == CONSOLIDATED_OBJECT_TYPE.SYSTEM then
   * we'll be looking if the schedule System object itself is expanded and if orphansHolderType
   * == CONSOLIDATED_OBJECT_TYPE.PROJECT it will look for the NULL project of which we want to see
   * that belong to the system X.
   * @param objectId the object for which we want to check id it is expanded.
   * @return true if the object is currently expanded (true if the object is NOT in the expandList
   * AND the expand state is expanded. i.e. if the object is in the object expand list and the expand
   * state is collapse than the object is expanded
   */
  public boolean isExpanded(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId, String objectId)
  {
    // An unset type reads as collapsed with no exceptions, so every object of it is reported
    // collapsed.
    boolean defaultStateExpanded = isDefaultStateExpanded(objectType);
    Set<String> exceptions = getExceptionObjectsPrimaryKeys(objectType, systemId);
    // If the object is a cross system object we should look it up in the exception list of
    // the cross system pool (keyed by the constant string "CROSS_SYSTEM").
    // A cross system object that is expanded is therefore expanded under every system.
    if(objectType.isMultiSystemsObject())
    {
      // For multi-system types the per-system lookup above is discarded; only the CROSS_SYSTEM set
      // counts, so the answer is the same under every system.
      exceptions = this.getExceptionCrossSystemObjectsPrimaryKeys(objectType);
    }
    boolean isExceptionObject = (exceptions!= null && exceptions.contains(objectId));
    // Being listed flips the default: default expanded and listed gives collapsed, default
    // collapsed and listed gives expanded, and unlisted objects follow the default.
    return ((defaultStateExpanded && !isExceptionObject) || (!defaultStateExpanded && isExceptionObject));
  }


  /**
   * Checks if an orphance holder is expanded (NULL project or the System itself).
   * @param orphanHolderType the ordinal object type
   * @param systemId the system id (blank id for the CONSOLIDATED_OBJECT_TYPE.SYSTEM).
   * @return true if the orpahan holder is expanded
   */
  public boolean isOrphanHolderExpanded(CommonTypes.CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId)
  {
    /* The orphane holder id of the NULL project mus be the system id. */
    return isExpanded(orphanHolderType, systemId, systemId);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public CollapseExpandStatesHandler clone()
  {
    CollapseExpandStatesHandler clone = new CollapseExpandStatesHandler();
    clone.objectStatesMap = new HashMap<CommonTypes.CONSOLIDATED_OBJECT_TYPE, CollapseExpandState>();
    // Each state is cloned so defaults and exception maps can be changed on the clone without
    // touching this handler. Null states are not copied.
    for(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType : objectStatesMap.keySet())
    {
      CollapseExpandState state = objectStatesMap.get(objectType);
      if(state != null)
      {
        clone.objectStatesMap.put(objectType, state.clone());
      }
    }
    return clone;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Equality covers every type's state, so handlers are equal only if defaults, per-system
    // exception sets and orphanHolderType all match.
    result = prime * result + ((objectStatesMap == null) ? 0 : objectStatesMap.hashCode());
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
    CollapseExpandStatesHandler other = (CollapseExpandStatesHandler) obj;
    if (objectStatesMap == null)
    {
      if (other.objectStatesMap != null)
        return false;
    }
    else if (!objectStatesMap.equals(other.objectStatesMap))
      return false;
    return true;
  }
}
