/*
 * Keeps record numbers once each: the set rejects repeats while the list keeps first-seen order.
 */
package app.fs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Record numbers collected from a folder index, each once.
 */
public class Results {
    /** Record numbers in the order found. */
    private final List values = new ArrayList();
    /** Record numbers already added. */
    private final Set seen = new HashSet();

    /** Adds a record number unless it is already there. */
    void add(long recordNumber) {
        if (seen.add(recordNumber)) {
            values.add(recordNumber);
        }
    }

    /** Returns the record numbers as Long. */
    public List getValues() {
        // The live list itself is returned, so later adds show through it.
        return values;
    }
}
