package app.fs;

/**
 * One data run of a non-resident attribute.
 */
public class Run {
    /** Clusters in the run. */
    public long length;
    /** First cluster, as a signed delta from the previous run's first cluster (0 for a sparse run). */
    public long start;
}
