/*
 * Runs one NioClient's connect and then its blocking select loop on a separate thread, printing
 * any exception that escapes.
 */
package com.zentalia.alexa.socket;

class ConnectThread extends Thread{

    private final NioClient client;

    ConnectThread(NioClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            client.connect(client.host,client.port);
            client.selectLoop();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
