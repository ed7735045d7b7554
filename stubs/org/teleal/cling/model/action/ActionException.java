// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.action;

/** A failed action: the UPnP error code (e.g. from a SOAP fault's UPnPError) and its description. */
public class ActionException extends Exception {
    /** UPnP "Action Failed", used for transport problems. */
    public static final int ACTION_FAILED = 501;
    private final int errorCode;

    public ActionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
