/*
 * Writes the session's byte stream to the speaker socket held in a shared SpeakerConnection: first
 * a "seq=ALEXA&" marker, then raw PCM chunks, then "seq=END&" before the socket closes.
 * startReceiving resets the connection and starts a ResponseReader, which connects and sets
 * deviceState; sendAudio drops chunks until that state contains FREE. Each write wraps the
 * socket's output stream in a new buffered stream and flushes it without closing the wrapper,
 * because closing the wrapper would close the socket.
 */
package com.zentalia.alexa.alexainapp.presenter;

import com.zentalia.alexa.alexainapp.model.SpeakerConnection;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class AlexaSender {
    SpeakerConnection speaker;

    //关闭socket通讯==
    void closeSocket() {
        if (speaker != null && speaker.active) {
            Socket socket = speaker.socket;
            if (socket == null) return;
            if (!socket.isConnected()) {
                speaker.socket = null;
                return;
            }
            // Waits 50 ms, then shuts down output before closing, so the speaker reads end of
            // stream. The socket is then dropped, and reset() returns connectionState to 0.
            try {
                Thread.sleep(50);
                speaker.socket.shutdownOutput();
                speaker.socket.close();
                speaker.socket = null;
                speaker.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    void setSpeaker(SpeakerConnection speaker) {
        this.speaker = speaker;
    }

    void startReceiving(SenderListener listener) {
        SpeakerConnection speaker = this.speaker;
        if (speaker == null || !speaker.active) {
            return;
        }
        // reset() empties deviceState, so sendAudio sends nothing until the reader records a FREE
        // reply.
        speaker.reset();
        new Thread(new ResponseReader(this, speaker, listener)).start();
    }

    void sendAudio(byte[] buffer, int size, int sequence) {
        if (speaker == null || !speaker.active) {
            return;
        }
        Socket socket = this.speaker.socket;
        if (socket == null) {
            return;
        }

        if (socket.isConnected() && speaker.active) {
            try {
                // Chunks are skipped without notice when the socket is not connected or when
                // deviceState lacks FREE, such as BUSY or the empty state after reset().
                if (!speaker.socket.isConnected()) {

                } else if (!speaker.deviceState.contains("FREE")) {

                } else {
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(speaker.socket.getOutputStream()));

                    out.write(buffer, 0, size);


                    out.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            speaker.socket = null;
        }
    }

    /**
     * Sends only when connectionState is 1; in any other state it drops the socket reference and
     * returns. After the marker, output is shut down and the socket is closed, so the connection
     * cannot be reused.
     */
    void sendEndOfSequence() {
        if (speaker == null || !speaker.active) {
            return;
        }
        Socket socket = this.speaker.socket;
        if (socket == null) {
            return;
        }
        if (this.speaker.connectionState != 1) {
            this.speaker.socket = null;
            return;
        }
        try {
            if (socket.isConnected()) {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.speaker.socket.getOutputStream()));
                String str = "seq=END&";
                byte[] bytes = str.getBytes();
                out.write(bytes, 0, bytes.length);
                out.flush();
                this.speaker.socket.shutdownOutput();
                this.speaker.socket.close();
                this.speaker.socket = null;
                this.speaker.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the start marker on the connection already opened by ResponseReader; a socket that is
     * not connected is dropped instead.
     */
    void sendStartSequence(SpeakerConnection speaker) {
        if (speaker == null || !speaker.active) {
            return;
        }
        Socket socket = speaker.socket;
        if (socket == null) {
            return;
        }
        if (!socket.isConnected()) {
            speaker.socket = null;
            return;
        }
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(speaker.socket.getOutputStream()));
            String str = "seq=ALEXA&";
            byte[] bytes = str.getBytes();
            out.write(bytes, 0, bytes.length);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
