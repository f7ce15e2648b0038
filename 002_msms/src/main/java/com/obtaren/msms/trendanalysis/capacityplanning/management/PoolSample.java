/*
 * Holds one pool measurement: used and hard capacity as two Sample objects sharing one timestamp,
 * plus snapshot reserved size. Instances are ordered by timestamp and are written as one CSV line
 * that the loader reads back in the same field order.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.management;

public class PoolSample implements Comparable<PoolSample> {

    private Sample usedHardCapacitySample;
    private Sample hardCapacitySample;
    private int snapshotReservedSize;

    /**
     * A hard capacity or snapshot reserved value of -1 is what the loader passes for old-layout
     * lines that lack these fields.
     */
    public PoolSample(long timestamp, int usedHardCapacity, int hardCapacity, int snapshotReserved) {
        this.usedHardCapacitySample = new Sample(timestamp, usedHardCapacity);
        this.hardCapacitySample = new Sample(timestamp, hardCapacity);
        this.snapshotReservedSize = snapshotReserved;
    }

    /**
     * Both samples are built with the same timestamp, so reading it from the used sample is
     * enough.
     */
    protected long getTimestamp() {
        return usedHardCapacitySample.getTimestamp();
    }

    protected int getUsedHardCapacity() {
        return usedHardCapacitySample.getValue();
    }

    public int getSnapshotReservedCapacity() {
        return snapshotReservedSize;
    }

    protected int getHardCapacity() {
        return hardCapacitySample.getValue();
    }

    @Override
    public String toString() {
        return "Sample [Timestamp=" + getTimestamp() + ", Hard Capacity=" + getHardCapacity() + ", Used Hard Capacity="
                + getUsedHardCapacity() + ", Snapshot Reserved Capacity=" + getSnapshotReservedCapacity()  + "]";
    }

    public String getAsCSVString() {
        // The field order is quoted timestamp, used, hard, snapshot reserved; the loader depends
        // on this order and on exactly four fields.
        return String.format("\"%d\",%d,%d,%d", getTimestamp(), getUsedHardCapacity(), getHardCapacity(), getSnapshotReservedCapacity());
    }

    public Sample getHardCapacityAsSample() {
        return hardCapacitySample;
    }

    public Sample getUsedHardCapacityAsSample() {
        return usedHardCapacitySample;
    }

    @Override
    public int compareTo(PoolSample o) {
        if (this == o) {
            return 0;
        }

        if (this != null && o == null) {
            return 1;
        }

        return ((getTimestamp() < o.getTimestamp() ? -1 : (getTimestamp() == o.getTimestamp() ? 0 : 1)));
    }
}
