// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.controlpoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.binding.xml.XmlUtil;
import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpRequest;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.ActionArgument;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.meta.Service;
import org.w3c.dom.Element;

/**
 * Invokes an action of a remote service with SOAP 1.1 (POST to its control URL). success or failure is
 * called on the protocol thread that ran it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class ActionCallback implements Runnable {
    private static final Logger log = Logger.getLogger(ActionCallback.class.getName());

    private final ActionInvocation actionInvocation;
    private ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    @Override
    public void run() {
        Action action = actionInvocation.getAction();
        Service service = action.getService();
        // In this stub, a service that is not a RemoteService and a callback with no control point
        // both go to failure() with ACTION_FAILED. Cling instead runs a LocalService's action
        // in-process through the service's executor and throws IllegalStateException when no
        // control point is set.
        if (!(service instanceof RemoteService) || controlPoint == null) {
            fail(null, new ActionException(ActionException.ACTION_FAILED,
                    "Can't invoke " + action.getName() + ": no remote service or no control point"));
            return;
        }
        RemoteService remote = (RemoteService) service;
        String serviceType = remote.getServiceType().toString();
        StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.POST,
                remote.getDevice().normalizeURI(remote.getControlURI()));
        request.getHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        request.getHeaders().add("SOAPACTION", "\"" + serviceType + "#" + action.getName() + "\"");
        request.setBody(envelope(action, serviceType));

        StreamResponseMessage response = controlPoint.getRegistry().getUpnpService().getRouter().send(request);
        if (response == null) {
            fail(null, new ActionException(ActionException.ACTION_FAILED, "Connection error or no response received"));
            return;
        }
        UpnpResponse operation = response.getOperation();
        Element body = null;
        try {
            body = XmlUtil.find(XmlUtil.parse(response.getBodyString()).getDocumentElement(), "Body");
        } catch (Exception e) {
            if (!operation.isFailed()) {
                fail(operation, new ActionException(ActionException.ACTION_FAILED, "Error reading SOAP response: " + e));
                return;
            }
        }
        Element fault = XmlUtil.find(body, "Fault");
        if (operation.isFailed() || fault != null) {
            Element upnpError = XmlUtil.find(fault, "UPnPError");
            ActionException ex;
            if (upnpError != null) {
                int code;
                try {
                    code = Integer.parseInt(XmlUtil.text(upnpError, "errorCode"));
                } catch (RuntimeException e) {
                    code = ActionException.ACTION_FAILED;
                }
                String description = XmlUtil.text(upnpError, "errorDescription");
                ex = new ActionException(code, description == null ? "" : description);
            } else {
                ex = new ActionException(ActionException.ACTION_FAILED,
                        "Non-recoverable remote execution failure: " + operation.getResponseDetails());
            }
            fail(operation, ex);
            return;
        }
        Element result = body == null || XmlUtil.children(body).isEmpty() ? null : XmlUtil.children(body).get(0);
        for (Element out : XmlUtil.children(result)) {
            if (action.getOutputArgument(XmlUtil.name(out)) != null) {
                actionInvocation.setOutput(XmlUtil.name(out), out.getTextContent());
            }
        }
        try {
            success(actionInvocation);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Action success callback failed: " + action.getName(), e);
        }
    }

    private String envelope(Action action, String serviceType) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(action.getName()).append(" xmlns:u=\"").append(serviceType).append("\">");
        for (ActionArgument a : action.getInputArguments()) {
            ActionArgumentValue v = actionInvocation.getInput(a.getName());
            sb.append('<').append(a.getName()).append('>').append(XmlUtil.escape(v == null ? "" : v.toString()))
                    .append("</").append(a.getName()).append('>');
        }
        return sb.append("</u:").append(action.getName()).append("></s:Body></s:Envelope>").toString();
    }

    private void fail(UpnpResponse operation, ActionException ex) {
        actionInvocation.setFailure(ex);
        String msg = "Error: " + ex.getMessage() + " (UPnP error " + ex.getErrorCode() + ")"
                + (operation != null ? " (HTTP response was: " + operation.getResponseDetails() + ")" : "");
        try {
            failure(actionInvocation, operation, msg);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Action failure callback failed: " + actionInvocation.getAction().getName(), e);
        }
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + actionInvocation;
    }
}
