/*
 * Replacement of the DNS-SD library (com.github.druk:dnssd), handing on to JmDNS: called members only.
 * The library runs an embedded mDNS daemon for this one; here it is the same process-wide JmDNS as DNSSDBindable.
 */
package com.github.druk.dnssd;

import android.content.Context;

public class DNSSDEmbedded extends DNSSD {
    /**
     * stopTimeout is ignored here; the library waits that long before stopping its embedded
     * daemon.
     */
    public DNSSDEmbedded(Context context, long stopTimeout) {
        super(context);
    }
}
