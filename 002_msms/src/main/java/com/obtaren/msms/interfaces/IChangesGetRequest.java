package com.obtaren.msms.interfaces;

import com.obtaren.msms.db.DbObjectTypeEnum;

import java.io.Serializable;
import java.util.Collection;

/**
 *
 * This interface defines request parameters for the CHANGES_GET command execution. 
 * <br>Once we close a single write-operation, and in order to keep the MSMS server than possible updated, we need to perform a changes-get call.
 * <br>Such a call is needed both for client and server
 */
public interface IChangesGetRequest extends Serializable {

    /**
     *
     * @return the requested machine ID whose DB changes are requested
     */
    String getMachineId();

    /**
     *
     * @return Collection of DB types for which changes are requested
     */
    Collection<DbObjectTypeEnum> getTypes();

    /**
     *
     * @return the known change index
     */
    long getChangeIndex();

    /**
     *
     * @return true only if data for this request is already up to date. This indicates that the request's response should contain no data and no indexes should be updated
     */
    boolean isUpToDate();

    /**
     *
     * @return true only if change index is outdated or no longer valid
     */
    boolean considerOnlyAddRemove();

    /**
     * <i>For internal use only</i>
     * Sets the last consecutive change index.
     *
     * @param changeIndex last consecutive change index
     */
    void setChangeIndex(long changeIndex);
}
