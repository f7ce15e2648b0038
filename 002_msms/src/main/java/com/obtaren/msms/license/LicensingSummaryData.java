/*
 * Adds up licensed capacity by license type, plus the hard-used capacity reported by systems, for
 * one month. It derives the total and the free capacity from those sums. Callers feed it through
 * addLicenseCapacity and addSystemHardUsed, then read the results through the getters.
 */
package com.obtaren.msms.license;

import java.io.Serializable;
import java.util.Date;

public class LicensingSummaryData  implements Serializable {

	private static final long serialVersionUID = 4431552511024535492L;


    private Date month = null;
    private long hardUsed = 0L;
    private long perpetual = 0L;
    private long leasedFixed = 0L;
    private long leasedPerUse = 0L;


    /**
     * With no arguments, month is left null.
     */
    public LicensingSummaryData() {
    	this(null);
    }
    
    public LicensingSummaryData(Date month) {
        super();
        this.month = month;
    }

    public Date getMonth() {
        return month;
    }

    public long getPerpetual() {
        return perpetual;
    }

    public long getLeasedFixed() {
        return  leasedFixed;
    }

    public long getLeasedPerUse() {
        return  leasedPerUse;
    }
    
    /**
     * Provide total installed capacity as the sum of licensed capacities. 
     */
    public long getTotal() {
        return  this.perpetual + this.leasedFixed + this.leasedPerUse;
    }

    public long getHardUsed() {
		return hardUsed;
	}

	/**
     * Provide free-licensed capacity. The calculation is based on total installed capacity and used capacity.  
     */
	public long getFree() {
        // Free capacity is not floored at zero; for example, a total of 150 with 170 hard used
        // gives -20.
        return  this.getTotal() - this.getHardUsed();
    }
    
	
	/**
	 * Adds the license's capacity to the bucket for its type; any other type falls to default and
	 * counts toward no sum. For example, a perpetual 100 and a leased-fixed 50 give getTotal() =
	 * 150.
	 */
	public void addLicenseCapacity(License license) {
	    long capacity = license.getCapacity();
	    switch (license.getType()) {
	    case PERPETUAL:
            this.perpetual += capacity;
	        break;

	    case LEASED_FIXED:
            this.leasedFixed += capacity;
	        break;

	    case LEASED_PER_USE:
            this.leasedPerUse += capacity;
	        break;
	        
	    default:  
	        break;
	    }
	}

	/**
	 * Each call adds to the running sum, so reporting the same system twice counts its capacity
	 * twice.
	 */
	public void addSystemHardUsed(long capacity) {
		this.hardUsed += capacity;	
	}
	
    @Override
    public String toString() {
        return "LicensingSummaryData [month=" + month + ", hardUsed=" + hardUsed
                + ", perpetual=" + perpetual + ", leasedFixed=" + leasedFixed
                + ", leasedPerUse=" + leasedPerUse + "]";
    }

	
}
