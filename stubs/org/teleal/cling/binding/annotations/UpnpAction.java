// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method implementing an action; the name defaults to the method's name with its first letter in upper case.
 * Outputs: with one output and no getter the return value is the output, otherwise each is read from the
 * returned object through its getter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UpnpAction {
    String name() default "";

    UpnpOutputArgument[] out() default {};
}
