/*
 * Re-announces previously seen devices to the UPnP stack. After one second, and then every ten
 * seconds while the app is in the foreground, doWork reads the current Wi-Fi SSID and local IP and
 * queues a CheckIPThread on a bounded pool. That task reads the history file for the SSID. Unless
 * an entry falls outside the local IP's range, it builds an SSDP-style response for each entry not
 * already known and hands it to the cling Router as if it had arrived from the network. It then
 * rewrites the history file with the replayed entries followed by the devices in onlineDevMap.
 */
package com.android.wiimu.onlineprotect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.onlineprotect.entity.IPScanEntity;
import com.android.wiimu.onlineprotect.utils.IPScanUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.teleal.cling.model.message.IncomingDatagramMessage;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.impl.DatagramProcessorImpl;
import org.teleal.cling.transport.spi.DatagramProcessor;

public class SearchOffLineDeviceThread extends Thread {
    private final String TAG = "WiimuSDK";
    private boolean isRunning = false;
    private Timer timer = null;

    private List<IPScanEntity> entityList = new ArrayList<>();
    private Executor executorService;

    public SearchOffLineDeviceThread() {
        executorService = createDefaultExecutor();
    }

    private Executor createDefaultExecutor() {
        // Eight core threads, up to sixteen, and extra threads expire after five idle seconds.
        // Because the queue holds 512 tasks, threads beyond eight are only added once the queue is
        // full.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(8, 16
                , 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(512)) { // Name all executor threads alike
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
                t.setName("Thread " + t.getId() + " (Active: " + this.getActiveCount() + ")");
            }
        };

        // On saturation, everything queued except the oldest waiting task is dropped.
        // DiscardPolicy then drops the rejected task too, so no exception reaches execute().
        threadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy() {
            @Override
            public void rejectedExecution(Runnable rejectedExecution, ThreadPoolExecutor executor) {
                // Keep only the head of the queue
                Runnable head = executor.getQueue().peek();
                BlockingQueue<Runnable> queue = executor.getQueue();
                if (queue != null) {
                    queue.clear();
                    if (head != null)
                        queue.add(head);
                }
                String message = "Thread pool saturated, discarding execution of '" +
                        rejectedExecution.getClass() +
                        "', consider raising the maximum pool or queue size";
                super.rejectedExecution(rejectedExecution, executor);
            }
        });

        return threadPoolExecutor;
    }

    private void doWork() {
        WifiManager wifi = (WifiManager) ZentaliaManager
                .getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            // getSSID wraps a UTF-8 name in double quotes, for example "Home" comes back quoted
            // and becomes Home, so the history file name carries no quote characters.
            String ssid =
                    wifi.getConnectionInfo().getSSID().replaceAll("\"", "");
            int ipAddress = wifi.getConnectionInfo().getIpAddress();
            String myIP = IPScanUtils.int2Ip(ipAddress);
            File ipInfoFile = IPScanUtils.getIPScanFile(ssid);
            if (executorService != null) {
                executorService.execute(new CheckIPThread(ipInfoFile, ssid, myIP));
            }
        }
    }

    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (ZentaliaManager.getInstance().isAppOnForeground()) {
                    doWork();
                }
            }
        }, 1000, 10 * 1000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void run() {
        // Only schedules the timer and returns, so this thread ends at once. The periodic work
        // runs on the Timer's thread and on the pool.
        startTimer();
    }

    public void stopWork() {
        // The timer is cancelled first so that no new task is queued, and then shutdownNow
        // interrupts running checks. A cancelled Timer and a shut-down pool cannot be restarted,
        // so restarting needs a new instance, which OnlineDevcieManager.startWork creates.
        isRunning = false;
        stopTimer();
        ((ThreadPoolExecutor) executorService).shutdownNow();
    }

    private class CheckIPThread implements Runnable {
        private File file;
        private String ssid;
        private String ip;

        public CheckIPThread(File file, String ssid, String ip) {
            this.file = file;
            this.ssid = ssid;
            this.ip = ip;
        }

        /**
         * Builds text in the form of an SSDP search response advertising a MediaRenderer. LOCATION
         * points at description.xml on port 59152 of the entry's IP, USN joins the UUID with the
         * device type, and the empty line ends the headers. The MAC header appears, upper-cased,
         * only when the entry has a MAC.
         */
        private String getDataPacket(IPScanEntity ipScanEntity) {
            StringBuffer msg = new StringBuffer();
            msg.append("HTTP/1.1 200 OK\r\n");
            msg.append("CACHE-CONTROL: max-age=1800\r\n");
            msg.append("LOCATION: http://" + ipScanEntity.getIp() + ":59152/description.xml" + "\r\n");
            msg.append("SERVER: Linux/2.6.21" + "\r\n");
            msg.append("ST: urn:schemas-upnp-org:device:MediaRenderer:1" + "\r\n");
            if (!TextUtils.isEmpty(ipScanEntity.getMac())) {
                msg.append("MAC: " + ipScanEntity.getMac().toUpperCase() + "\r\n");
            }
            msg.append("USN: " + ipScanEntity.getUuid() + "::urn:schemas-upnp-org:device:MediaRenderer:1" + "\r\n");
            msg.append("\r\n");

            return msg.toString();
        }

        /**
         * Lines without '@' are skipped, and the first two '@'-separated parts go to the
         * IPScanEntity constructor. "abc@" splits into one part, so the index error is caught and
         * only that line is lost; "a@b@c" keeps a and b. A missing file gives an empty list.
         */
        private List<IPScanEntity> getIPScanList() {
            List<IPScanEntity> ipScanEntityList = new ArrayList<>();
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String tempString;
                while ((tempString = bufferedReader.readLine()) != null) {
                    if (tempString.contains("@")) {
                        String[] results = tempString.split("@");
                        try {
                            ipScanEntityList.add(new IPScanEntity(results[0], results[1]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ipScanEntityList;
        }

        /**
         * Returns without effect when the entry has no UUID or the UPnP service or router is
         * missing. The packet is never sent on the network: it is parsed as if it came from the
         * entry's IP and then passed to router.received, which handles it like a real discovery
         * reply.
         */
        private void makeDeviceOnline(IPScanEntity ipScanEntity) {
            if (TextUtils.isEmpty(ipScanEntity.getUuid())) {
                return;
            }
            if (ZentaliaManager.getInstance().upnpservice == null) {
                return;
            }
            Router router = ZentaliaManager.getInstance().upnpservice.getRegistry().getUpnpService().getRouter();
            if (router == null) {
                return;
            }
            byte[] bytes = getDataPacket(ipScanEntity).getBytes();
            try {
                DatagramPacket receivedPacket = new DatagramPacket(bytes, bytes.length);
                DatagramProcessor datagramProcessor = new DatagramProcessorImpl();
                receivedPacket.setAddress(InetAddress.getByName(ipScanEntity.getIp()));
                IncomingDatagramMessage incomingDatagramMessage = datagramProcessor.read(InetAddress.getByName(ipScanEntity.getIp()), receivedPacket);
                router.received(incomingDatagramMessage);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (AssertionError e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            List<IPScanEntity> ipScanEntityList = getIPScanList();
            entityList = ipScanEntityList;
            // If any entry lies outside the range of the current IP, the SSID's history file is
            // removed and the run ends before anything is replayed or rewritten.
            for (int i = 0; i < ipScanEntityList.size(); i++) {
                IPScanEntity ipScanEntity = ipScanEntityList.get(i);
                if (!IPScanUtils.isInRange(ipScanEntity.getIp(), ip)) {
                    IPScanUtils.removeLYQFileBySSID(ssid);
                    return;
                }
                if (!TextUtils.isEmpty(ipScanEntity.getIp()) && !TextUtils.isEmpty(ipScanEntity.getUuid())) {
                    if (OnlineDevcieManager.onlineDevMap.containsKey(ipScanEntity.getIp())) {
                    }
                }
            }

            int size = entityList.size();
            StringBuffer hisBuffer = new StringBuffer();
            // Counts per UUID. Every online device is seeded with 1, so online devices are never
            // replayed. The count also rises when an entry is replayed, so a UUID repeated in the
            // file is replayed only once.
            HashMap<String, Integer> uuidMaps = new HashMap<>();
            // 保存在线设备至历史文件
            StringBuffer onlineBuffer = new StringBuffer();
            for (Map.Entry<String, String> dev : OnlineDevcieManager.onlineDevMap.entrySet()) {
                IPScanEntity ipScanEntity = new IPScanEntity(dev.getKey(), dev.getValue(), null);
                onlineBuffer.append(ipScanEntity.toString() + "\r\n");
                uuidMaps.put(ipScanEntity.getUuid(), 1);
            }

            if (!entityList.isEmpty()) {
                // Walks backwards so that remove(i) does not shift entries not yet visited. With
                // [A, B, A] and A offline: i=2 replays A, i=1 replays B, and i=0 finds A already
                // counted and removes it, so the later line wins.
                for (int i = size - 1; i >= 0; i--) {
                    IPScanEntity ipScanEntity = entityList.get(i);
                    Integer count = uuidMaps.get(ipScanEntity.getUuid());
                    if (count == null) {
                        count = 0;
                    }
                    // Entries already found by the SSDP scan are dropped too. An entry with an
                    // empty IP or UUID is counted but is neither written nor replayed.
                    if (IPScanUtils.ssdpScanMap.containsKey(ipScanEntity.getUuid()) || count > 0) {
                        entityList.remove(i);
                    } else {
                        count++;
                        uuidMaps.put(ipScanEntity.getUuid(), count);
                        if (!TextUtils.isEmpty(ipScanEntity.getIp()) && !TextUtils.isEmpty(ipScanEntity.getUuid())) {
                            hisBuffer.append(ipScanEntity.toString() + "\r\n");
                            makeDeviceOnline(ipScanEntity);
                        }
                    }
                }
            }
            // Replayed entries come in reverse file order, followed by the online devices. The
            // method is still called when both parts are empty.
            IPScanUtils.writeHistoryData(hisBuffer.append(onlineBuffer.toString()).toString(), ssid);
        }
    }
}
