// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.transport.spi;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.teleal.cling.model.message.IncomingDatagramMessage;

public interface DatagramProcessor {
    /** Parses an SSDP datagram (the address is not needed); IllegalArgumentException when it is not one. */
    IncomingDatagramMessage read(InetAddress receivedOnAddress, DatagramPacket datagram);
}
