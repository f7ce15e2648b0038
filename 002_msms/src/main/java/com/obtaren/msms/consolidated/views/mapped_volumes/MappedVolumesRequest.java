/*
 * Describes a client request for the mapped-volumes view, whose object type is fixed to
 * VOLUME_SNAPSHOTS. The sub-type passed to the constructor decides whether host and cluster name
 * fields are copied onto each volume under the HOST. and CLUSTER. prefixes. For the host-only and
 * cluster-only sub-types it also installs a starts-with filter on the copied name field, and
 * setFilterAfterModify keeps that filter in place alongside any user filter. The non-privileged
 * flag is read by MappedVolumesProcessor when it builds each system's fetcher. clone, equals and
 * hashCode carry the sub-type along with the parent's values.
 */
package com.obtaren.msms.consolidated.views.mapped_volumes;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This object holds client request for mapping view
 * 
 */
public class MappedVolumesRequest extends SingleObjectTypeRequest {
	private static final long serialVersionUID = 8719597278521522205L;

	// sub type of this request:
	public static enum REQUEST_SUB_TYPE {
		VOLUMES,
		VOLUMES_AND_HOSTS,
		VOLUMES_AND_CLUSTERS,
		VOLUMES_HOSTS_AND_CLUSTERS };

		/**
		 * Defaults to false. It is copied by clone, but equals and hashCode do not include it.
		 */
		boolean returnNonPrivilegedVolumesMappings = false;
		private static final String HOST_PREFIX = "HOST.";
		private static final String HOST_NAME = "HOST.name";
		/**
		 * Only the name field is copied. "HOST." plus "name" gives "HOST.name", the field the host
		 * filter descriptor tests.
		 */
		private static final String[] HOST_FIELDS_TO_COPY_AS_ARRAY = { "name" };

		private static final String CLUSTER_PREFIX = "CLUSTER.";
		private static final String CLUSTER_NAME = "CLUSTER.name";
		/**
		 * The very same array instance as the host one, so both copy just "name".
		 */
		private static final String[] CLUSTER_FIELDS_TO_COPY_AS_ARRAY = HOST_FIELDS_TO_COPY_AS_ARRAY;

		private static final CommonTypes.CONSOLIDATED_OBJECT_TYPE OBJECT_TYPE = CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS;
		/**
		 * Returned by getReturnedDbObjects. addSpecificViewTypes adds DOMAIN_ASSOCIATION on top of
		 * these two.
		 */
		private static DbObjectTypeEnum[] returnedDbObjectTypes = { DbObjectTypeEnum.VOLUME, DbObjectTypeEnum.MAP };
		/**
		 * Static, so one descriptor object is shared by every request that uses the host-only
		 * sub-type.
		 */
		private static IFilterDescriptor mappedToHostFilterDescriptor
		= new FieldFilterDescriptor(HOST_NAME, "", CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING);

		private static IFilterDescriptor mappedToClusterFilterDescriptor
		= new FieldFilterDescriptor(CLUSTER_NAME, "", CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING);

		// attributes:		
		REQUEST_SUB_TYPE requestSubType = REQUEST_SUB_TYPE.VOLUMES;


		//////////////////////////////////////////////////////////////////////////////////////
		/**
		 * Default CTOR
		 */
		public MappedVolumesRequest() {
			// Sets objectType directly because this constructor calls no parent constructor with
			// arguments. clone depends on this before it copies the parent values.
			objectType = OBJECT_TYPE;
		}

		/**
		 * CTOR that set the request sub type
		 */
		public MappedVolumesRequest(REQUEST_SUB_TYPE requestSubType) {
			this();
			// The only way to change the sub-type, since setRequestSubType is private.
			setRequestSubType(requestSubType);
		}

		/**
		 * CTOR with given allowed systems to query
		 * 
		 * @param systemsToQuery
		 */
		public MappedVolumesRequest(Collection<String> systemsToQuery, int offset, int rangeOfObjectsToReturn) {
			// This path does not go through this(), but the parent receives the same OBJECT_TYPE.
			// The sub-type stays VOLUMES.
			super(OBJECT_TYPE, systemsToQuery, offset, rangeOfObjectsToReturn);

		}
		//////////////////////////////////////////////////////////////////////////////////////
		/**
		 * CTOR with no given systems to query
		 */
		public MappedVolumesRequest(int offset, int rangeOfObjectsToReturn) {
			this(null, offset, rangeOfObjectsToReturn);			
		}
		//////////////////////////////////////////////////////////////////////////////////////
		public boolean isReturnNonPrivilegedVolumesMappings() {
			return returnNonPrivilegedVolumesMappings;
		}

		//////////////////////////////////////////////////////////////////////////////////////
		/**
		 * if true we want to also return mapping of volumes that are not privileged. You can think of volumes that are not privileged as if they are
		 * private volumes hidden from the requesting user.
		 */
		public void setReturnNonPrivilegedVolumesMappings(	boolean returnNonPrivilegedVolumesMappings) {
			this.returnNonPrivilegedVolumesMappings = returnNonPrivilegedVolumesMappings;
		}

		//////////////////////////////////////////////////////////////////////////////////////
		private void setRequestSubType(REQUEST_SUB_TYPE requestSubType) {
			this.requestSubType = requestSubType;

			// Traces: VOLUMES_AND_HOSTS copies host data and sets the host filter.
			// VOLUMES_AND_CLUSTERS does the same for clusters. VOLUMES_HOSTS_AND_CLUSTERS copies
			// both with no forced filter. VOLUMES does nothing.
			boolean addHostData = false;
			boolean addClusterData = false;

			if (requestSubType == REQUEST_SUB_TYPE.VOLUMES_AND_HOSTS) {
				addHostData = true;
				// This calls the parent directly rather than the override below. The override
				// would set the host filter and then also add the same descriptor as the user
				// filter.
				super.setFilterAfterModify(mappedToHostFilterDescriptor);
			}
			else if (requestSubType == REQUEST_SUB_TYPE.VOLUMES_AND_CLUSTERS) {
				addClusterData = true;
				super.setFilterAfterModify(mappedToClusterFilterDescriptor);
			}
			else if (requestSubType == REQUEST_SUB_TYPE.VOLUMES_HOSTS_AND_CLUSTERS) {
				// The combined sub-type copies both kinds of data but installs no filter, so the
				// volume list is not narrowed by mapping.
				addHostData = true;
				addClusterData = true;
			}


			if (addHostData) {
				// Registers the host name to be copied onto volumes as HOST.name.
				addDataFromObjectType(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, HOST_FIELDS_TO_COPY_AS_ARRAY, HOST_PREFIX);
			}

			if (addClusterData) {
				addDataFromObjectType(CommonTypes.CONSOLIDATED_OBJECT_TYPE.CLUSTER, CLUSTER_FIELDS_TO_COPY_AS_ARRAY, CLUSTER_PREFIX);
			}


		}

		//////////////////////////////////////////////////////////////////////////////////////
		@Override
		public void setFilterAfterModify(IFilterDescriptor filterDescriptor)
		{
			// if 'VOLUMES_AND_HOSTS' the user only wants to filter on hosts so we add that filter the also the user filter.
			if (requestSubType == REQUEST_SUB_TYPE.VOLUMES_AND_HOSTS) {
				// The forced mapping filter is set first and the user's filter is added after it.
				// For this sub-type the user filter therefore joins the mapping filter instead of
				// replacing it.
				super.setFilterAfterModify(mappedToHostFilterDescriptor);
				super.addFilterAfterModify(filterDescriptor); // we add the user filter
			}
			else if (requestSubType == REQUEST_SUB_TYPE.VOLUMES_AND_CLUSTERS) {
				super.setFilterAfterModify(mappedToClusterFilterDescriptor);
				super.addFilterAfterModify(filterDescriptor); // we add the user filter
			}
			else {
				// For VOLUMES and the combined sub-type, the user's filter is passed on as given.
				super.setFilterAfterModify(filterDescriptor);
			}			
		}

		//////////////////////////////////////////////////////////////////////////////////////
		@Override
		public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
			return CommonTypes.CONSOLIDATED_REQUEST_TYPE.SINGLE_OBJECT_MAPPED_VOLUMES;
		}

		/**
		 * Always reports OBJECT_TYPE, whatever the inherited objectType field holds.
		 */
		@Override
		public CommonTypes.CONSOLIDATED_OBJECT_TYPE getObjectType() {
			return OBJECT_TYPE;
		}

		//////////////////////////////////////////////////////////////////////////////////////
		@Override
		protected void addSpecificViewTypes(Set<DbObjectTypeEnum> dbTypesSet) {
			// DOMAIN_ASSOCIATION is among the types used by the view but is not in
			// returnedDbObjectTypes.
			dbTypesSet.add(DbObjectTypeEnum.VOLUME);
			dbTypesSet.add(DbObjectTypeEnum.MAP);
			dbTypesSet.add(DbObjectTypeEnum.DOMAIN_ASSOCIATION);
		}

		//////////////////////////////////////////////////////////////////////////////////////
		@Override
		public DbObjectTypeEnum[] getReturnedDbObjects() {
			return returnedDbObjectTypes;
		}
		//////////////////////////////////////////////////////////////////////////////////////
		@Override
		public String getRequestTypeDescriptiveName() {		
			return "mapping";
		}
		//////////////////////////////////////////////////////////////////////////////////////
		@Override
		public MappedVolumesRequest clone() { 
			// The default constructor gives the clone its objectType before the parent values are
			// copied over it.
			MappedVolumesRequest clone = new MappedVolumesRequest();
			super.cloneParentValues(clone);
			// The sub-type is assigned directly rather than through setRequestSubType. The
			// data-copy and filter calls are therefore not repeated on the clone.
			clone.requestSubType = requestSubType;
			clone.returnNonPrivilegedVolumesMappings = returnNonPrivilegedVolumesMappings;
			return clone;
		}

		//////////////////////////////////////////////////////////////////////////////////////
		@Override
		public String toString() {
			StringBuffer str = new StringBuffer();	
			str.append(objectType);
			// Filters are looked up under objectType. When no list exists, only the type name is
			// printed. Neither the sub-type nor the flag appears in the output.
			List<IFilterDescriptor> filters = getFilterDescriptors().get(objectType);
			if (filters != null) {				
				str.append(", Filters: ").append(filters.toString());
			}  						
			return str.toString();
		}		
		//////////////////////////////////////////////////////////////////////////////////////
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			// A null sub-type adds 0. Otherwise, with a parent hash h, the result is 31 * h +
			// requestSubType.hashCode().
			result = prime * result + ((requestSubType == null) ? 0 : requestSubType.hashCode());
			return result;
		}

		//////////////////////////////////////////////////////////////////////////////////////
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			// Exact class match, so a subclass instance never equals a MappedVolumesRequest.
			if (getClass() != obj.getClass())
				return false;
			final MappedVolumesRequest other = (MappedVolumesRequest) obj;

			// Enum constants are singletons, so an identity comparison is enough.
			if (requestSubType != other.requestSubType)
				return false;
			return true;
		}

}
