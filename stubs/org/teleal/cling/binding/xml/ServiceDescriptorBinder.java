// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.xml;

import org.teleal.cling.model.meta.RemoteService;

public interface ServiceDescriptorBinder {
    /** The service with the actions and state variables of the SCPD XML; null when the XML can't be bound. */
    RemoteService describe(RemoteService undescribedService, String descriptorXml);
}
