/*
 * Describes a hosts-connectivity query: it keeps the systems list and result window of the
 * hosts-and-clusters request it extends, but reports its own request type and a wider set of
 * database object types that must be read to answer it.
 */
package com.obtaren.msms.consolidated.views.hosts_connectivity;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.views.hosts_and_clusters.HostsAndClustersRequest;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.List;

public class HostsConnectivityRequest extends HostsAndClustersRequest {
    private static final long serialVersionUID = -4141337233062810953L;

    /**
     * Besides cluster, host and port records, this view also reads host connectivity, domain
     * association and domain policy records.
     */
    private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = new DbObjectTypeEnum[] { DbObjectTypeEnum.CLUSTER, DbObjectTypeEnum.HOST,
            DbObjectTypeEnum.PORT, DbObjectTypeEnum.HOST_CONNECTIVITY, DbObjectTypeEnum.DOMAIN_ASSOCIATION,
            DbObjectTypeEnum.DOMAIN_POLICY };

    public HostsConnectivityRequest() {
        super();
    }

    public HostsConnectivityRequest(List<String> systems, int windowOffset, int windowSize) {
        super(systems, windowOffset, windowSize);
    }

    @Override
    public DbObjectTypeEnum[] getAllUsedDbObjects() {
        return ALL_USED_DB_OBJECTS;
    }

    @Override
    public CommonTypes.CONSOLIDATED_REQUEST_TYPE getType() {
        return CommonTypes.CONSOLIDATED_REQUEST_TYPE.HOSTS_CONNECTIVITY;
    }

    @Override
    public HostsAndClustersRequest clone() {
        // The return type is declared as the parent type, but the object is a
        // HostsConnectivityRequest filled through cloneParentValues, so callers can cast it back.
        HostsConnectivityRequest clone = new HostsConnectivityRequest();
        super.cloneParentValues(clone);
        return clone;
    }
}
