/*
 * Pulls a system's domain association table with one admin command and turns it into flat rows:
 * one map per object mapping plus one per domain. While the SAX response is parsed, startElement
 * and endElement record each domain's uid by bit position in the domains field. processResponse
 * then tags every mapping row with its object type, a yes or no global flag, and a space-separated
 * list of domain uids decoded from its bitmasks. The domains map is set to null at the end of
 * processing, so an instance serves a single fetch.
 */
package com.obtaren.msms.engine.multitenancy;

import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.ResponseHandler;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ObjectsDomainFetcher implements ISAXEventHandler, IObjectsDomainFetcher
{
    private static final Logger log = Logger.getLogger(ObjectsDomainFetcher.class);

    private static final String DOMAIN_MAPPING_KEY = "domain_mapping";
    private static final String DOMAIN_BITMASK_KEY = "domain_bitmask";

    private static final String BIT_POSITION_KEY = "bit_position";

    private static final String KEY_SEPARATOR = "~";
    /**
     * Bitmask keys ~0 and ~1 carry 64 domain bits each, and key ~2 holds the global flag, so this
     * value is both the loop bound for decoding and the index of the flag.
     */
    private static final int GLOBAL_BITMASK_INDEX = 2;
    private static final Map<String, String> DOMAIN_MAPPING_TYPES = new HashMap<String, String>();
    private static final Pattern splitter = Pattern.compile(KEY_SEPARATOR);
    protected static final String MAPPING_TYPE_KEY = "type";
    protected static final String GLOBAL_DOMAIN_KEY = "global_domain";
    protected static final String DOMAINS_KEY = "domains";
    private static final String OBJECT_UID = "object_uid";

    protected Map<Integer, String> domains = new HashMap<Integer, String>();
    /**
     * Last uid and bit position seen at level 1; endElement pairs them when the enclosing level 0
     * element ends.
     */
    protected String currentDomainUid;
    protected int currentDomainPosition;

    //Initialize the domain mapping types
    static
    {
        // Keys are the mapping element names in the response; values are the object type names
        // written into each row's type column. The keys also decide which elements get a MULTI
        // handler.
        DOMAIN_MAPPING_TYPES.put("domain_pool_mapping", DbObjectTypeEnum.POOL.getDBName());
        DOMAIN_MAPPING_TYPES.put("domain_host_mapping", DbObjectTypeEnum.HOST.getDBName());
        DOMAIN_MAPPING_TYPES.put("domain_cluster_mapping", DbObjectTypeEnum.CLUSTER.getDBName());
        DOMAIN_MAPPING_TYPES.put("domain_target_mapping", DbObjectTypeEnum.TARGET.getDBName());
        DOMAIN_MAPPING_TYPES.put("domain_user_mapping", DbObjectTypeEnum.USER.getDBName());
        DOMAIN_MAPPING_TYPES.put("domain_user_group_mapping", DbObjectTypeEnum.USER_GROUP.getDBName());
        DOMAIN_MAPPING_TYPES.put("domain_dest_mapping", DbObjectTypeEnum.DEST.getDBName());
        DOMAIN_MAPPING_TYPES.put("domain_destgroup_mapping", DbObjectTypeEnum.DESTINATION_GROUP.getDBName());
        DOMAIN_MAPPING_TYPES.put("domain_rule_mapping", DbObjectTypeEnum.RULE.getDBName());
        DOMAIN_MAPPING_TYPES.put("domain_alerting_event_mapping", DbObjectTypeEnum.ALERTING_EVENTS.getDBName());
    }

    @Override
    public Collection<Map<String, String>> fetchDomainsTable(SystemState systemState)
    {
        log.info("Fetching domain association table for system " + systemState.getMachineId());

        SystemResponseData responseData = new SystemResponseData();
        SAXResponseHandler handler = new SAXResponseHandler(DomainKeyBuilder.getInstance(), responseData, false,
                                                            systemState.isCompressEnabled());

        // This object is registered as the DELEGATE handler for the domain_mapping section, which
        // is what fills domains. Each mapping element name gets its own MULTI object handler.
        handler.init(SAXFlatClient.OBJECT_HANDLER_TYPE.DELEGATE, DOMAIN_MAPPING_KEY, null, this);
        for (String domainMappingkey : DOMAIN_MAPPING_TYPES.keySet())
        {
            handler.addObjectHandlers(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, domainMappingkey, null, null);
        }

        Object responseObject = null;
        try
        {
            responseObject = systemState.getSystemConnection().runAdminCommandH("gui_domain_mapping_list_object",
                                                                                systemState.isCompressEnabled(), (ResponseHandler) handler);
        }
        catch (Exception e)
        {
            log.error("Failed to fetch domain mapping list from the system", e);
        }

        // An exception above leaves responseObject null, so both a failure to run the command and
        // a non-OK reply return null.
        if (responseObject == null || !responseObject.toString().equals("OK"))
        {
            log.error("Failed to get domain mapping list from system " + systemState.getMachineId());
            return null;
        }

        log.info(String.format("Fetching domain association table finished for system %s", systemState.getMachineId()));

        return processResponse(responseData.getResponseAsObjects());
    }

    protected Collection<Map<String, String>> processResponse(Map<String, Map<String, String>> domainMappings)
    {
        try
        {
            Collection<Map<String, String>> response = new ArrayList<Map<String, String>>();
            for (Map.Entry<String, Map<String, String>> entry : domainMappings.entrySet())
            {
                Map<String, String> mapping = entry.getValue();
                // Response keys look like domain_host_mapping~id, built by
                // DomainKeyBuilder.getObjectId. The part before the first ~ selects the type, and
                // an element name missing from DOMAIN_MAPPING_TYPES yields a null type.
                mapping.put(MAPPING_TYPE_KEY, DOMAIN_MAPPING_TYPES.get(splitter.split(entry.getKey())[0]));
                // The global flag and the domains column both read the type, so it must be set
                // first.
                mapping.put(GLOBAL_DOMAIN_KEY, isBelongsToGlobalDomain(mapping) ? "yes" : "no");
                processDomainsRelations(mapping);
                response.add(mapping);
            }

            // add an entry for each domain object itself
            for (String domainUid : domains.values())
            {
                // Each domain row lists only itself and is always marked global.
                Map<String, String> mapping = new HashMap<String, String>();
                mapping.put(OBJECT_UID, domainUid);
                mapping.put(MAPPING_TYPE_KEY, DbObjectTypeEnum.DOMAIN.getDBName());
                mapping.put(GLOBAL_DOMAIN_KEY, "yes");
                mapping.put(DOMAINS_KEY, domainUid);
                response.add(mapping);
            }

            domains = null;
            return response;
        }
        catch (Exception e)
        {
            // Any failure while building rows, such as a missing or non-numeric bitmask value,
            // discards the whole result.
            log.error("Failed to process domains table response", e);
            return null;
        }
    }

    private void processDomainsRelations(Map<String, String> mapping)
    {
        StringBuilder mappingDomains = new StringBuilder();
        // Pool rows carry a single domain_uid instead of bitmasks; the global value -1 yields an
        // empty domains column.
        if (DbObjectTypeEnum.POOL.getDBName().equals(mapping.get(MAPPING_TYPE_KEY)))
        {
            if (DomainUtils.isPoolObjectInGlobalDomain(mapping))
            {
                mappingDomains.append("");
            }
            else
            {
                mappingDomains.append(mapping.get("domain_uid"));
                mappingDomains.append(" ");
            }
        }
        else
        {
            for (int index = 0; index < GLOBAL_BITMASK_INDEX; ++index)
            {
                // The bitmask arrives as a decimal string; a missing key makes the BigInteger
                // constructor throw, and processResponse catches it.
                BigInteger bitmask = new BigInteger(mapping.get(getBitmaskKey(index)));

                for (int bitCount = 0; bitCount < Long.SIZE; bitCount++)
                {
                    if (bitmask.testBit(bitCount))
                    {
                        // Example: domain_bitmask~0 = 5 sets bits 0 and 2, and domain_bitmask~1 =
                        // 1 sets bit 0. That gives domain numbers 0, 2 and 64, so the column
                        // becomes the uids at those positions, each followed by a space.
                        int domainNumber = Long.SIZE * index + bitCount;
                        String domain = domains.get(domainNumber);
                        mappingDomains.append(domain);
                        mappingDomains.append(" ");
                    }
                }
            }
        }

        mapping.put(DOMAINS_KEY, mappingDomains.toString());
    }

    private static String getBitmaskKey(int index)
    {
        return DOMAIN_BITMASK_KEY + KEY_SEPARATOR + String.valueOf(index);
    }

    /**
     * Find if given db row belongs to the global domain
     *
     * @param mapping pairs of object attribute name and value.
     * @return <i>true</i> if given object belongs to the global domain, <i>false</i> otherwise.
     */
    private static boolean isBelongsToGlobalDomain(Map<String, String> mapping)
    {
        if (DbObjectTypeEnum.POOL.getDBName().equals(mapping.get(MAPPING_TYPE_KEY)))
        {
            return DomainUtils.isPoolObjectInGlobalDomain(mapping);
        }

        // Non-pool objects are global only when the domain_bitmask~2 value is exactly the string
        // 1.
        return "1".equals(mapping.get(getBitmaskKey(GLOBAL_BITMASK_INDEX)));
    }

    /**
     * Stateless key scheme shared through one static instance. Object ids always join element name
     * and id attribute with ~, which processResponse later splits.
     */
    private static class DomainKeyBuilder implements SAXResponseHandler.IKeyBuilder
    {
        private static DomainKeyBuilder instance = new DomainKeyBuilder();

        protected static DomainKeyBuilder getInstance()
        {
            return instance;
        }

        public String getKey(String elementName, String idAtt, String valueAtt, int level)
        {
            // Example: element domain_bitmask with id 0 above level 0 gives domain_bitmask~0; at
            // level 0 the key is empty whatever the names.
            if (level == 0)
            {
                return "";
            }

            if (idAtt == null)
            {
                return elementName;
            }
            if (elementName == null)
            {
                return idAtt;
            }
            return elementName + KEY_SEPARATOR + idAtt;
        }

        public String getKeyForObjectId()
        {
            return null;
        }

        public String getObjectId(String elementName, String idAtt, String valueAtt)
        {
            return elementName + KEY_SEPARATOR + idAtt;
        }
    }

    public boolean startElement(IElementHandler elementHandler, int level, String elementName, Map<String, String> atts)
    {
        // Only level 1 elements are read; every element still gets true back.
        if (level != 1)
        {
            return true;
        }

        if ("uid".equals(elementName))
        {
            currentDomainUid = atts.get("value");
        }
        else if (BIT_POSITION_KEY.equals(elementName))
        {
            // Integer.parseInt throws on a missing or non-numeric value.
            currentDomainPosition = Integer.parseInt(atts.get("value"));
        }

        return true;
    }

    public void endElement(IElementHandler elementHandler, int level, String elementName)
    {
        // When a level 0 element closes, the uid and position last seen are stored together; a
        // repeated position overwrites the earlier uid.
        if ((level == 0) && (currentDomainUid != null))
        {
            domains.put(currentDomainPosition, currentDomainUid);
        }

    }
}
