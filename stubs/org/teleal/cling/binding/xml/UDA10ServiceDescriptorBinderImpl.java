// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.ActionArgument;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.meta.StateVariable;
import org.w3c.dom.Element;

/** Binds a UDA 1.0 SCPD (actionList with argumentList, serviceStateTable) onto a service. */
@SuppressWarnings("unchecked")
public class UDA10ServiceDescriptorBinderImpl implements ServiceDescriptorBinder {
    private static final Logger log = Logger.getLogger(UDA10ServiceDescriptorBinderImpl.class.getName());

    @Override
    public RemoteService describe(RemoteService undescribedService, String descriptorXml) {
        // An empty or blank descriptor is only logged and gives null in this stub, where Cling's
        // binder throws a DescriptorBindingException, so a caller here has to check the result for
        // null.
        if (descriptorXml == null || descriptorXml.trim().isEmpty()) {
            log.warning("Empty service descriptor for " + undescribedService);
            return null;
        }
        try {
            Element scpd = XmlUtil.parse(descriptorXml).getDocumentElement();
            if (!"scpd".equals(XmlUtil.name(scpd))) {
                throw new IllegalArgumentException("Root element name is not <scpd>: " + XmlUtil.name(scpd));
            }
            List<Action<RemoteService>> actions = new ArrayList<>();
            for (Element a : XmlUtil.children(XmlUtil.child(scpd, "actionList"), "action")) {
                List<ActionArgument<RemoteService>> args = new ArrayList<>();
                for (Element arg : XmlUtil.children(XmlUtil.child(a, "argumentList"), "argument")) {
                    String direction = XmlUtil.text(arg, "direction");
                    args.add(new ActionArgument<RemoteService>(XmlUtil.text(arg, "name"),
                            XmlUtil.text(arg, "relatedStateVariable"),
                            "out".equalsIgnoreCase(direction) ? ActionArgument.Direction.OUT : ActionArgument.Direction.IN));
                }
                actions.add(new Action<RemoteService>(XmlUtil.text(a, "name"), args.toArray(new ActionArgument[0])));
            }
            List<StateVariable<RemoteService>> variables = new ArrayList<>();
            for (Element v : XmlUtil.children(XmlUtil.child(scpd, "serviceStateTable"), "stateVariable")) {
                variables.add(new StateVariable<RemoteService>(XmlUtil.text(v, "name"), XmlUtil.text(v, "dataType"),
                        !"no".equalsIgnoreCase(v.getAttribute("sendEvents"))));
            }
            return new RemoteService(undescribedService.getServiceType(), undescribedService.getServiceId(),
                    undescribedService.getDescriptorURI(), undescribedService.getControlURI(),
                    undescribedService.getEventSubscriptionURI(), actions.toArray(new Action[0]),
                    variables.toArray(new StateVariable[0]));
        } catch (Exception e) {
            // Any parse or binding failure also ends in a logged warning and null here, while
            // Cling reports it by throwing a DescriptorBindingException or ValidationException.
            log.warning("Could not bind service descriptor of " + undescribedService + ": " + e);
            return null;
        }
    }
}
