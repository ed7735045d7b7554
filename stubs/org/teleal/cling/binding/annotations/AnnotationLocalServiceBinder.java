// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.annotations;

import org.teleal.cling.model.j;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.LocalService;
import org.teleal.cling.model.meta.StateVariable;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.model.types.UDAServiceType;

/**
 * Reads a local service from its implementation class. For now the class name gives the UDA service type and
 * id ("ContentDirectoryService" is urn:schemas-upnp-org:service:ContentDirectory:1); actions are not read.
 */
public class AnnotationLocalServiceBinder {

    @SuppressWarnings("unchecked")
    public LocalService read(Class<?> clazz) throws j {
        String name = clazz.getSimpleName();
        if (name.endsWith("Service") && name.length() > "Service".length()) {
            name = name.substring(0, name.length() - "Service".length());
        }
        if (name.isEmpty()) {
            throw new j("Can't name a service after " + clazz);
        }
        return new LocalService(new UDAServiceType(name, 1), new UDAServiceId(name), new Action[0], new StateVariable[0]);
    }
}
