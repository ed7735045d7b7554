/*
 * Receives each recorded audio chunk with its sequence number, as well as the start and end of
 * recording.
 */
package com.zentalia.alexa.alexainapp.presenter;

public interface RecordListener {
    void recordDate(byte[] buffer, int size, int sequence);
    void recordFinished();
    void recordStarted();
}
