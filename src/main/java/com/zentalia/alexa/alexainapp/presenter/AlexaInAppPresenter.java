/*
 * Runs one voice session with a speaker at a given IP. start() gives the speaker connection to
 * AlexaSender and starts a reader thread. When the speaker answers FREE, SenderStatusListener
 * starts AlexaRecorder, and each recorded chunk comes back through recordDate to be sent and
 * turned into a volume level. Results and failures reach the caller only through the IAlexaInApp
 * listener, and stop() halts recording before the sender is shut down on a separate thread.
 */
package com.zentalia.alexa.alexainapp.presenter;

import android.text.TextUtils;

import com.zentalia.alexa.alexainapp.model.SpeakerConnection;
import com.zentalia.alexa.socket.NioClient;

public class AlexaInAppPresenter implements RecordListener{

    private IAlexaInApp alexaInAppListener;
    AlexaRecorder alexaRecord = new AlexaRecorder(this);
    AlexaSender alexaSender = new AlexaSender();
    private SpeakerConnection alexaSpeaker;
    NioClient nioClient;

    /**
     * A null or empty IP leaves alexaSpeaker null, so later start() and stop() calls only report
     * onFail.
     */
    public AlexaInAppPresenter(String speakerIP, IAlexaInApp listener){
        this.alexaInAppListener = listener;
        if (!TextUtils.isEmpty(speakerIP)) {
            this.alexaSpeaker = new SpeakerConnection(speakerIP);
        }
    }

    /**
     * Returns the mean absolute byte value of the first readSize bytes, using integer division;
     * for example, bytes -3, 5, 0, 2 give (3+5+0+2)/4 = 2. readSize must be positive, because zero
     * would divide by zero.
     */
    private int getRecordVolume(byte[] buffer, int readSize) {
        int store = 0;

        for (int i = 0; i < readSize; ++i) {
            store = store + Math.abs(buffer[i]);
        }
        return store / readSize;
    }

    final void updateStatus(String status) {
        if (alexaInAppListener != null) {
            alexaInAppListener.updateTransmitStatus(status);
        }
    }

    private void updateVolume(final int volume) {
        if (alexaInAppListener != null)
            alexaInAppListener.updateVolume(volume);
    }

    public void clientExit(){
        if (nioClient != null) {
            nioClient.destroy();
        }
    }

    /**
     * Only the first call creates and starts a client; later calls are ignored while nioClient is
     * set.
     */
    public void initClient(String deviceName, String addr, int port, IAlexaInApp listener){
        if (nioClient == null) {
            nioClient = new NioClient(deviceName, addr, port, listener);
            nioClient.startConnecting();
        }
    }

    @Override
    public void recordDate(byte[] buffer, int size, int sequence){
        if (alexaSender != null) {
            alexaSender.sendAudio(buffer,size,sequence);

            updateVolume(getRecordVolume(buffer, size));
        }
    }

    @Override
    public void recordFinished(){
        updateVolume(0);
        if (alexaInAppListener != null) {
            alexaInAppListener.recordFinished();
        }
    }

    @Override
    public void recordStarted(){
        if (alexaInAppListener != null) {
            alexaInAppListener.recordStarted();
        }
    }

    public void start(){
        if (alexaSpeaker == null){
            if (alexaInAppListener != null) {
                alexaInAppListener.onFail(new Exception("There has no IP for a speaker"));
            }
            return;
        }
        alexaSender.setSpeaker(alexaSpeaker);
        alexaSender.startReceiving(new SenderStatusListener(this));
    }

    public void stop(){
        if (alexaSpeaker == null){
            if (alexaInAppListener != null) {
                alexaInAppListener.onFail(new Exception("There has no IP for a speaker"));
            }
            return;
        }
        // Recording is stopped first, so no further chunk reaches the sender once SenderStopThread
        // begins its work.
        alexaRecord.setRecording(false);
        alexaRecord.stopRecording();
        if (alexaSender != null) {
            SenderStopThread stopThread = new SenderStopThread(this);
            stopThread.start();
        }
    }

}
