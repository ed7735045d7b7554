package com.zentalia.alexa.alexainapp.model;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * One TCP link to a speaker on port 18100, created once per presenter.
 */
public class SpeakerConnection {
    // 0: not yet connected, 1: connected, 2: connect failed
    public int connectionState = 0;
    public Socket socket = null;
    String host = "";
    public boolean active = true;
    public String deviceState = "FREE";

    public SpeakerConnection(String host) {
        this.host = host;
    }

    /**
     * On success the state becomes 1; a timeout or any other exception leaves it at 2. An already
     * connected socket is kept as is.
     */
    public void connect() {
        try {
            if (null == this.socket) {
                this.socket = new Socket();
            }
            if (!this.socket.isConnected()) {
                InetSocketAddress address = new InetSocketAddress(this.host, 18100);
                // Blocks for up to 15 seconds.
                this.socket.connect(address, 15 * 1000);
            }
            if (this.socket.isConnected()) {
                this.connectionState = 1;
            }
            return;
        } catch (SocketTimeoutException e) {
            // a timeout falls through to the failed state
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed connect closes the socket: drop it so that the next start makes a new one.
        this.socket = null;
        this.connectionState = 2;
    }

    public void reset() {
        this.connectionState = 0;
        // Clears the device state, so sendAudio writes nothing until a new FREE reply arrives.
        this.deviceState = "";
    }
}
