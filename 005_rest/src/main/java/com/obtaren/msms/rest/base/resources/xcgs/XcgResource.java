/*
 * Builds the REST view of one xcg from its consolidated object. getXcgResource asks getCGs to
 * parse the msms_cscg_aggr_cgs field into system and CG name pairs. It then fetches each named CG
 * through ConsistencyGroupListResource, collecting the returned data in cgs and the contributing
 * system ids in systemIds. Systems whose CG cannot be read go into notAvailable, and the
 * accessibility flags and id are set only after every pair is handled. customSerialization later
 * writes the collected CGs as a "cgs" JSON array.
 */
package com.obtaren.msms.rest.base.resources.xcgs;

import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.JSONSerializable;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.Status;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.base.resources.consgroups.ConsistencyGroupListResource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XcgResource extends AbstractResource {

    private static final String CGS_LABEL = "\"cgs\":[";
    private static final String LIST_DELIMITER = ",";
    private static final String PAIR_DELIMITER = ":";

    private boolean isAccessable = false;
    private boolean isFullyAssessable = true;

    List<JSONSerializable> cgs = new ArrayList<JSONSerializable>();
    /**
     * IP addresses of systems whose CG could not be read; as a set, a system counts once however
     * many of its pairs fail, and any entry makes isFullyAccessable false.
     */
    private Set<String> notAvailable = new HashSet<String>();
    /**
     * Ids of systems that returned at least one CG, without duplicates, in first-seen order.
     */
    private List<String> systemIds = new ArrayList<String>();
    private String xcgId = null;

    public Set<String> getNotAvailable() {
        return notAvailable;
    }

    public List<String> getSystemIds() {
        return systemIds;
    }

    public XcgResource(String systemAddress, ConsolidatedObject msmsObject) {
        super(systemAddress, msmsObject);
    }

    public static XcgResource getXcgResource(final IUserAuthData authData , String systemAddress, ConsolidatedObject xcgMsmsObject,
            ArrayList<SystemIdentifier> inaccessable) {
        XcgResource res = new XcgResource(systemAddress, xcgMsmsObject);
        List<SystemAndNamePair> cgNames = res.getCGs(xcgMsmsObject, authData, inaccessable);
        for (SystemAndNamePair pair : cgNames) {
            String systemIp = pair.getSystemIp();
            String name = pair.getCgName();
            String systemId = pair.getSystemId();

            // A null name is how getCGs marks a CG reported unavailable on a system in a problem
            // status, so that system is recorded without any fetch.
            if (name == null) {
                if (systemIp != null) {
                    res.notAvailable.add(systemIp);
                }
                continue;
            }

            ConsistencyGroupListResource cg = new ConsistencyGroupListResource(cloneUserAuthData(authData), systemIp, name);
            try {
                ResponseJSON resp = cg.getSingleElement();
                res.cgs.add(resp.getData());
                if (!res.systemIds.contains(systemId)){
                    res.systemIds.add(systemId);
                }
            } catch (RESTfulWebException e) {
                Status.ServerStatus status = e.getRESTfulResponse().getServerStatus();
                // These three statuses record the system as unavailable and let the remaining CGs
                // still be collected; any other failure aborts the whole call with an internal
                // server error.
                if (status == Status.ServerStatus.NO_SYSTEMS_CONNECTED || status == Status.ServerStatus.ROBOT_AUTH_FAILED
                        || status == Status.ServerStatus.UNAUTHORIZED) {
                    res.notAvailable.add(systemIp);
                } else {
                    throw new RESTfulWebException(ResponseJSON.internalServerError(res.getContext()));
                }
            }
        }

        // An xcg whose count is zero counts as accessible; otherwise at least one CG must have
        // been fetched.
        res.isAccessable = isEmpty(xcgMsmsObject) || res.cgs.size() != 0;
        res.isFullyAssessable = xcgMsmsObject.getFieldValue("msms_cscg_all_cgs_accessible").equals("yes");
        res.xcgId = xcgMsmsObject.getFieldValue("id");

        return res;
    }

    @Override
    protected String customSerialization() {

        StringBuffer sb = new StringBuffer();
        sb.append(CGS_LABEL);
        for (JSONSerializable cg : cgs) {
            AbstractResource resource = (AbstractResource) cg;
            sb.append(resource.toJSON(false));
            sb.append(LIST_DELIMITER);
        }
        // Drops the trailing delimiter, e.g. two CGs A and B give "cgs":[A,B, and then
        // "cgs":[A,B]; the guard keeps the opening bracket when the list is empty.
        if (!cgs.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");

        return sb.toString();
    }

    private List<SystemAndNamePair> getCGs(ConsolidatedObject xcgMsmsObject, final IUserAuthData authData, ArrayList<SystemIdentifier> inaccessable) {

        ArrayList<SystemAndNamePair> systemsAndCgs = new ArrayList<SystemAndNamePair>();

        if (isEmpty(xcgMsmsObject)) {
            return systemsAndCgs;
        }

        String pairs = xcgMsmsObject.getFieldValue("msms_cscg_aggr_cgs");

        // A missing pair list yields no pairs only when the object says not all CGs are
        // accessible; otherwise it is treated as a server error.
        if (pairs == null) {
            String allAvailable = xcgMsmsObject.getFieldValue("msms_cscg_all_cgs_accessible");
            if (allAvailable != null && "no".equalsIgnoreCase(allAvailable)) {
                return systemsAndCgs;
            }

            throw new RESTfulWebException(ResponseJSON.internalServerError(getContext()));
        }

        // Each comma-separated token is system:cgName, e.g. "s1:cg1,s2:cg2" gives the pairs (s1,
        // cg1) and (s2, cg2), and the system part is resolved by machine name.
        String[] pairTokens = pairs.split(LIST_DELIMITER);

        for (int i = 0; i < pairTokens.length; i++) {
            String[] pair = pairTokens[i].split(PAIR_DELIMITER);
            String systemName = pair[0];

            SystemIdentifier identifier = getSystemIdentifierByMachineName(systemName , authData ,getContext());
            String cgName = pair[1];
            // For the unavailable marker, an unmanaged or healthy system drops the pair entirely,
            // a failed status request fails the call, and any other status keeps the pair with a
            // null name.
            if ("~CG_UNAVAILABLE~".equals(cgName)) {

                // Get the system status
                Status.SystemStatus status = identifier == null ? Status.SystemStatus.NOT_MANAGED : Status.SystemStatus.getStatus(identifier);
                if (status == Status.SystemStatus.NOT_MANAGED || status == Status.SystemStatus.OK) {
                    continue;
                } else if (status == Status.SystemStatus.REQUEST_FAILED) {
                    throw new RESTfulWebException(ResponseJSON.internalServerError(getContext()));
                }

                // CG is unavailable on this system
                cgName = null;
            }

            // if it is in inaccessible systems then we don't need to include it in the list
            if (identifier != null && !inaccessable.contains(identifier)){
                // Pairs whose system cannot be resolved are dropped; the first machine IP becomes
                // the address used to fetch the CG.
                systemsAndCgs.add(new SystemAndNamePair(identifier.getMachineIps()[0], identifier.getMachineId(), cgName));
            }
        }

        return systemsAndCgs;
    }

    private static boolean isEmpty(ConsolidatedObject xcgMsmsObject) {
        return xcgMsmsObject.getFieldValue("CSCG_CGS_COUNT").equals("0");
    }


    public boolean isAccessable() {
        return isAccessable;
    }

    public boolean isFullyAccessable() {
        return isFullyAssessable && notAvailable.size() == 0;
    }

    /**
     * Counts fetched CGs, unlike the static isEmpty, which reads the CSCG_CGS_COUNT field and is
     * true only when it is "0".
     */
    public boolean isEmpty() {
        return cgs.size() == 0;
    }

    public String getId() {
        return xcgId;
    }

}
