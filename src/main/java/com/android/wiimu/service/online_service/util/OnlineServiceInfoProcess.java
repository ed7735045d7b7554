/*
 * Turns a discovered ZentaLiaService into an OnlineResolvedServiceInfoItem, then feeds a built
 * UPnP search response for it into the UPnP router as though the device had answered over UDP.
 * parseZentaliaService fills the item's IP, port and UUID. sendRequest takes that item and, on a
 * new thread, gets the response text from getDataPacket, wraps it in a DatagramPacket, parses it
 * with DatagramProcessorImpl and passes the result to the router's receive path. Both public
 * methods share one ReentrantLock, held only while they build the item or start the thread.
 */
package com.android.wiimu.service.online_service.util;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.service.online_service.modle.OnlineResolvedServiceInfoItem;
import com.zentalia.bonjour.model.ZentaLiaService;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.UpnpService;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.impl.DatagramProcessorImpl;
import org.teleal.cling.transport.spi.DatagramProcessor;

public class OnlineServiceInfoProcess {
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static OnlineServiceInfoProcess instance;

    private OnlineServiceInfoProcess() {
    }

    public static OnlineServiceInfoProcess getInstance() {
        if (instance == null) {
            instance = new OnlineServiceInfoProcess();
        }
        return instance;
    }

    /**
     * Returns null for null input. Otherwise it copies only the IP into apc_ip, the port as text
     * into bind_port (49152 becomes "49152") and the UUID into ServiceName, so ServiceType, host,
     * eth_ip and the numeric port keep their defaults.
     */
    public OnlineResolvedServiceInfoItem parseZentaliaService(ZentaLiaService serviceInfo) {
        if (serviceInfo == null) {
            return null;
        }
        lock.lock();
        OnlineResolvedServiceInfoItem item = new OnlineResolvedServiceInfoItem();
        item.nsdTxtRecordItem.apc_ip = serviceInfo.getIp();
        item.nsdTxtRecordItem.bind_port = String.valueOf(serviceInfo.getPort());
        item.ServiceName = serviceInfo.getUuid();
        lock.unlock();
        return item;
    }

    public void sendRequest(final OnlineResolvedServiceInfoItem nsdResolvedServiceInfoItem) {
        lock.lock();
        // The address lookup and router call run on this separate thread. The lock covers only
        // creating and starting the thread, not the send itself.
        Thread sendByteThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // If any link in the chain from manager to UPnP service to router is missing, the
                // thread ends quietly and nothing is delivered.
                if (ZentaliaManager.getInstance().upnpservice == null) {
                    return;
                }
                UpnpService upnpService = ZentaliaManager.getInstance().upnpservice
                        .getUpnpService();
                if (upnpService == null) {
                    return;
                }
                Router router = upnpService.getRouter();
                if (router == null) {
                    return;
                }

                // The packet spans the whole encoded response, so the processor reads the complete
                // header block, including the closing blank line.
                byte[] dataToSend = getDataPacket(nsdResolvedServiceInfoItem).getBytes();
                DatagramPacket packet = new DatagramPacket(dataToSend, dataToSend.length);
                // 将构造的搜索响应作为收到的UDP包交给路由器处理
                DatagramProcessor datagramProcessor = new DatagramProcessorImpl();

                try {
                    // The sender address comes from apc_ip, the same host named in the LOCATION
                    // header, so the router treats the response as coming from that device.
                    router.received(datagramProcessor.read(InetAddress.getByName(nsdResolvedServiceInfoItem.nsdTxtRecordItem.apc_ip), packet));
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (AssertionError ex) {

                    ex.printStackTrace();
                }
            }
        });
        sendByteThread.start();
        lock.unlock();
    }

    /**
     * Builds the response as a status line plus headers, each ending in CRLF, followed by an empty
     * line that ends the header block. apc_ip and bind_port become the host and port of the
     * LOCATION URL. USN joins ServiceName to the fixed MediaRenderer device type with "::".
     */
    private String getDataPacket(OnlineResolvedServiceInfoItem nsdResolvedServiceInfoItem) {
        StringBuffer sb = new StringBuffer();
        sb.append("HTTP/1.1 200 OK\r\n")
                .append("CACHE-CONTROL: max-age=1800\r\n")
                // LOCATION: http://192.168.10.10:49152/description.xml
                .append("LOCATION: http://" + nsdResolvedServiceInfoItem.nsdTxtRecordItem.apc_ip + ":" + nsdResolvedServiceInfoItem.nsdTxtRecordItem.bind_port + "/description.xml\r\n")
                // SERVER: Linux/2.6.21 HTTPS 1.0
                .append("SERVER: Linux/2.6.21 HTTPS 1.0\r\n")
                // ST: urn:schemas-upnp-org:device:MediaRenderer:1
                .append("ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n")
                // USN: <uuid>::urn:schemas-upnp-org:device:MediaRenderer:1
                .append("USN: " + nsdResolvedServiceInfoItem.ServiceName + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n")
                .append("\r\n");

        return sb.toString();
    }
}
