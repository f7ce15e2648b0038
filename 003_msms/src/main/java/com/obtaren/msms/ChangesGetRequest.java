/*
 * Carries the parameters of a changes request through the IChangesGetRequest getters: machine id,
 * starting change index, up-to-date flag, object types and an add/remove-only flag. All are fixed
 * at construction except the change index, which setChangeIndex can move.
 */
package com.obtaren.msms;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.interfaces.IChangesGetRequest;

import java.util.Collection;

public class ChangesGetRequest implements IChangesGetRequest {

    /**
     * A fixed serial version lets serialized instances stay readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = -8171539287544688398L;

    private String machineId;
    private long changeIndex;

    private boolean isUpToDate;
    private boolean considerOnlyAddRemove;
    private Collection<DbObjectTypeEnum> objectTypes;

    public ChangesGetRequest( String machineID, long firstChange, boolean isUpToDate, Collection<DbObjectTypeEnum> types ) {
        // Delegates to the full constructor with considerOnlyAddRemove set to false.
        this( machineID, firstChange, isUpToDate, types, false );
    }

    public ChangesGetRequest( String machineID, long firstChange, boolean isUpToDate, Collection<DbObjectTypeEnum> types, boolean considerOnlyAddRemove ) {
        this.machineId = machineID;
        this.changeIndex = firstChange;
        this.isUpToDate = isUpToDate;
        // The caller's collection is kept by reference, so later changes to it show through
        // getTypes.
        this.objectTypes = types;
        this.considerOnlyAddRemove = considerOnlyAddRemove;
    }

    @Override
    public String getMachineId() {
        return machineId;
    }
    @Override
    public boolean isUpToDate() {
        return isUpToDate;
    }

    @Override
    public long getChangeIndex() {
        return changeIndex;
    }
    public void setChangeIndex(long idx) {
        changeIndex = idx;
    }
    @Override
    public boolean considerOnlyAddRemove() {
        return considerOnlyAddRemove;
    }

    @Override
    public Collection<DbObjectTypeEnum> getTypes() {
        return objectTypes;
    }
}
