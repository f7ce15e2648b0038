package com.obtaren.msms.trendanalysis.capacityplanning.management;

import java.io.Serializable;
import java.util.Comparator;

/**
 * An unchanging pair of a timestamp and an int value. Neither field has a setter.
 */
public class Sample implements Serializable {

    private static final long serialVersionUID = 2373428034086456980L;
    /*
     * comparator which compares samples based on their timestamp.
     */
    public static final Comparator<Sample> BY_TIMESTAMP_COMPARATOR = new Comparator<Sample>() {

        @Override
        public int compare(Sample sample1, Sample sample2) {
            // Nulls sort before any sample, two nulls compare as 0, and equal timestamps compare
            // as 0 whatever the values.
            if (sample1 == sample2) {
                return 0;
            } else if (sample1 == null && sample2 != null) {
                return -1;
            } else if (sample1 != null && sample2 == null) {
                return 1;
            }

            return sample1.getTimestamp() < sample2.getTimestamp() ? -1 : (sample1.getTimestamp() == sample2
                    .getTimestamp() ? 0 : 1);
        }
    };

    private int value;
    private long timestamp;

    /**
     * Creates a new Sample.
     * 
     * @param timestamp
     *            timestamp for when the value was captured
     * @param value
     *            value captured
     */
    public Sample(long timestamp, int value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Sample [value=" + value + ", timestamp=" + timestamp + "]";
    }

    /**
     * Gets the generic value.
     * 
     * @return value
     */
    public int getValue() {
        return value;
    }

    /**
     * Gets the timestamp for the time when this sample was taken.
     * 
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getAsCSVString() {
        // Only the timestamp is quoted, because the loader strips quotes from field 0 only. For
        // example, timestamp 12345 with value 7 gives "12345",7.
        return String.format("\"%d\",%d", timestamp, value);
    }

}
