package com.obtaren.msms.engine.multitenancy;

import com.obtaren.core.MsmsException;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.ndb.DomainInfo;

import java.util.List;
import java.util.Map;

public interface IObjectsDomainManager
{

    /**
     * Loads the domain data of the given system and reports failure as MsmsException.
     */
    void loadDomainsData(SystemState systemState) throws MsmsException;

    /**
     * Resolves the domain information of one object, identified by its id, type and name.
     */
    DomainInfo getObjectDomainInfo(String id, DbObjectTypeEnum resourceType, String name, Map<String, String> objectValues,
                                   DBUtils.IRecordsHandler recordsHandler) throws DbException;

    /**
     * Remove the domain data for the provided system
     * 
     * @return <i>true</i> if the domain data was removed successfully, <i>false</i> otherwise
     */
    boolean cleanDomainInfo(String systemId);

    /**
     * Records the domain line of one object of the given type on the given system.
     */
    void addDomainMapping(SystemState systemState, DbObjectTypeEnum dbObjectTypeIn, String objectId,
                          Map<String, String> domainObjectLine);

    boolean deleteDomainMapping(String systemId, DbObjectTypeEnum poolMapping, String poolUid);

    /**
     * Counts domain associations per object type, restricted to filteredObjectTypes.
     */
    Map<DbObjectTypeEnum, Integer> getAssociationsCounters(String systemId, String domainId, List<DbObjectTypeEnum> filteredObjectTypes);

    /**
     * Check if domain mapping exists for the provided object id and type
     * 
     * @return true if mapping exists, false otherwise
     */
    boolean isMappingExists(String systemId, DbObjectTypeEnum objectType, String id);

}
