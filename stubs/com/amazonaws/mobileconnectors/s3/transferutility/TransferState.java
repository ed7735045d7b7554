/*
 * Replacement of the AWS Mobile SDK's TransferState (Android-only, not served): the final states of a
 * transfer that the statistics log upload reads.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    COMPLETED,
    FAILED
}
