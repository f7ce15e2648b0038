/*
 * Wraps an ISystemsManagementAuth and puts the same admission gate in front of every method it
 * overrides. One shared AtomicInteger holds the number of free request slots. Each call takes one
 * unit from it in a single atomic step and is rejected with a logged warning if the counter drops
 * below zero. Otherwise the call forwards its arguments unchanged to the decorated facade held by
 * MishmashDecorator. A finally block gives the unit back whether the request was rejected,
 * succeeded or threw, so the counter returns to its starting value once no calls are in flight.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ExportedConsolidatedObjectsResult;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchAttributes;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.license.LicensingData;
import com.obtaren.msms.persistency.FileDataChunk;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.operationsManager.operations.McOperation;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * This class serves as a decorator (design pattern) for the server's main facade interface - ISystemsManagementAuth.
 * It limits the number of requests that may be handled at the same time: each request takes its weight from the
 * allowed requests counter and gives it back when it is done.
 *
 * If the request is accepted then it is handled by the decorated facade, or otherwise - a
 * MsmsRequestLimitReachedException is thrown back to the caller.
 *
 */
public final class LimitedMishmashDecorator extends MishmashDecorator
{
    /**
     * Free slots left. It starts at the constructor's allowedRequests value and goes down by one
     * for each call in flight. AtomicInteger gives concurrent callers one counter with no locks.
     * The value can be negative for a moment, while rejected callers still hold the unit they took
     * and their finally block has not yet given it back; a new caller arriving in that moment is
     * rejected too.
     */
    private AtomicInteger allowedRequests = new AtomicInteger();
    /**
     * Static logger shared by all instances; in this class it is used only for the limit-reached
     * warning.
     */
    final static Logger log = Logger.getLogger(LimitedMishmashDecorator.class);
    /**
     * Logged at warn level each time a request is turned away, just before
     * MsmsRequestLimitReachedException is thrown.
     */
    private final String MAX_REQUEST_WARNING = "Msms max request limit reached!";
    /**
     * Units each request takes and gives back. Every override uses this same value, so the class
     * caps how many calls run at once rather than weighting them. The finally blocks add this
     * constant back, not the local requestWeight, so giving one method a different weight means
     * changing both places to keep the counter balanced.
     */
    private final int DEFAULT_REQUEST_WEIGHT = 1;

    /**
     * allowedRequests is how many calls may run at once. With 3, three calls in flight bring the
     * counter to 0 and are all accepted, and a fourth brings it to -1 and is rejected. A value of
     * 0 or less rejects every request. The decorated facade goes to the superclass, and each
     * override reaches it there as decoratedMishmash.
     */
    public LimitedMishmashDecorator(ISystemsManagementAuth decoratedMishmash, int allowedRequests)
    {
        super(decoratedMishmash);
        this.allowedRequests.set(allowedRequests);
    }

    /**
     * Pattern shared by every override below. The decrement is the first statement inside try, so
     * the finally block runs once for each unit taken: a rejected call, an accepted call and a
     * delegate that throws all restore the counter. addAndGet decrements and returns the new value
     * in one atomic step, so two callers can never both claim the last free slot. The slot stays
     * held until the delegate's result is ready.
     */
    @Override
    public MishmashMapResponse performCall(String reqId, String machineName, DbObjectTypeEnum objectType, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            // Reject only below zero. With 1 slot free, 1 - 1 = 0 is accepted, and the next
            // caller's 0 - 1 = -1 is refused.
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                // Thrown inside try, so the finally below still returns the unit this caller just
                // took. Without that, the counter would drop by one for each rejection until every
                // request failed.
                throw new MsmsRequestLimitReachedException();
            }

            // Reached only when the counter is still 0 or more after this caller's decrement.
            return decoratedMishmash.performCall(reqId, machineName, objectType, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Same gate as the first performCall. The extra id is passed through untouched, and this
     * overload names its second argument systemId where the first uses machineName.
     */
    @Override
    public MishmashMapResponse performCall(String reqId, String systemId, DbObjectTypeEnum objectType, String id, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.performCall(reqId, systemId, objectType, id, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Declares MsmsException rather than MsmsRequestLimitReachedException, but the gate and the
     * forwarding are the same. Both parameter maps are handed to the delegate as given, with no
     * null check here.
     */
    @Override
    public MishmashMapResponse performCall(String reqId, String machineName, String actionName, Map<String, String> sysParams, Map<String, String> msmsParams, IUserAuthData userAuthData) throws MsmsException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.performCall(reqId, machineName, actionName, sysParams, msmsParams, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * One unit covers the whole systemsIds collection, however many systems it names. The caller's
     * generic result type T is passed straight through from the delegate.
     */
    @Override
    public <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T> performCall(String reqId, Collection<String> systemsIds, String actionName, Map<String, Map<String, String>> sysParams, Map<String, String> msmsParams, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.performCall(reqId,systemsIds, actionName, sysParams, msmsParams, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * A single unit for the whole systemsChanges collection, whatever its size.
     */
    @Override
    public <T extends Map<String, MishmashChangesGetResponse> & Serializable> MishmashRmiResponse<T> changesGet(Collection<IChangesGetRequest> systemsChanges, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.changesGet(systemsChanges, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Also a single unit, even though the map can hold several request collections keyed by id, so
     * a large batch counts the same as one request toward the limit.
     */
    @Override
    public <T extends Map<String, MishmashChangesGetResponse> & Serializable> Map<String, MishmashRmiResponse<T>> multipleChangesGet(Map<String, Collection<IChangesGetRequest>> systemsChangesPerReqCollId, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.multipleChangesGet(systemsChangesPerReqCollId, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * One unit for all requested object types on one machine. The delegate's per-type map is
     * returned as is.
     */
    @Override
    public Map<DbObjectTypeEnum, MishmashMapResponse> performCall(String machineName, Collection<DbObjectTypeEnum> objectsTypes, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.performCall(machineName, objectsTypes, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Many systems and many object types together still cost one unit.
     */
    @Override
    public <T extends Map<String, Map<DbObjectTypeEnum, MishmashMapResponse>> & Serializable> MishmashRmiResponse<T> performCall(Collection<String> systemsIds, Collection<DbObjectTypeEnum> objectsTypes, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.performCall(systemsIds, objectsTypes, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * The consolidated request object is forwarded unchanged with reqId, and its unit is held
     * until the delegate returns.
     */
    @Override
    public MishmashRmiResponse<AConsolidatedResponse> getConsolidatedObjects(String reqId, AConsolidatedRequest request, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.getConsolidatedObjects(reqId, request, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * The DbOperation is forwarded with its wildcard type unchanged, and one unit is held for the
     * whole operation.
     */
    @Override
    public MishmashMapResponse performDbOperation(String reqId, DbOperation<?> operation, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.performDbOperation(reqId, operation, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Delegates to this class's own eight-argument search with null filters, not straight to the
     * decorated facade, so the request passes the gate once, inside that overload. Adding the gate
     * here as well would take two units per call.
     */
    @Override
    public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes, String searchString, int maxResults, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme order) throws MsmsRequestLimitReachedException, RemoteException
    {
        return search(machineNames, objectTypes, searchString, null, maxResults, scheme, userAuthData, order);
    }

    /**
     * searchFilters is null when this is reached from the shorter overload, and it is passed on
     * without a check.
     */
    @Override
    public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes, String searchString, Map<DbObjectTypeEnum, FilterAttribute> searchFilters, int maxResults, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme order) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.search(machineNames, objectTypes, searchString, searchFilters, maxResults, scheme, userAuthData, order);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Takes one unit no matter how many SearchAttributes entries the list holds.
     */
    @Override
    public SearchResults search(List<SearchAttributes> searchAttributesList, int maxResults, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme order) throws MsmsRequestLimitReachedException, RemoteException
    {

        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.search(searchAttributesList, maxResults, scheme, userAuthData, order);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * The cost does not scale with maxBytesSize or startFrom. Each chunk read is one unit, so a
     * caller reading a file in many chunks takes and frees a slot on every call.
     */
    @Override
    public FileDataChunk getExportedFileContents(String reqId, String fileId, int startFrom, int maxBytesSize, boolean deleteWhenEnded, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.getExportedFileContents(reqId, fileId, startFrom, maxBytesSize, deleteWhenEnded, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * The request and queryFileName pass through as given, under the same single-unit gate.
     */
    @Override
    public MishmashRmiResponse<ExportedConsolidatedObjectsResult> saveConsolidatedQueryToFile(String reqId, AConsolidatedRequest request, String queryFileName, IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.saveConsolidatedQueryToFile(reqId, request, queryFileName, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Takes no user auth data, yet still counts against the same shared slots as the authenticated
     * calls.
     */
    @Override
    public boolean saveWorkspace(String key, String data) throws MsmsRequestLimitReachedException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.saveWorkspace(key, data);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }


    /**
     * Returns the delegate's long result. The slot is held only while the delegated call itself
     * runs.
     */
    @Override
    public long mcPerformCall(String reqId, List<McOperation<?>> operations, List<String> systemsIds, boolean stopOnError, IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.mcPerformCall(reqId, operations, systemsIds, stopOnError, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Operation lists keyed per system cost one unit for the whole map, and stopOnError is
     * forwarded unchanged.
     */
    @Override
    public long mcPerformCall(String reqId, Map<String, List<McOperation<?>>> operationsListBySystem, boolean stopOnError, IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.mcPerformCall(reqId, operationsListBySystem, stopOnError, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * The script lines and system ids go to the delegate as given, and the call takes one unit
     * regardless of script length.
     */
    @Override
    public long mcPerformXcliScript(String reqId, List<String> xcliScript, List<String> systemIds, boolean stopOnError, IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.mcPerformXcliScript(reqId, xcliScript, systemIds, stopOnError, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Each status lookup takes and returns a slot, so clients that poll often compete with other
     * requests for the same limit.
     */
    @Override
    public List<McJobStatus> getMcJobStatus(String reqId, long jobId, IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.getMcJobStatus(reqId, jobId, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Single-system lookup that returns one McJobStatus rather than a list, under the same gate.
     */
    @Override
    public McJobStatus getMcJobStatus(String reqId, long jobId, String system, IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.getMcJobStatus(reqId, jobId, system, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Aggregated progress for a job id, under the same single-unit gate.
     */
    @Override
    public McExecutionSummary getMcJobAggregatedProgress(String reqId, long jobId, IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.getMcJobAggregatedProgress(reqId, jobId, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Privilege lookups are limited like any data request.
     */
    @Override
    public UserOnSystemPrivileges getUserPrivileges(String system, IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.getUserPrivileges(system, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Takes no IUserAuthData, and the types list is forwarded unchanged.
     */
    @Override
    public Map<DbObjectTypeEnum, Integer> getDomainAssociationsCounters(String systemId, String domainId, List<DbObjectTypeEnum> types) throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.getDomainAssociationsCounters(systemId, domainId, types);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * Void method, so nothing is returned. The finally still restores the unit whether the backup
     * completes or throws, and a long backup holds its slot for its whole run.
     */
    @Override
    public void backupDatabase(String backupDir) throws MsmsException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            decoratedMishmash.backupDatabase(backupDir);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * One unit for all systemsIds; the caller's generic map type comes straight from the delegate.
     */
    @Override
    public <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T> getAlerts(Collection<String> systemsIds, IUserAuthData userAuthData) throws MsmsException, RemoteException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.getAlerts(systemsIds, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    /**
     * The boolean comes straight from the delegate; this layer adds only the gate.
     */
    @Override
    public boolean isObjectExists(String systemId, DbObjectTypeEnum objectType, String objectName, IUserAuthData userAuthData) throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.isObjectExists(systemId, objectType, objectName, userAuthData);
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

    @Override
    public LicensingData getLiceningData() throws RemoteException, MsmsException
    {
        try
        {
            int requestWeight = DEFAULT_REQUEST_WEIGHT;
            if ((allowedRequests.addAndGet(-requestWeight) < 0))
            {
                log.warn(MAX_REQUEST_WARNING);
                throw new MsmsRequestLimitReachedException();
            }

            return decoratedMishmash.getLiceningData();
        }
        finally
        {
            allowedRequests.addAndGet(DEFAULT_REQUEST_WEIGHT);
        }
    }

}
