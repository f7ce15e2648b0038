/*
 * Builds a string sort key for a volume by appending a relationship marker to its proxy value. The
 * marker comes from the first present of remote_volume_lun (fixed "data_migration"), current_role
 * and local_is_master, so volumes group by proxy first and then by relationship.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;

public class VolumeCouplingSortAttr implements ComputedSortAttModifier.IComputedSortAtt  {
    @Override
    public String computeValue(ConsolidatedObject object) {
        String sortProxyPrefix = object.getFieldValue("proxy");
        // Without a proxy field a fixed placeholder prefix is used, so such volumes sort together;
        // e.g. no proxy and current_role "r" give "OLVM_TYPE_NONEr".
        if (sortProxyPrefix == null) {
            sortProxyPrefix = "OLVM_TYPE_NONE";
        }

        // Checked first, so a data migration outranks any mirror role.
        String hasDM = object.getFieldValue("remote_volume_lun");
        if (hasDM != null) //add prefix for DM
            return sortProxyPrefix + "data_migration";

        String currentRole = object.getFieldValue("current_role");
        if (currentRole != null) //add prefix copy-Xmirror
            return sortProxyPrefix + currentRole;

        currentRole = object.getFieldValue("local_is_master");
        if (currentRole != null) //add prefix Xmirror
            return sortProxyPrefix + currentRole;

        return sortProxyPrefix;
    }

}
