// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.support.model;

/** The outputs of ContentDirectory Browse: the DIDL-Lite Result, NumberReturned, TotalMatches and UpdateID. */
public class BrowseResult {
    private final String result;
    private final long count;
    private final long totalMatches;
    private final long containerUpdateID;

    public BrowseResult(String result, long count, long totalMatches, long containerUpdateID) {
        this.result = result;
        this.count = count;
        this.totalMatches = totalMatches;
        this.containerUpdateID = containerUpdateID;
    }

    public String getResult() {
        return result;
    }

    public long getCount() {
        return count;
    }

    public long getTotalMatches() {
        return totalMatches;
    }

    public long getContainerUpdateID() {
        return containerUpdateID;
    }
}
