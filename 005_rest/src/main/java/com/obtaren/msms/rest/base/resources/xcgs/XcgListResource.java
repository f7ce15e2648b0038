/*
 * Lists cross-system consistency groups (xcgs) and runs update actions on them. Listing sends a
 * CROSS_SYSTEM_CGS_WITH_CGS request and wraps each row in an XcgResource. addItem drops
 * inaccessible rows, records unreachable systems and counts the drops, and getList removes that
 * count from the total. processUpdateRequest validates the action and looks up the target xcg
 * through a second, name-filtered instance. It stores the xcg and its system ids, which
 * getSystemsToPerformOperationsOn and postProcess read later, so these must run on the same
 * instance after it. For create_snapshot, postProcess parses each system's job results into
 * snapshot groups with descriptors and records them in the database.
 */
package com.obtaren.msms.rest.base.resources.xcgs;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.jobsManager.McResponseWrapper;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.MishmashRmiResponse;
import com.obtaren.msms.MsmsRequestLimitReachedException;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.views.cscg_and_cssg_rest.CscgAndCssgRestRequest;
import com.obtaren.msms.consolidated.views.single_object.CrossSystemSingleObjectTypeRequest;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.persistent_database.dbOperations.CscgAndCssgOperation;
import com.obtaren.msms.persistent_database.dbOperations.DbOperationsTypes;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.Status;
import com.obtaren.msms.rest.base.UpdateRequest;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.common.MsmsConnector;
import com.obtaren.msms.rest.common.configuration.ActionDescriptor;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;
import com.obtaren.operationsManager.operations.McOperation;
import com.obtaren.operationsManager.operations.McXcgSnapGroupOperation;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@ConfigurationName("XcgResource")
public class XcgListResource extends AbstractResourceList<XcgResource> {

    Logger log = Logger.getLogger(XcgListResource.class.getName());
    private static final String NAME = "name";   
    private static final String TIME_PARTS = "time_parts";  
    private static final String CG_ID = "cg_id"; 
    private static final String SNAPSHOT_TIME = "snapshot_time";
    private static final String SNAP_GROUP = "snap_group";           //the mishmash command to create snapshot consistency group with descriptor
    private static final String SNAP_GROUP_DESCRIPTOR_COMMAND_ATT = "descriptor=";     //search for this char sequence to get the descriptor value

    /**
     * Counts rows that addItem dropped because the xcg was not accessible. It only grows on an
     * instance, and getList subtracts it from the base total.
     */
    private int skipped = 0;
    private List<String> systemIds = null;  //The list of system ids of the x-cg
    /**
     * The xcg found by getXcg during processUpdateRequest. postProcess reads its id for the
     * database record.
     */
    private XcgResource xcgs;

    private static final String XCG_NAME_PARAM = "xcg_name";         //the name of xcg on which the create snapshot action will be applied
    private static final String SN_NAME_PARAM = "snapshot_name";     //the name of xsn that will be create on create snapshot command
    private static final String SN_NAME_IS_IN_USE = "The snapshot group name already exists: ";    //describes the error message
    private static final String XCG_ID_PARAM = "xcgId";
    private static final String CREATE_SNAPSHOT_COMMAND_PARAM = "create_snapshot";
    private static final String NO_CGS = "X-Consistency Group has no consitency groups";
    private static final String NOT_ALL_AVAILABLE = "Not all consistency groups of X-Consistency Group are accessible";

    /**
     * Requests cross-system consistency groups together with their member consistency groups, over
     * the widest range the request allows.
     */
    public XcgListResource(IUserAuthData userAuthData) {
        super(userAuthData);
        CscgAndCssgRestRequest request = new CscgAndCssgRestRequest(
                CscgAndCssgRestRequest.RequestSubtype.CROSS_SYSTEM_CGS_WITH_CGS, null, 0, Integer.MAX_VALUE);
        setRequest(request);
    }

    /**
     * Filters on the xcg name. getXcg uses this to fetch a single xcg.
     */
    public XcgListResource(IUserAuthData userAuthData, String name) {
        this(userAuthData);
        addFilter(NAME, name);
    }

    @Override
    protected ResourceConfiguration getSerializationConfig() {
        return ConfigurationManager.getConfiguration(XcgResource.class);
    }

    /**
     * Only accessible xcgs are listed. Even a dropped xcg still contributes its unavailable
     * systems to inaccessibleSystems.
     */
    @Override
    protected void addItem(String systemAddress, ConsolidatedObject result) {
        XcgResource xcg = XcgResource.getXcgResource(userAuthData, systemAddress, result, inaccessibleSystems);

        if (xcg.isAccessable()) {
            items.add(xcg);
        } else {
            skipped++;
        }
        // Each unavailable system IP is resolved to an identifier and added once, checked by name.
        // IPs that resolve to null are ignored.
        for (String system : xcg.getNotAvailable()) {
            SystemIdentifier systemIdenifier = getSystemIdBySystemIp(system);
            if (systemIdenifier != null &&
                    !AbstractResource.containsIdentifier(inaccessibleSystems, systemIdenifier.getName())) {
                inaccessibleSystems.add(systemIdenifier);
            }
        }
    }

    /**
     * Adjusts the base total by the dropped rows. For example, a base total of 10 with 2
     * inaccessible xcgs reports 8.
     */
    @Override
    public ResponseJSON getList(int offset, int limit) {
        ResponseJSON response = super.getList(offset, limit);
        response.setTotal(response.getTotal() - skipped);
        return response;
    }

    /**
     * The steps run in a fixed order: validate the action, resolve the xcg (which sets systemIds
     * and xcgs), run create_snapshot checks, then hand off to the base update. The resolved
     * request may be the same object with an added xcgId parameter.
     */
    @Override
    public ResponseJSON processUpdateRequest(UpdateRequest request) {

        //throws an appropriate exception if validation fails 
        ActionDescriptor descriptor = validateRequest(request);  

        //Find the xcg on which to apply action
        XcgResource xcg = getXcg((request.getParameter(XcgListResource.XCG_NAME_PARAM)));
        // These ids become the target systems of the operation through
        // getSystemsToPerformOperationsOn.
        systemIds = xcg.getSystemIds();

        UpdateRequest req = request;
        // Only create_snapshot gets the name uniqueness check and the xcgId parameter. Other
        // actions pass the request unchanged.
        if (descriptor.getActionName().equals(CREATE_SNAPSHOT_COMMAND_PARAM) == true) {  
            String xSnapName = request.getParameter(XcgListResource.SN_NAME_PARAM);
            if (isSnapshotNameIsInUse(xSnapName)) {
                throw new RESTfulWebException(ResponseJSON.invalidUpdateRequest(SN_NAME_IS_IN_USE + xSnapName));            	
            } else {
                //some validation on the xcg and than prepare the request to submit with the xcg_id parameter
                req = validatePreconditionsAndUpdateRequest(request, xcg);
            } 
        } 
        return super.processUpdateRequest(req, true);
    }
    /**
     * Cache of the first validated action. Later validateRequest calls on the same instance return
     * it without validating the new request.
     */
    private ActionDescriptor descriptor = null;
    @Override
    protected ActionDescriptor validateRequest(UpdateRequest request) {
        if (descriptor == null) {
         descriptor =  super.validateRequest(request);
        }
        return descriptor;
    }


    
    //some validation on the xcg 
    private UpdateRequest validatePreconditionsAndUpdateRequest(UpdateRequest request, XcgResource xcg) 
    {
        //Can't perform create sapshot on X-Consistency-Group without consistency group
        if (xcg.isEmpty()) {
            throw new RESTfulWebException(new ResponseJSON(Status.updateFailed(NO_CGS)));
        }

     //can't create snapshot if not all cgs are accessible
        if (xcg.isFullyAccessable()) {
            // The xcg id is added to the same request object, which is then returned. It reaches
            // the operation as the xcgId parameter.
            String id = xcg.getId();
            request.addParameter(XCG_ID_PARAM, id);
        } else
            throw new RESTfulWebException(new ResponseJSON(Status.updateFailed(NOT_ALL_AVAILABLE)));

        return request;
    }
    
    
    /**
     * Queries cross-system snap groups across all systems, filtered to names equal to xSnapName as
     * strings. The name is in use when the filtered view is non-empty. Any failure is logged and
     * becomes an internal server error response.
     */
    private boolean isSnapshotNameIsInUse (String xSnapName) 
    {
        CrossSystemSingleObjectTypeRequest query = 
                new CrossSystemSingleObjectTypeRequest (CommonTypes.CONSOLIDATED_OBJECT_TYPE.CS_SNAP_GROUP, 0, Integer.MAX_VALUE);

        FieldFilterDescriptor fd = new FieldFilterDescriptor( NAME, xSnapName, CommonTypes.PREDICATE_TYPE.EQUALS_AS_STRING );
        query.setFilterAfterModify(fd);                 

        MishmashRmiResponse<AConsolidatedResponse> consolidatedCallResults = null;
        ISystemsManagementAuth sysManager = MsmsConnector.getSysManager();
        try {
            consolidatedCallResults = sysManager.getConsolidatedObjects( null, query, userAuthData );            
            return consolidatedCallResults.getInnerData().getTotalViewSize() != 0;
        } catch (Exception e) {
            log.error("Data retrieval (getConsolidatedObjects) error", e);
            throw new RESTfulWebException(ResponseJSON.internalServerError(this.getContext()));
        }        
    }

    /**
     * Runs a fresh name-filtered list and keeps its first item. A list error is rethrown as an
     * update failure carrying the original status message. An empty result makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private XcgResource getXcg(String xcgName) 
    {
        XcgListResource resource = new XcgListResource(userAuthData, xcgName);
        List<XcgResource> xcgs = null;
        try {
            xcgs = resource.getItems();
        } catch (RESTfulWebException e) {
            String message = e.getRESTfulResponse().getStatusMessage();
            throw new RESTfulWebException(new ResponseJSON(Status.updateFailed(message, true)));
        }
        this.xcgs = xcgs.get(0);
        return xcgs.get(0);
    }

    /**
     * Returns the ids stored by processUpdateRequest, or null if no update has resolved an xcg on
     * this instance.
     */
    @Override
    protected List<String> getSystemsToPerformOperationsOn(McOperation<?> operation) {
        return systemIds;
    }

    @Override
    protected ResponseJSON postProcess(List<McJobStatus> lastRunStatuses, McOperation<?> xcgOperation) {
        // Only the snap group operation (create_snapshot) records its snap groups; others need nothing.
        if (!(xcgOperation instanceof McXcgSnapGroupOperation)) {
            return super.postProcess(lastRunStatuses, xcgOperation);
        }
        McXcgSnapGroupOperation xcgSnapGroupOperation = (McXcgSnapGroupOperation)xcgOperation;
        // This name is stored as the cross snap group name in the database record.
        String xcgSnapGroupName = xcgSnapGroupOperation.getCrossSnapGroupName();
        //handle the mishmash job and extract the descriptor value from it.  
        SnapshotGroup lastSnapGroupToUpdateDescriptor = null;
        // Collects one SnapshotGroup per snap_group response across all systems. Each gets a
        // descriptor from the next descriptor command.
        List<SnapshotGroup> createdSnapshotGroups = new ArrayList<SnapshotGroup>();
        
        //FOR EACH SYSTEM
        for(McJobStatus jobStatus : lastRunStatuses){   
            // The system id becomes the owner of every snapshot group built from this job's
            // responses.
            String systemId = jobStatus.getSystemId();
            List<McResponseWrapper> resultWrappers = jobStatus.getResultWrappers();
            //IN EACH SYSTEM - EXECUTE MISHMASH CREATE SNAP GROUP
            for (McResponseWrapper mcResponseWrapper : resultWrappers) {
                // A descriptor command fills in the most recently created group. Within a job,
                // each descriptor command must therefore follow the snap_group response that
                // created its group.
                String command = mcResponseWrapper.getCommand();
                //Extract the descriptor information
                if (command.contains(SNAP_GROUP_DESCRIPTOR_COMMAND_ATT)) {
                    // The index skips "descriptor=" and then the opening quote, and the value runs
                    // to the next quote. For example, in `x descriptor="d1" y` the quote is at 13,
                    // the value starts at 14, the next quote is at 16, and substring(14,16) gives
                    // d1.
                    int indexOfDescValue = command.indexOf(SNAP_GROUP_DESCRIPTOR_COMMAND_ATT) + SNAP_GROUP_DESCRIPTOR_COMMAND_ATT.length();
                    indexOfDescValue++;
                    //Go to the end of the sequence that describes the descriptor value
                    String descriptor = command.substring(indexOfDescValue, command.indexOf("\"", indexOfDescValue));
                    lastSnapGroupToUpdateDescriptor.setDescriptor(descriptor);
                }
                else            //Extract the snapshot_time attribute information from the snap_group operation on the new  created snapshot group in the system
                {
                    // Responses without a snap_group.name are neither group creations nor
                    // descriptor commands, so they are skipped.
                    if (mcResponseWrapper.getResponse().getStringByPath("snap_group.name") == null) {
                        continue;
                    }
                    MishmashMapResponse response = (MishmashMapResponse) mcResponseWrapper.getResponse();
                    
                    //Normalize the snapshot_time attribute value into a single string
                    fixSnapshotTimeValueInResponse(response);               
                    // The snapshot_time rewrite happens before the groups are built.
                    Collection<SnapshotGroup> handleMishmashResponse = handleMishmashResponse(systemId, response);
                    
                    //This situation will cause dead on next iteration - should return an error message
                    if (handleMishmashResponse == null) {
                        throw new RESTfulWebException(ResponseJSON.internalServerError(this.getContext()));                        
                    }
                    
                    // Only the first group of the response is used. An empty collection would make
                    // next() throw NoSuchElementException.
                    lastSnapGroupToUpdateDescriptor = handleMishmashResponse.iterator().next();                    
                    createdSnapshotGroups.add(lastSnapGroupToUpdateDescriptor);
                }   //end else

            }//end for mcResponseWrapper : resultWrappers
        }//end for jobStatus : lastRunStatuses

        // Set by getXcg, so postProcess needs processUpdateRequest to have run on this instance.
        XcgResource xr = this.xcgs;                   //the relevant xcg resource      
        // Groups descriptors by owner system, then by cg id. For example, cg 7 on system s1 with
        // descriptor d1 gives {s1: {7: d1}}. A repeated cg id on one system keeps the last
        // descriptor.
        Map<String, Map<String, String>> systemIdToCgIdToSnapGroupId = new HashMap<String, Map<String, String>>();  
        for (SnapshotGroup snapshotGroup: createdSnapshotGroups){
            String ownerSystemId = snapshotGroup.getOwnerSystemId();
            Map<String, String> cgIdToSGIdMap = systemIdToCgIdToSnapGroupId.get(ownerSystemId);
            if (cgIdToSGIdMap == null) {
                cgIdToSGIdMap = new HashMap<String, String>();
                systemIdToCgIdToSnapGroupId.put(ownerSystemId, cgIdToSGIdMap);
            }
            cgIdToSGIdMap.put(snapshotGroup.getConsistencyGroupId(), snapshotGroup.getDescriptor());
        }      
        
        CscgAndCssgOperation operation = new CscgAndCssgOperation(DbOperationsTypes.CscgOperationType.CREATE_XCG_SNAP_GROUP);
        // The xcg id must parse as a long; otherwise NumberFormatException propagates from here.
        operation.setCscgId(Long.parseLong(xr.getId()));
        operation.setSystemIdToCgIdToSnapGroupId(systemIdToCgIdToSnapGroupId);
        operation.setCssgName(xcgSnapGroupName);
        ISystemsManagementAuth sysManager = MsmsConnector.getSysManager();
        try {
            // A null response is treated as success. Only an explicit non-success status or a
            // remote or limit failure yields an internal server error.
            MishmashMapResponse response = sysManager.performDbOperation("1", operation, userAuthData);
            if (response != null && !response.isSuccess()) {
                log.error(response.getStatusStr());
                return ResponseJSON.internalServerError(this.getContext());
            }
        } catch (MsmsRequestLimitReachedException | RemoteException e) {
            log.error(e);
            return ResponseJSON.internalServerError(this.getContext());             
        }

        return ResponseJSON.updateOperationOK();

    }

    //handle the mishmash response of snap_group operation to build snapshot groups with their cg id and owner system id
    public Collection<SnapshotGroup> handleMishmashResponse(String systemId, MishmashMapResponse response) {
        Collection<SnapshotGroup> objects = new ArrayList<SnapshotGroup>();

        if (response == null) {
            log.error("couldn't get snap_group response is null. SystemId: " + systemId);
            return null;
        }

        if (response.getStatus() != 0) {
            log.error("couldn't get snap_group: " + response.getStatusStr() + ". SystemId: " + systemId);
            return null;
        }

        IMsmsParameterValue msmsParameterValue = response.get(SNAP_GROUP);
        if (msmsParameterValue != null) {
            @SuppressWarnings("unchecked") 
            Collection<Map<String, IMsmsParameterValue>> objsParamsList = (Collection<Map<String, IMsmsParameterValue>>) msmsParameterValue.getValue();

            // For a single object response we expect only 1 map
            for (Map<String, IMsmsParameterValue> objParams : objsParamsList) {
                SnapshotGroup oneObj = new SnapshotGroup();

                //get cg id
                oneObj.setConsistencyGroupId(objParams.get(CG_ID));
                oneObj.setOwnerSystemId(systemId);

                if (oneObj != null) {
                    objects.add(oneObj);
                }
            }
        }

        return objects;
    }

    //Gets the data if exists, in the format of string 
    private static String getValueFromMsmsStringValue(Map msmsData, String key) {    
        // Returns null when the key is absent. Otherwise the value must be an MsmsStringValue,
        // whose inner value is turned into a string.
        Object object = msmsData.get(key);
        if (object != null) {
            return ((MsmsStringValue) object).getValue().toString();
        } 
        return null;

    }
    /**
     * Acts on the first snap_group map only. When snapshot_time is a list, it takes the first
     * time_parts map and joins its parts as "year-month-day hours:minutes:seconds". Values are
     * used as given, without padding, and a missing part appears as "null". The parts are looked
     * up by their full dotted keys.
     */
    private static void fixSnapshotTimeValueInResponse(MishmashMapResponse response) {
        StringBuffer time = new StringBuffer();
        IMsmsParameterValue iMsmsParameterValue = response.get(SNAP_GROUP);
        List snapshotGroupData = (List) iMsmsParameterValue.getValue();
        Map mapToUpdate = (Map) snapshotGroupData.iterator().next();
        IMsmsParameterValue snapshotTimeData =  (IMsmsParameterValue) mapToUpdate.get(SNAPSHOT_TIME);
        // A snapshot_time that is absent or not a list is left unchanged.
        if (snapshotTimeData != null && snapshotTimeData.getValue() instanceof List) {
            Map snapshotTimeDataMap = (Map) ((List) snapshotTimeData.getValue()).iterator().next();

            List snapshotTimeDataList = (List) ((IMsmsParameterValue) snapshotTimeDataMap.get(TIME_PARTS)).getValue();

            Map timePartsMap = (Map) snapshotTimeDataList.iterator().next();
            time.
            append(getValueFromMsmsStringValue(timePartsMap, "snapshot_time.time_parts.year")). //get year
            append("-").
            append(getValueFromMsmsStringValue(timePartsMap, "snapshot_time.time_parts.month")).      //get month
            append("-").
            append(getValueFromMsmsStringValue(timePartsMap, "snapshot_time.time_parts.day")).      //get day
            append(" ").
            append(getValueFromMsmsStringValue(timePartsMap, "snapshot_time.time_parts.hours")).    //get hours 
            append(":").
            append(getValueFromMsmsStringValue(timePartsMap, "snapshot_time.time_parts.minutes")).  //get minutes
            append(":").
            append(getValueFromMsmsStringValue(timePartsMap, "snapshot_time.time_parts.seconds"));   //get seconds  

            // The list is replaced in place by a single string value, so later readers of this
            // response see the joined time.
            mapToUpdate.put(SNAPSHOT_TIME, new MsmsStringValue(time.toString()));    
        } 
    }



    // uniquely identifies a snapshot group by the system identifier and the consistency group id.
    private class SnapshotGroup {
        /**
         * Filled from a descriptor command in postProcess, not from the snap_group response. It
         * stays null until then.
         */
        private String descriptor;
        private String consistencyGroupId;
        private String ownerSystemId;

        public String getOwnerSystemId() {
            return ownerSystemId;
        }
        public void setOwnerSystemId(String ownerSystemId) {
            this.ownerSystemId = ownerSystemId;
        }
        public String getConsistencyGroupId() {
            return consistencyGroupId;
        }

        /**
         * The cg_id parameter's value must be a String, or the cast fails.
         */
        public void setConsistencyGroupId(IMsmsParameterValue value) {
            this.consistencyGroupId =  (String) value.getValue();
        }
        public String getDescriptor() {
            return descriptor;
        }
        public void setDescriptor(String descriptor) {
            this.descriptor = descriptor;
        }


    }


}
