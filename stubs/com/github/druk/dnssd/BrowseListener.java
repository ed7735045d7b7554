/*
 * Replacement of the DNS-SD library (com.github.druk:dnssd), handing on to JmDNS: called members only.
 */
package com.github.druk.dnssd;

public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
