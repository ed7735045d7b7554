// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** urn:upnp-org:serviceId:&lt;value&gt; */
@Retention(RetentionPolicy.RUNTIME)
public @interface UpnpServiceId {
    String value();
}
