/*
 * Holds one change in licensed capacity for a system: when it happened, the date of the change
 * before it, the system's id and name, a reason and the amount. Values are set once through the
 * constructor and have no setters. Instances sort by change date first and then by system id
 * ignoring case, so a list of them can be put in date order with Collections.sort.
 */
package com.obtaren.msms.license;

import com.obtaren.core.common.Constants;

import java.io.Serializable;
import java.util.Date;

public class CapacityChangeData implements Comparable<CapacityChangeData>, Serializable  {
    private static final long serialVersionUID = 3275648109912481078L;
    private Date changeDate = null;
    private Date prevChangeDate =null;
    private String systemId = null;
    private String systemName = null;
    private Constants.CapacityChangeReason capacityChangeReason;
    private long capacityChange = 0L;
    
    public CapacityChangeData(Date changeDate, Date prevChangeDate, String systemId, String systemName,
            Constants.CapacityChangeReason capacityChangeReason, long capacityChange) {
        super();
        this.changeDate = changeDate;
        this.prevChangeDate = prevChangeDate;
        this.systemId = systemId;
        this.systemName = systemName;
        this.capacityChangeReason = capacityChangeReason;
        this.capacityChange = capacityChange;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public Date getPreviousChangeDate() {
        return prevChangeDate;
    }
    public String getSystemId() {
        return systemId;
    }
    public String getSystemName() {
        return systemName;
    }
    public long getCapacityChange() {
        return capacityChange;
    }
    public Constants.CapacityChangeReason getCapacityChangeReason() {
        return capacityChangeReason;
    }


    /**
     * Reads the same prevChangeDate field as getPreviousChangeDate; the two accessors always
     * return the same value.
     */
    public Date getPrevChangeDate() {
        return prevChangeDate;
    }

    @Override
    public String toString() {
        // The text leaves out prevChangeDate, so two records that differ only in that date print
        // the same.
        return "CapacityChangeData [changeDate=" + changeDate + ", systemId="
                + systemId + ", systemName=" + systemName
                + ", capacityChangeReason=" + capacityChangeReason
                + ", capacityChange=" + capacityChange + "]";
    }

    @Override
    public int compareTo(CapacityChangeData other) {
        // A null change date on this object returns -1 at once, without looking at the other
        // object, so it sorts first.
        if ( this.getChangeDate() == null ) {
            return -1;
        }
        int comp = this.getChangeDate().compareTo(other.getChangeDate());
        if ( comp != 0 ) {
            return comp;
        }
        // Equal dates fall through to the system id, compared ignoring case; for example "sysA"
        // and "SYSA" on the same date compare as 0.
        if ( this.getSystemId() == null ) {
            return -1;
        }
        
        return this.getSystemId().compareToIgnoreCase(other.getSystemId());
    }    
}
