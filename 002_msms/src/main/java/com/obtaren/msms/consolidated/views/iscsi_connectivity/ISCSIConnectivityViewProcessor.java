/*
 * Processes iSCSI-connectivity views. For each system it organizes IP interface objects with one
 * shared fetcher that keeps only interfaces whose type field equals iSCSI. It then packs the
 * organized objects of all systems into a single-object-type response. One IP interface descriptor
 * is used for organizing, for building the response and as the root descriptor.
 */
package com.obtaren.msms.consolidated.views.iscsi_connectivity;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectFilterByField;
import com.obtaren.msms.consolidated.infras.fetcher.PartialSingletObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.SingleObjectFetcher;
import com.obtaren.msms.consolidated.responses.SingleObjectTypeResponseBuilder;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.MsmsMonitor;

import org.apache.log4j.Logger;

public class ISCSIConnectivityViewProcessor extends AConsolidatedViewProcessor {
    private static Logger log = Logger.getLogger(ISCSIConnectivityViewProcessor.class);

    /**
     * Public and static, so the organizing pass, the response builder and getRootObjectDescriptor
     * all share one instance.
     */
    public static ObjectDescriptor ipInterfaceObjectDescriptor = new ObjectDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE.IPINTERFACE, 1, 0);

    /**
     * One-element array handed to organizeObjects, so IP interfaces are the only objects organized
     * for each system.
     */
    private static ObjectDescriptor[] descriptorsIPInterface = new ObjectDescriptor[]

    { ipInterfaceObjectDescriptor };

    // Fetches only the IP interfaces whose type is iSCSI
    public static final SingleObjectFetcher ISCSI_IPINTERFACE_FETCHER = new PartialSingletObjectFetcher(

    CommonTypes.CONSOLIDATED_OBJECT_TYPE.IPINTERFACE, DbObjectTypeEnum.IPINTERFACE,

    new ObjectFilterByField("type", new APredicate.EqualsPredicate("iSCSI")));


    public ISCSIConnectivityViewProcessor(MsmsMonitor msmsMonitor) {
        super(msmsMonitor);
    }

    @Override
    public void organizeSystemObjects(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam param) {

        try {

            organizeObjects(systemId, descriptorsIPInterface);

        } catch (Exception e) {

            // The exception does not escape this method: it is logged, and the system is recorded
            // as an error system with code GENERAL_ERROR and 1. For example, a message of timeout
            // is stored as Caught exception:timeout.
            log.error("Failed to organize system " + systemId + " objects.", e);
            allSystemsOrganizedObjects.addErrorSystem(systemId, new MishmashError("GENERAL_ERROR", 1, "Caught exception:" + e.getMessage()));
        }
    }

    @Override
    public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize) {
        ISCSIConnectivityResponse response = new ISCSIConnectivityResponse(windowOffset, windowSize,
                allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());

        // The single-type builder is given the IP interface descriptor as the one type to lay out
        // into the response created above.
        SingleObjectTypeResponseBuilder responseBuilder = new SingleObjectTypeResponseBuilder(allSystemsOrganizedObjects,
                processedRequest, ipInterfaceObjectDescriptor, response);

        responseBuilder.buildResponse();

        return response;
    }

    @Override
    protected AbstractObjectFetcher getFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
        // Both arguments are ignored: every object type and every system gets the same static
        // iSCSI fetcher.
        return ISCSI_IPINTERFACE_FETCHER;
    }

    @Override
    protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
        return CommonTypes.CONSOLIDATED_REQUEST_TYPE.ISCSI_CONNECTIVITY;
    }

    @Override
    protected ObjectDescriptor getRootObjectDescriptor() {
        return ipInterfaceObjectDescriptor;
    }
}
