/*
 * Converts dotted IPv4 strings to and from ints, tests whether two addresses share their first
 * three octets, and keeps one file per ssid in a directory under the app cache. The static block
 * creates that directory once, when the class loads. File creation, deletion and writes share one
 * ReentrantLock. Because the lock is reentrant, removeLYQFileBySSID and writeHistoryData can hold
 * it while calling getIPScanFile, which may take it again through createLYQFileByPath. ssdpScanMap
 * is a shared concurrent map of IPScanEntity keyed by strings.
 */
package com.android.wiimu.onlineprotect.utils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.onlineprotect.entity.IPScanEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class IPScanUtils {
    private static final String IP_SCAN_FILE_NAME="ipscan";

    /**
     * Evaluated when the class loads, so the application context must already be available from
     * ZentaliaManager at that point.
     */
    public static final String IP_SCAN_FILE_DIR= ZentaliaManager.getInstance().getContext().getCacheDir().getAbsolutePath() +File.separator+ IP_SCAN_FILE_NAME;
    private static ReentrantLock fileLock = new ReentrantLock();

    public static ConcurrentHashMap<String, IPScanEntity> ssdpScanMap=new ConcurrentHashMap();

    static {
        File dir = new File(IP_SCAN_FILE_DIR);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    public static int Ip2Int(String ipStr){
        String[] split = ipStr.split("\\.");
        if(split.length != 4){ return 0; }
        byte[] buf=new byte[split.length];
        for(int i=0;i<buf.length;i++){ buf[i] = (byte)Integer.parseInt(split[i]); }
        return byte2Int(buf);
    }

    private static int byte2Int(byte[] res) {
        // Each mask strips the sign extension a negative byte gets on promotion. For example,
        // (byte)192 is -64 and becomes 0xC0 again.
        return (res[0] & 0xff) | ((res[1] << 8) & 0xff00)// | 表示安位或
                | ((res[2] << 16) & 0xff0000) | ((res[3] << 24) & 0xff000000);
    }

    public static File createLYQFileByPath(String filePath) {
        fileLock.lock();
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                // A failed creation is only printed, and the File is returned anyway.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        fileLock.unlock();
        return file;
    }

    public static File getIPScanFile(String ssid){
        if(ssid == null){
            return null;
        }
        // The ssid is used directly as the file name inside the scan directory.
        String fileName = IP_SCAN_FILE_DIR+File.separator + ssid;
        File file=new File(fileName);
        if(file.exists()){
            return file;
        }else {
            return createLYQFileByPath(fileName);
        }
    }

    /**
     * The long mask drops the sign extension, so negative input becomes its unsigned value.
     */
    public static long getUnsignedInt(int data) {
        return data & 0xffffffffL;
    }

    /**
     * Same result as getUnsignedInt.
     */
    public static long getUnsignedLong(int data) {
        return data& 0xffffffffL;
    }

    public static String int2Ip(int ipAddress){
        byte[] ipbs = int2byte(ipAddress);
        StringBuilder ipsb = new StringBuilder();
        for(int i=0;i<4;i++){
            ipsb.append(ipbs[i] & 0xff);
            if(i < 3){
                ipsb.append(".");
            }
        }
        return ipsb.toString();
    }

    private static byte[] int2byte(int res) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
        targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
        // The byte cast keeps only the low 8 bits, so the unsigned shift gives the same byte as a
        // signed one.
        targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
        return targets;
    }

    public static boolean isInRange(String ip,String router){
        int ipdata = Ip2Int(ip);
        int routedata = Ip2Int(router);
        long lData = (getUnsignedInt(ipdata)&0xffffff);
        long rData = (getUnsignedInt(routedata)&0xffffff);
        if(lData == rData){
            return true;
        }
        return false;
    }



    public static void removeLYQFileBySSID(String ssid) {
        fileLock.lock();
        // If no file exists yet, getIPScanFile creates an empty one first.
        File file = getIPScanFile(ssid);
        if(file != null){
            // deleteOnExit only schedules removal at JVM exit, so the file stays readable until
            // then.
            file.deleteOnExit();
        }
        fileLock.unlock();
    }


    public static void writeHistoryData(String data,String ssid) {
        fileLock.lock();
        File historyFile = getIPScanFile(ssid);
        FileOutputStream fos = null;
        try {
            // append=false truncates the file before writing, so each call replaces the whole
            // history. If data is null, getBytes then throws after the truncation, and the catch
            // below only prints it.
            fos = new FileOutputStream(historyFile, false);
            fos.write(data.getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (AssertionError error) {
            error.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        fileLock.unlock();
    }


}
