/*
 * Replacement of the AWS Mobile SDK's TransferListener (Android-only, not served): what a transfer
 * tells its observer.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {
    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
