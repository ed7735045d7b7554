package com.zentalia.alexa.alexainapp.presenter;

/**
 * Ends the audio stream off the caller's thread: once the recorder has been told to stop, it sends
 * "seq=END&" and closes the speaker's socket.
 */
class SenderStopThread extends Thread {
    private final AlexaInAppPresenter presenter;

    SenderStopThread(AlexaInAppPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        try {
            // A short pause lets the recorder's last chunk go out before the end marker.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupted pause still sends the end marker, only sooner.
            e.printStackTrace();
        }
        presenter.alexaSender.sendEndOfSequence();
    }
}
