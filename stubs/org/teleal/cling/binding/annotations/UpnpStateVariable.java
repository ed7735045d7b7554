// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A state variable: its name, UPnP data type ("string", "ui4", ...) and whether it is evented. */
@Retention(RetentionPolicy.RUNTIME)
public @interface UpnpStateVariable {
    String name();

    String datatype() default "string";

    boolean sendEvents() default true;
}
