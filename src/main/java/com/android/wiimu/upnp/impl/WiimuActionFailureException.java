/*
 * Checked exception used to report failed AV transport actions to callbacks and to mark operations
 * that are not implemented. makeActionException builds its message from a Cling invocation and
 * response. makeNoActionException builds a fixed not-implemented message from a method name and an
 * action name.
 */
package com.android.wiimu.upnp.impl;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;

public class WiimuActionFailureException extends Exception {
    public WiimuActionFailureException() {
        super();
    }

    public WiimuActionFailureException(String detailMessage) {
        super(detailMessage);
    }

    public WiimuActionFailureException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public WiimuActionFailureException(Throwable throwable) {
        super(throwable);
    }

    public static WiimuActionFailureException makeActionException(String msg) {
        return new WiimuActionFailureException(msg);
    }

    public static WiimuActionFailureException makeActionException(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        return new WiimuActionFailureException(makeExcetionMsg(invocation, operation, defaultMsg));
    }

    /**
     * With no failure recorded on the invocation, only defaultMsg is used. When a failure is
     * present but operation is null (no response), the message is defaultMsg and the failure.
     */
    private static String makeExcetionMsg(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        if (invocation.getFailure() == null) {
            return "Have occurred WiimuActionFailureException : " + defaultMsg;
        } else {
            if (operation == null) {
                return defaultMsg + ";" + invocation.getFailure();
            }
            // When both a response and a failure are present, three parts are joined by
            // semicolons: the response's string form, defaultMsg, then the failure.
            return operation.toString() + ";" + defaultMsg + ";" + invocation.getFailure();
        }
    }

    /**
     * Returns the exception instead of throwing it, so each caller throws it itself.
     */
    public static WiimuActionFailureException makeNoActionException(String methodName, String actionName) {
        return makeActionException(methodName + " with " + actionName + ",  is not implemented");
    }

}
