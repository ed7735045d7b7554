/*
 * Turns speaker replies into presenter status updates. Only a FREE reply goes on to start the
 * session: it sends the start marker and then launches recording.
 */
package com.zentalia.alexa.alexainapp.presenter;

import com.zentalia.alexa.alexainapp.model.SpeakerConnection;

class SenderStatusListener implements SenderListener {
    final AlexaInAppPresenter presenter;

    SenderStatusListener(AlexaInAppPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onBusy(SpeakerConnection speaker) {
        this.presenter.updateStatus("BUSY");
    }

    @Override
    public void onFree(SpeakerConnection speaker) {
        this.presenter.updateStatus("FREE");
        // The start marker is sent before the recorder task is launched, so no audio precedes it.
        this.presenter.alexaSender.sendStartSequence(speaker);
        // The flag is set before the task starts, because the capture loop exits at once while it
        // is false.
        this.presenter.alexaRecord.setRecording(true);
        this.presenter.alexaRecord.startRecording();
    }

    @Override
    public void onNoMemory(SpeakerConnection speaker) {
        this.presenter.updateStatus("NO MEMORY");
    }
}
