/*
 * Callbacks through which the presenter reports volume, transmit status, recording start and end,
 * and failures to its owner.
 */
package com.zentalia.alexa.alexainapp.presenter;

import com.zentalia.alexa.alexainapp.model.AlexaStatusMessage;

public interface IAlexaInApp {
    void updateVolume(int volume);
    void updateTransmitStatus(String status);
    void recordStarted();
    void recordFinished();
    void onFail(Exception exception);
    void updateAlexaStatus(AlexaStatusMessage message);
}
