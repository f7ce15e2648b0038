/*
 * Collects the capacity changes that belong to one month and keeps a running total of their
 * amounts next to the list.
 */
package com.obtaren.msms.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupedCapacityChangesData {
    private Date month = null;
    private List<CapacityChangeData> capacityChanges =  new ArrayList<CapacityChangeData>();

    private long monthlyCapacityChange = 0L;
    
    public GroupedCapacityChangesData(Date month) {
        super();
        this.month = month;
    }

    public Date getMonth() {
        return month;
    }

    public List<CapacityChangeData> getCapacityChanges() {
        return capacityChanges;
    }


    public long getMonthlyCapacityChange() {
        return this.monthlyCapacityChange;
    }

    /**
     * Appends the change and adds its amount to the monthly total, so the sum stays in step with
     * the list; for example, changes of 100 and 50 give 150. Items added straight to the list from
     * getCapacityChanges are not counted in the total.
     */
    public void addCapacityChange(CapacityChangeData capacityChange) {
        this.capacityChanges.add(capacityChange);
        this.monthlyCapacityChange +=  capacityChange.getCapacityChange();
    }
    
    @Override
    public String toString() {
        return "GroupedCapacityChangesData [month=" + month
                + ", capacityChanges=" + capacityChanges
                + ", monthlyCapacityChange=" + monthlyCapacityChange + "]";
    }
    
    
    
}
