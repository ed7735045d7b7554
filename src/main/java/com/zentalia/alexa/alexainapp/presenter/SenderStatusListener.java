package com.zentalia.alexa.alexainapp.presenter;

import com.zentalia.alexa.alexainapp.model.SpeakerConnection;

/**
 * Turns speaker replies into status updates; on FREE it also starts recording and sends the start
 * marker.
 */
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
        // The flag must be set before startRecording, or the read loop ends at once.
        this.presenter.alexaRecord.setRecording(true);
        this.presenter.alexaRecord.startRecording();
        // The start marker is sent after the recorder task is launched, so the first audio chunks
        // may be dropped while the state is still being set.
        this.presenter.alexaSender.sendStartSequence(speaker);
    }

    @Override
    public void onNoMemory(SpeakerConnection speaker) {
        this.presenter.updateStatus("NO MEMORY");
    }
}
