/*
 * Builds the REST representation of one volume by adding link and status fields to the inherited
 * state map after the base constructor runs. The links ref, pool_ref and cg_ref are formed from
 * the root path, the system and names looked up through the serialization configuration.
 * compress_status is copied, lowercased, from the object's rtc_status field.
 */
package com.obtaren.msms.rest.base.resources.volumes;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.Locale;

@ConfigurationName("VolumeResource")
public class VolumeResource extends AbstractResource
{
    public VolumeResource(String system, ConsolidatedObject msmsObject)
    {
        super (system, msmsObject);

        ResourceConfiguration serializationConfig = getConfiguration();
        String serializationProperty = null;

        // Every link shares this prefix. For example, a root path "/api", system "s1" and volume
        // name "v1" give "/api/:s1" and a ref of "/api/:s1/volumes/:v1".
        String path = String.format("%s/:%s", getRootPath(), system);
        serializationProperty = state.get(serializationConfig.getSerializationProperty("name"));
        state.put("ref", String.format("%s/volumes/:%s", path, serializationProperty));

        serializationProperty = state.get(serializationConfig.getSerializationProperty("pool_name"));
        // pool_ref is added only for a non-empty pool name, so a volume with no pool has no
        // pool_ref key at all rather than an empty link. cg_ref below follows the same rule.
        if (serializationProperty != null && serializationProperty.length() > 0)
        {
            state.put("pool_ref", String.format("%s/pools/:%s", path, serializationProperty));
        }

        serializationProperty = state.get(serializationConfig.getSerializationProperty("cg_name"));
        if (serializationProperty != null && serializationProperty.length() > 0)
        {
            state.put("cg_ref", String.format("%s/cgs/:%s", path, serializationProperty));
        }

        // rtc_status is read from the consolidated object, not from state. It matches the "rtc_"
        // prefix and "status" field that VolumesListResource's request aggregates from
        // VOL_TRANSFORM objects.
        String val = msmsObject.getFieldValue("rtc_status");
        if (val != null && val.length() > 0)
        {
            // Locale.US keeps the lowercasing the same whatever the server's default locale is.
            state.put("compress_status", val.toLowerCase(Locale.US));
        }
    }
}
