/*
 * Runs on its own thread to connect to the speaker and read its one readiness reply. It retries
 * connect() while connectionState stays 0, then reads once and maps the reply to deviceState and a
 * SenderListener callback. BUSY, NO MEMORY and an ended stream also close the socket through the
 * sender.
 */
package com.zentalia.alexa.alexainapp.presenter;

import android.util.Log;

import com.zentalia.alexa.alexainapp.model.SpeakerConnection;

import java.io.DataInputStream;
import java.net.Socket;

class ResponseReader implements Runnable {
    final AlexaSender sender;
    final SenderListener listener;
    final SpeakerConnection speaker;

    ResponseReader(AlexaSender sender, SpeakerConnection speaker, SenderListener listener) {
        this.sender = sender;
        this.speaker = speaker;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Loops only while connect() leaves the state at 0; a success sets it to 1 and a failure
        // sets it to 2, and either ends the loop.
        while (this.speaker.connectionState == 0 && this.speaker.active) {
            this.speaker.connect();
        }
        Socket socket = this.speaker.socket;
        if (null != socket && socket.isConnected() && !socket.isClosed()) {
            try {
                DataInputStream ins = new DataInputStream(socket.getInputStream());
                byte[] bArray = new byte[100];
                // A single read of up to 100 bytes. A result of -1 means end of stream and is
                // treated as BUSY.
                int count = ins.read(bArray);
                if (count <= 0) {
                    Log.i("ALEXA_IN_APP", "read count <= 0, state busy");
                    this.speaker.deviceState = "BUSY";
                    this.listener.onBusy(this.speaker);
                    this.sender.closeSocket();
                    return;
                }
                // The reply is decoded with the platform default charset.
                String strBuff = new String(bArray, 0, count);
                // Checked in the order FREE, BUSY, NO MEMORY, so a reply holding both FREE and
                // BUSY counts as FREE. A reply with none of them changes nothing and leaves the
                // socket open.
                if (strBuff.contains("FREE")) {
                    Log.i("ALEXA_IN_APP", "strBuff.contains(FREE)");
                    this.speaker.deviceState = "FREE";
                    this.listener.onFree(this.speaker);
                } else if (strBuff.contains("BUSY")) {
                    Log.i("ALEXA_IN_APP", "strBuff.contains(BUSY)");
                    this.speaker.deviceState = "BUSY";
                    this.listener.onBusy(this.speaker);
                    this.sender.closeSocket();
                } else if (strBuff.contains("NO MEMORY")) {
                    Log.i("ALEXA_IN_APP", "strBuff.contains(NOMEMORY)");
                    this.speaker.deviceState = "NO MEMORY";
                    this.listener.onNoMemory(this.speaker);
                    this.sender.closeSocket();
                }
            } catch (Exception e) {
                Log.i("ALEXA_IN_APP", "");
                e.printStackTrace();
            }
        }
    }
}
