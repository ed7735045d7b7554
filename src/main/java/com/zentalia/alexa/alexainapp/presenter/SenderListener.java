/*
 * Speaker replies reported by ResponseReader, each with the connection it came from.
 */
package com.zentalia.alexa.alexainapp.presenter;

import com.zentalia.alexa.alexainapp.model.SpeakerConnection;

public interface SenderListener{
    void onFree(SpeakerConnection speaker);
    void onBusy(SpeakerConnection speaker);
    void onNoMemory(SpeakerConnection speaker);
}
