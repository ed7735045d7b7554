// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.transport.impl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.teleal.cling.model.message.IncomingDatagramMessage;
import org.teleal.cling.model.message.UpnpHeaders;
import org.teleal.cling.transport.spi.DatagramProcessor;

/** HTTPU parsing: start line ("NOTIFY * HTTP/1.1", "M-SEARCH * HTTP/1.1" or "HTTP/1.1 200 OK") and headers. */
public class DatagramProcessorImpl implements DatagramProcessor {

    @Override
    public IncomingDatagramMessage read(InetAddress receivedOnAddress, DatagramPacket datagram) {
        String text = new String(datagram.getData(), datagram.getOffset(), datagram.getLength(), StandardCharsets.UTF_8);
        String[] lines = text.split("\r?\n");
        String[] start = lines[0].trim().split(" ", 3);
        if (start.length < 2) {
            throw new IllegalArgumentException("Not an HTTPU message: " + lines[0]);
        }
        String method = null;
        int status = 0;
        if (start[0].toUpperCase().startsWith("HTTP/")) {
            try {
                status = Integer.parseInt(start[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad HTTPU status line: " + lines[0]);
            }
        } else {
            method = start[0].toUpperCase();
        }
        UpnpHeaders headers = new UpnpHeaders();
        for (int i = 1; i < lines.length && !lines[i].trim().isEmpty(); i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        // The receiving address and the sender's address and port are dropped. Cling's
        // DatagramProcessorImpl records them in the IncomingDatagramMessage.
        return new IncomingDatagramMessage(method, status, headers);
    }
}
