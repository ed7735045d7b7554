/*
 * Keeps a non-blocking TCP connection to one device and turns its status messages into Alexa state
 * updates. startConnecting spawns a ConnectThread, which calls connect and then selectLoop on that
 * thread. If connect fails, reconnect closes the selector, sleeps and spawns another thread.
 * onReadable parses a 20-byte little-endian header, decodes the payload as UTF-8 and reports the
 * TTS, idle, thinking or listening state. The running flag ends the loop, while stopped, set only
 * by destroy, blocks further attempts.
 */
package com.zentalia.alexa.socket;

import android.util.Log;

import com.zentalia.alexa.alexainapp.model.AlexaStatusMessage;
import com.zentalia.alexa.alexainapp.presenter.IAlexaInApp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Timer;

public class NioClient {
    public String logTag = "NIOClient";
    private final int clientCode = 538482200;
    /**
     * Set only by destroy; once it is true, reconnect and startConnecting return at once.
     */
    private boolean stopped = false;
    /**
     * Loop flag for selectLoop; connect sets it, and stopSelector and reconnect clear it.
     */
    private boolean running = false;
    private String deviceId;
    String host;
    int port;

    public NioClient(String deviceID,String host, int port, IAlexaInApp alexaListener) {
        this(deviceID,host,port);
        this.alexaListener = alexaListener;
    }

    private Selector selector;
    private SocketChannel channel;
    private Timer reconnectTimer;

    NioClient(String deviceID,String host, int port) {
        this.host = host;
        this.port = port;
        this.deviceId = deviceID;
        running=true;
    }
    /**
     * Stays null with the three-argument constructor; status messages are then only logged.
     */
    IAlexaInApp alexaListener;

    // little-endian 32-bit int starting at src[i]
    private int readInt(byte[] src, int i) {
        // Each byte is masked to 0..255 before shifting so that a negative signed byte cannot
        // spill into higher bits; e.g. bytes 0x2C,0x01,0x00,0x00 give 0x2C + 0x0100 = 300.
        return (src[i] & 0xff) + ((src[i + 1] << 8) & 0xff00) + ((src[i + 2] << 16) & 0xff0000)
                + ((src[i + 3] << 24) & 0xff000000);
    }

    private void onReadable(SelectionKey k) throws IOException {
        SocketChannel ch = (SocketChannel) k.channel();
        byte[] bytes = new byte[256];
        ByteBuffer messageBuffer = ByteBuffer.wrap(bytes);
        try {
            int read = ch.read(messageBuffer);
            if (read > 0) {
                int total_len = readInt(bytes, 0);
                int data_len = readInt(bytes, 4);
                int subCMD = readInt(bytes, 8);
                // The payload must fit after the header in the 256-byte buffer, so data_len is
                // limited to 0..236; e.g. 240 drops the message without logging it.
                if (data_len < 0 || data_len > bytes.length - 20){
                    return ;
                }
                // payload follows a 20-byte header
                byte[] data = new byte[data_len];
                for (int i=0;i<data_len;i++){
                    data[i] = bytes[i+20];
                }
                String strData = new String(data,"utf-8");
                // The checks run in the order TTS, IDL, THK, LSN, and only the first match is
                // reported; any other AXX+VIS+ text gets no update.
                if(strData.contains("AXX+VIS+")){
                    if(alexaListener!=null){

                        if(strData.contains("AXX+VIS+TTS")){
                            alexaListener.updateAlexaStatus(
                                    new AlexaStatusMessage("AXX+VIS+TTS",deviceId));
                        }else if(strData.contains("AXX+VIS+IDL")){
                            alexaListener.updateAlexaStatus(
                                    new AlexaStatusMessage("AXX+VIS+IDL",deviceId));
                        }else if(strData.contains("AXX+VIS+THK")){
                            alexaListener.updateAlexaStatus(
                                    new AlexaStatusMessage("AXX+VIS+THK",deviceId));
                        }else if(strData.contains("AXX+VIS+LSN")){
                            alexaListener.updateAlexaStatus(
                                    new AlexaStatusMessage("AXX+VIS+LSN",deviceId));
                        }

                    }

                }
                Log.i("MCU","MCU Response data: "+strData);
            } else {
                // read returns -1 at end of stream. That, or an empty read, ends the select loop,
                // and no reconnect follows.
                stopSelector();
            }
        } catch (SocketException e) {
            // e.g. connection reset: the key stays readable, so stop as at end of stream
            e.printStackTrace();
            stopSelector();
        }
        messageBuffer.clear();

    }

    /**
     * Clearing running and closing the selector make selectLoop break at its next check; the
     * channel itself is left open.
     */
    private void stopSelector(){
        running = false;
        if (selector != null && selector.isOpen()) {
            try {
                selector.close();
                selector = null;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The one-second select timeout lets the loop recheck running and the selector even when
     * nothing arrives.
     */
    final void selectLoop() throws IOException {
        while (running) {
            if (selector == null || !selector.isOpen()) {
                break;
            }
            int n = selector.select(1000);
            if (n < 1)
                continue;

            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
            while (it.hasNext()) {
                SelectionKey k = it.next();
                // The selector does not remove selected keys itself, so each is removed here to
                // avoid handling it again on the next pass.
                it.remove();
                if (k.isConnectable()) {
                    SocketChannel ch = (SocketChannel) k.channel();
                    if (ch.isConnectionPending()) {
                        ch.finishConnect();
                    }
                    ch.configureBlocking(false);
                    ch.register(selector, SelectionKey.OP_READ);
                } else if (k.isReadable()) {
                    onReadable(k);
                }
            }
        }
    }

    /**
     * Closes the selector, waits one second and hands the next attempt to a new ConnectThread.
     */
    private void reconnect() {
        if (stopped){
            return;
        }
        running = false;
        if (null != selector && selector.isOpen()) {
            try {
                selector.close();
                selector = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startConnecting();

    }

    public void destroy() {
        // Set first so that later calls to reconnect or startConnecting return instead of opening
        // a new connection.
        stopped = true;
        if(reconnectTimer!=null){
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        if (selector != null && selector.isOpen()) {
            try {
                selector.close();
                selector = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always registers for reads only on success; on failure after two tries, or a refused
     * connect, it calls reconnect, which keeps retrying about every 2 seconds until destroy.
     */
    void connect(String host,int port) {
        running=true;

        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            selector = Selector.open();

            Socket socket = channel.socket();
            socket.setSoTimeout(10000);
            channel.connect(new InetSocketAddress(host, port));
            // finishConnect is tried at most twice, one second apart: false, sleep, false leaves
            // attemptCount at 2 and falls to the close-and-reconnect branch. connect is reissued
            // only when no connect is still pending.
            boolean connected=false;
            int attemptCount = 0;
            try {
                while (true) {
                    if (channel.finishConnect()) {
                        connected = true;
                        break;
                    }
                    attemptCount++;
                    if (attemptCount >= 2){
                        break;
                    }
                    Thread.sleep(1000);
                    if(!channel.isConnectionPending()) {
                        channel.connect(new InetSocketAddress(host, port));
                    }
                }
            }catch (AssertionError e){
                // An AssertionError while waiting ends the attempt with no retry, unlike other
                // exceptions, which go to reconnect.
                e.printStackTrace();
                return;
            }catch (Exception e){
                e.printStackTrace();
                reconnect();
                return;
            }

            if (connected) {
                channel.register(this.selector, SelectionKey.OP_READ);
                Log.i(logTag,host+" "+deviceId+"Connect Success");
            } else {
                Log.i(logTag,host+" "+deviceId+" Disconnect");
                channel.close();
                reconnect();
            }
        } catch (AssertionError ae){
            // Exceptions outside the wait loop, such as from opening or registering the channel,
            // are only logged, and no retry starts from here.
            ae.printStackTrace();
            Log.e(logTag, "initClient AssertionError " + ae.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "initClient Exception " + e.getMessage());
        }
    }

    /**
     * Each call starts its own thread, which opens a new channel and selector and overwrites the
     * stored ones.
     */
    public void startConnecting() {
        if (stopped){
            return;
        }
        ConnectThread connectThread = new ConnectThread(this);
        connectThread.start();
    }

}
