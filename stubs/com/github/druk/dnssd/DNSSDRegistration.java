/*
 * Replacement of the DNS-SD library (com.github.druk:dnssd), handing on to JmDNS: called members only.
 * A service registered through DNSSD.register; stop() withdraws it.
 */
package com.github.druk.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
