/*
 * Replacement of the AWS Mobile SDK's TransferObserver (Android-only, not served): the handle of one
 * transfer. The listener may be set after the transfer has ended; it then hears the final state.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    private final int id;
    private TransferListener listener;
    private TransferState state;
    private long bytesCurrent;
    private long bytesTotal;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        TransferState ended;
        synchronized (this) {
            this.listener = listener;
            ended = state;
        }
        if (ended != null) {
            listener.onProgressChanged(id, bytesCurrent, bytesTotal);
            listener.onStateChanged(id, ended);
        }
    }

    /** Called once by TransferUtility when the transfer ends. */
    void finish(TransferState state, long bytesCurrent, long bytesTotal) {
        TransferListener l;
        synchronized (this) {
            this.state = state;
            this.bytesCurrent = bytesCurrent;
            this.bytesTotal = bytesTotal;
            l = listener;
        }
        if (l != null) {
            l.onProgressChanged(id, bytesCurrent, bytesTotal);
            l.onStateChanged(id, state);
        }
    }
}
