/*
 * Replacement of the DNS-SD library (com.github.druk:dnssd), handing on to JmDNS: called members only.
 */
package com.github.druk.dnssd;

public interface RegisterListener {
    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
