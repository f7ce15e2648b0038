package com.obtaren.msms.consolidated;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Collects one page of a weighted, levelled tree view of consolidated objects, along with
 * counters, change indexes per system and errors per system. The page starts either at a given
 * offset or at the first object matching a find filter.
 */
public abstract class AConsolidatedResponse implements Serializable {

	private static final long serialVersionUID = 4315567604694049894L;

	private static Logger log = Logger
			.getLogger(AConsolidatedResponse.class);

	/**
	 * The per-level list is transient, like the builder itself, so only the collected page
	 * survives serialization.
	 */
	private abstract class ResponseBuilder {
		protected transient List<ConsolidatedObject> lastAddedObjerctPerLevel = new ArrayList<ConsolidatedObject>(
				3);

		public abstract boolean addObjectToView(ConsolidatedObject object,
				int weight, int level);

		/**
		 * Adds the first firstObjectLevel recorded entries as invisible rows at levels 0 to
		 * firstObjectLevel-1. This lets a page that starts deep in the tree still carry its
		 * ancestor path, so it must run before the first object is added.
		 */
		protected void addFirstObjectAncestors(int firstObjectLevel) {
			for (int i = 0; i < firstObjectLevel; i++) {
				ConsolidatedObject ancestor = lastAddedObjerctPerLevel.get(i);
				ancestor.setLevel(i);
				ancestor.setInvisible();
				objects.add(ancestor);
			}
		}
	}

	private class ResponseBuilderByStartIndex extends ResponseBuilder {
		public ResponseBuilderByStartIndex() {
		}

		@Override
		public boolean addObjectToView(ConsolidatedObject object, int weight,
				int level) {
			// Pre means before the requested offset; post means the page is already full. With
			// offset 10, count 5 and unit weights, positions 0-9 are pre, 10-14 are added, and the
			// next call returns true.
			boolean isPre = totalViewSize < offsetToReturnFrom;
			boolean isPost = !isPre && actualSize >= numberObjectsToReturn;

			if (isPre) {
				// List.add(index, ...) throws IndexOutOfBoundsException when level exceeds the
				// list size, so levels must arrive in tree order without skipping a level.
				lastAddedObjerctPerLevel.add(level, object);
			}

			if (!isPre && !isPost) {
				// Only the first visible object pulls in its ancestors.
				if (objects.isEmpty()) {
					addFirstObjectAncestors(level);
				}
				object.setLevel(level);
				objects.add(object);
				actualSize += weight;
				// Keeps the view position of the first object actually added; it stays -1 until
				// then.
				if (actualOffset == -1) {
					actualOffset = totalViewSize;
				}
			}

			// Advances for every object offered, whether or not it was added.
			totalViewSize += weight;

			return isPost;
		}
	}

	private class ResponseBuilderByFindFilter extends ResponseBuilder {
		private IObjectFilter findFilter = null;
		private boolean foundBeforeOffset = false;
		private boolean foundAfterOffset = false;

		public ResponseBuilderByFindFilter(IObjectFilter findFilter) {
			this.findFilter = findFilter;
		}

		@Override
		public boolean addObjectToView(ConsolidatedObject object, int weight,
				int level) {
			// we do not handle the 'isPost2 condition (totalViewSize >
			// (offsetToReturnFrom + numberObjectsToReturn) here, since we are
			// searching for a specific object, and we want the result to start
			// (not contain) with found object, not limit its size to return

			// since for the case totalViewSize < offsetToReturnFrom +
			// numberObjectsToReturn we are adding only the item found (figuring
			// out whether it is added or not is done in if then after it
			// out), then for the case totalViewSize >= (offsetToReturnFrom +
			// numberObjectsToReturn) we only need to check that the number of
			// actually put items exceeds the requested one

			if (!foundAfterOffset) {
				lastAddedObjerctPerLevel.add(level, object);
				// From the requested offset on, a match restarts the page and discards anything
				// collected after an earlier match found before the offset.
				if (totalViewSize >= offsetToReturnFrom) {
					// past searched area but no occurence of search so far
					foundAfterOffset = findFilter.isPassedFilter(object);
					if (foundAfterOffset) {
						// clear everything we found so far .. it is all
						// ancestors of the occurence
						objects = new ArrayList<ConsolidatedObject>();
						actualOffset = -1;
						actualSize = 0;

						addFirstObjectAncestors(level);
					}
				} else if (!foundBeforeOffset) {
					foundBeforeOffset = findFilter.isPassedFilter(object);
					if (foundBeforeOffset) {
						// add the ancestors of the occurence
						addFirstObjectAncestors(level);
					}
				}
			}

			// Fullness is checked before adding, so the page can exceed numberObjectsToReturn by
			// the last object's weight. For example, with count 5, actualSize 4 and weight 3, the
			// size reaches 7.
			boolean exceededNumOfObjectsToReturn = (actualSize >= numberObjectsToReturn);

			// we start adding items to the view if we located occurence of what
			// we search for (by searching in advance or in the rear direction)
			// and we did not collect enough items so far
			if ((foundAfterOffset || foundBeforeOffset)
					&& !exceededNumOfObjectsToReturn) {
				object.setLevel(level);
				objects.add(object);
				actualSize += weight;
				if (actualOffset == -1) {
					actualOffset = totalViewSize;
				}
			}

			totalViewSize += weight;

			return exceededNumOfObjectsToReturn;
		}
	}

	static char[] SPACES = { '\t', '\t', '\t', '\t', '\t' };

	protected List<ConsolidatedObject> objects;

	protected int numberObjectsToReturn = 0;
	protected int offsetToReturnFrom = 0;
	protected int totalViewSize = 0;

	protected Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters = null;
	protected Map<String, Long> changeIndexes = new HashMap<String, Long>();
	protected Map<String, MishmashError> errorSystems = new HashMap<String, MishmashError>();
	protected Long persistentObjectsIndex = null;

	private int actualSize = 0;
	private int actualOffset = -1;
	private transient ResponseBuilder responseBuilder = null;

	public AConsolidatedResponse(int offsetToReturnFrom,
			int numberObjectsToReturn,
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters,
			IObjectFilter findFilter) {
		this.offsetToReturnFrom = offsetToReturnFrom;
		this.numberObjectsToReturn = numberObjectsToReturn;
		// actualSize is 0 here, so the list starts with zero initial capacity.
		this.objects = new ArrayList<ConsolidatedObject>(actualSize);
		this.counters = counters;

		// A null filter pages by offset; otherwise the page starts at a filter match.
		if (findFilter == null) {
			responseBuilder = new ResponseBuilderByStartIndex();
		} else {
			responseBuilder = new ResponseBuilderByFindFilter(findFilter);
		}
	}

	public AConsolidatedResponse(int offsetToReturnFrom,
			int numberObjectsToReturn,
			Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> counters) {
		this(offsetToReturnFrom, numberObjectsToReturn, counters, null);
	}

	// returns true if objects that should be added to view were reached (thus,
	// further calls to this method should be stopped, as the output is
	// full)
	public boolean addObjectToView(ConsolidatedObject object, int weight,
			int level) {
		return responseBuilder.addObjectToView(object, weight, level);
	}

	public int getTotalViewSize() {
		return totalViewSize;
	}

	public void setTotalViewSize(int totalViewSize) {
		this.totalViewSize = totalViewSize;
	}

	public Long getChangeIndex(String systemId) {
		return changeIndexes.get(systemId);
	}

	public void setChangeIndex(String systemId, long index) {
		changeIndexes.put(systemId, index);
	}

	public long getPersistentObjectIndex() {
		return persistentObjectsIndex;
	}

	public void setPersistentObjectIndex(long index) {
		persistentObjectsIndex = index;
	}

	public Map<String, MishmashError> getErrorSystems() {
		return errorSystems;
	}

	public void addErrorSystem(String system, MishmashError error) {
		errorSystems.put(system, error);
	}

	public void addAllErrorSystems(Map<String, MishmashError> errorSystems) {
		this.errorSystems.putAll(errorSystems);
	}

	public List<ConsolidatedObject> getConsolidatedObjectsList() {
		return objects;
	}

	public Map<CommonTypes.CONSOLIDATED_OBJECT_TYPE, OrganizedObjects.ObjectCounters> getCounters() {
		return counters;
	}

	public int getActualStartIndex() {
		return actualOffset;
	}

	// Converts the raw data of all objects in the view
	public void convertRawDataToMishmashMapResponse() {
		for (ConsolidatedObject consolidatedObject : objects) {
			consolidatedObject.convertRawData();
		}
	}

	/**
	 * Raw data, when present, takes precedence, and a field missing there prints "NULL". Without
	 * raw data, the object's own field value is used.
	 */
	private String getConsolidatedObjectValue(ConsolidatedObject object,
			String field) {
		// answer object
		if (object.getObjectData() != null) {
			IMsmsParameterValue paramValue = object.getObjectData().get(field);
			return paramValue != null ? ("" + paramValue.getValue()) : "NULL";
		}
		return object.getFieldValue(field);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (ConsolidatedObject o : objects) {
			// Indents each row with one tab per level.
			sb.append(AConsolidatedResponse.SPACES, 0, o.getLevel());
			sb.append(o.getType());
			sb.append(" ").append(getConsolidatedObjectValue(o, "id"));
			sb.append(" ").append(o.getSystemId());
			sb.append(" ").append(getConsolidatedObjectValue(o, "name"));
			sb.append(" children=").append(o.getNumberChildsPassedFilter())
					.append("/").append(o.getTotalNumberChilds());

			// Extra size fields are appended only while debug logging is on.
			if (AConsolidatedResponse.log.isDebugEnabled()) {
				String[] additionalToStringFields = new String[] { "size",
						"used_capacity", "VOLUME.size",
						"VOLUME.used_capacity", "VOLUME.size",
						"VOLUME.used_capacity" };

				for (String fieldName : additionalToStringFields) {
					sb.append(" ").append(fieldName)
							.append(getConsolidatedObjectValue(o, fieldName));
				}
			}

			sb.append("\r\n");
		}
		sb.append("\r\n");
		sb.append("Total lines:").append(this.totalViewSize);
		sb.append("\r\nCounters:\r\n");
		if (counters != null) {
			for (CommonTypes.CONSOLIDATED_OBJECT_TYPE counterKey : counters.keySet()) {
				sb.append("\t")
						.append(counterKey)
						.append(" ")
						.append(counters.get(counterKey))
						.append("\r\n");
			}
		}
		sb.append("Change indexes:\r\n");
		for (String systemId : changeIndexes.keySet()) {
			sb.append("\t").append(systemId).append(" ")
					.append(getChangeIndex(systemId)).append("\r\n");
		}
		return sb.toString();
	}

}
