/*
 * Builds hosts-connectivity responses on top of the hosts-and-clusters processor: it packs the
 * objects held in allSystemsOrganizedObjects into a two-frame response, supplies a modifier for
 * ports only, and reports the hosts-connectivity type as its own.
 */
package com.obtaren.msms.consolidated.views.hosts_connectivity;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ModifiersHelper;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.responses.TwoFrameResponseBuilder;
import com.obtaren.msms.consolidated.views.hosts_and_clusters.HostsAndClustersViewProcessor;
import com.obtaren.msms.engine.MsmsMonitor;

public class HostsConnectivityViewProcessor extends HostsAndClustersViewProcessor {
    public HostsConnectivityViewProcessor(MsmsMonitor msmsMonitor) {
        super(msmsMonitor);
    }

    @Override
    public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize) {

        // The response gets the counters gathered across all systems and the find filter of the
        // request being processed; the two-frame builder then lays out the objects using
        // descriptorsClustersHostsPorts.
        HostsConnectivityResponse response = new HostsConnectivityResponse(windowOffset, windowSize,
                allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());
        TwoFrameResponseBuilder responseBuilder = new TwoFrameResponseBuilder(allSystemsOrganizedObjects, processedRequest,
                descriptorsClustersHostsPorts, response);
        // The builder was handed this same response instance, and that instance is what is
        // returned once buildResponse has run.
        responseBuilder.buildResponse();

        return response;
    }

    @Override
    protected IObjectModifier getSpecificViewModifier(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
        // Only ports get a modifier, created for the given system with this processor passed in;
        // every other object type yields null.
        if (objectType == CommonTypes.CONSOLIDATED_OBJECT_TYPE.PORT) {
            return ModifiersHelper.instance().createPortsModifier(systemId, this);
        }
        return null;
    }

    @Override
    protected CommonTypes.CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
        return CommonTypes.CONSOLIDATED_REQUEST_TYPE.HOSTS_CONNECTIVITY;
    }
}
