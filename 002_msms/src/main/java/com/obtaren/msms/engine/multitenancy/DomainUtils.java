package com.obtaren.msms.engine.multitenancy;

import java.util.Map;

public class DomainUtils
{
    /**
     * Find if given db pool row belongs to the global domain
     * @param poolObject pool object data
     * @return <i>true</i> if given pool is associated with the global domain, <i>false</i> otherwise.
     */
    public static boolean isPoolObjectInGlobalDomain(Map<String, String> poolObject)
    {
        // A domain_uid of "-1" marks the global domain. A missing domain_uid yields false.
        return "-1".equals(poolObject.get("domain_uid"));
    }

    /**
     * Find if given db object belongs to the global domain
     * @param objectValues object data
     * @return <i>true</i> if given object is associated with the global domain, <i>false</i> otherwise.
     */
    public static boolean isObjectInGlobalDomain(Map<String, String> objectValues)
    {
        String globalDomainVal = objectValues.get("global_domain");
        // Rows without a global_domain value count as global. Otherwise only "yes" counts as
        // global.
        if (globalDomainVal == null)
        {
            return true;
        }
        return "yes".equals(globalDomainVal);
    }
}
