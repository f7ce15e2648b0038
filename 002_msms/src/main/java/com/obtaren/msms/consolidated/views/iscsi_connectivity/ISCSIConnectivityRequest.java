/*
 * Describes an iSCSI-connectivity query over a list of systems and a result window. Every sort and
 * filter setter here targets the IP interface object type, which is the one database type this
 * view reads and returns. The request reports ISCSI_CONNECTIVITY as its type.
 */
package com.obtaren.msms.consolidated.views.iscsi_connectivity;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.List;

public class ISCSIConnectivityRequest extends AConsolidatedRequest {
    private static final long serialVersionUID = 3982021745618851024L;

    /**
     * IP interfaces are the only database type read for this view.
     */
    private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = new DbObjectTypeEnum[] { DbObjectTypeEnum.IPINTERFACE };

    /**
     * Points at the same array, so the types read and the types returned are always identical.
     */
    private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = ALL_USED_DB_OBJECTS;

    public ISCSIConnectivityRequest() {
        super();
    }

    public ISCSIConnectivityRequest(List<String> systems, int windowOffset, int windowSize) {
        super(systems, windowOffset, windowSize);
    }

    @Override
    public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
        return CommonTypes.CONSOLIDATED_REQUEST_TYPE.ISCSI_CONNECTIVITY;
    }

    public void setIPInterfaceSort(List<SortDescriptor> sortDescriptor) {
        setSortDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.IPINTERFACE, sortDescriptor);
    }

    /**
     * A filter meant for all objects is applied to IP interfaces alone, with ignoreChildren set to
     * false.
     */
    @Override
    public void setFilterForAllObjects(IFilterDescriptor filterDescriptor) {
        setIPInterfaceFilter(filterDescriptor);
    }

    public void setIPInterfaceFilter(IFilterDescriptor filterDescriptor, boolean ignoreChildren) {
        setFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.IPINTERFACE, filterDescriptor, ignoreChildren);
    }

    /**
     * Passes false for ignoreChildren, the same value that setFilterForAllObjects ends up using.
     */
    public void setIPInterfaceFilter(IFilterDescriptor filterDescriptor) {
        setIPInterfaceFilter(filterDescriptor, false);
    }

    @Override
    public DbObjectTypeEnum[] getAllUsedDbObjects() {
        return ALL_USED_DB_OBJECTS;
    }

    @Override
    public DbObjectTypeEnum[] getReturnedDbObjects() {
        return RETURNED_DB_OBJECTS;
    }

    /**
     * Unlike the hosts-connectivity request, this returns the concrete type; field values come
     * over through cloneParentValues.
     */
    @Override
    public ISCSIConnectivityRequest clone() {
        ISCSIConnectivityRequest clone = new ISCSIConnectivityRequest();
        super.cloneParentValues(clone);
        return clone;
    }
}
