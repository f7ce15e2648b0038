package com.obtaren.msms.trendanalysis.capacityplanning.management;

/**
 * Holds one domain measurement. The allocated and used samples always share the constructor's
 * timestamp, and instances sort by that timestamp.
 */
public class DomainSample implements Comparable<DomainSample> {

    private Sample usedHardCapacitySample;
    private Sample allocatedHardCapacitySample;
    private int aggregatedSnapshotReservedSize;

    public DomainSample(long timestamp, int allocatedHardCapacity, int usedHardCapacity,
            int aggregatedSnapshotReserved) {
        this.aggregatedSnapshotReservedSize = aggregatedSnapshotReserved;
        this.allocatedHardCapacitySample = new Sample(timestamp, allocatedHardCapacity);
        this.usedHardCapacitySample = new Sample(timestamp, usedHardCapacity);
    }

    /**
     * Gets the timestamp for this sample.
     * 
     * @return timestamp
     */
    public long getTimestamp() {
        // Reading from the used sample gives the same value as the allocated one, since both get
        // the same timestamp.
        return usedHardCapacitySample.getTimestamp();
    }

    /**
     * Gets the allocated hard storage capacity for this domain.
     * 
     * @return allocated hard capacity
     */
    public int getAllocatedHardCapacity() {
        return allocatedHardCapacitySample.getValue();
    }

    /**
     * Gets the used hard storage capacity for this domain.
     * 
     * @return used hard capacity
     */
    public int getUsedHardCapacity() {
        return usedHardCapacitySample.getValue();
    }

    /**
     * Gets a summation of the reserved space for snapshots of all volumes in this domain.
     * 
     * @return aggregated snapshot reserved size
     */
    public int getAggregatedSnapshotReservedSize() {
        return aggregatedSnapshotReservedSize;
    }

    @Override
    public String toString() {
        return "Sample [Timestamp=" + getTimestamp() + ", Allocated Hard Capacity=" + getAllocatedHardCapacity() + ", Used Hard Capacity="
                + getUsedHardCapacity() + ", Aggregated snapshot Reserved=" + getAggregatedSnapshotReservedSize() + "]";
    }

    public String getAsCSVString() {
        // Output is the quoted timestamp, then allocated, used and snapshot reserved. For example,
        // timestamp 12345 with values 10, 4 and 2 gives "12345",10,4,2. The loader reads the
        // fields in this order.
        return String.format("\"%d\",%d,%d,%d", getTimestamp(), getAllocatedHardCapacity(), getUsedHardCapacity(), getAggregatedSnapshotReservedSize());
    }

    public Sample getAllocatedHardCapacityAsSample() {
        return allocatedHardCapacitySample;
    }
    public Sample getUsedHardCapacityAsSample() {
        return usedHardCapacitySample;
    }

    @Override
    public int compareTo(DomainSample o) {
        if (this == o) {
            return 0;
        }

        // A null argument ranks below this sample. Equal timestamps compare as 0.
        if (this != null && o == null) {
            return 1;
        }

        return ((getTimestamp() < o.getTimestamp() ? -1 : (getTimestamp() == o.getTimestamp() ? 0 : 1)));
    }
}
