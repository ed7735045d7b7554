/*
 * Replacement of the DNS-SD library (com.github.druk:dnssd), handing on to JmDNS: called members only.
 * A running DNS-SD operation (browse, resolve, query, registration).
 */
package com.github.druk.dnssd;

public interface DNSSDService {
    /** Ends the operation; no callbacks follow. */
    void stop();
}
