/*
 * Holds a process-wide list of device UDN strings behind a read-write lock, so callers can record,
 * test and remove devices. Entries are compared case-insensitively after uuid: and hyphens are
 * stripped. One id matches another when either contains the other.
 */
package org.teleal.cling.protocol;

import android.text.TextUtils;

import com.zentalia.log.ZentaliaLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.mivetra.LogHelper;

public class UpnpUDNManager {
    private static UpnpUDNManager intance = new UpnpUDNManager();
    private List<String> activeRetrievals = new ArrayList();
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    private UpnpUDNManager() {
    }

    /**
     * For example, uuid:12AB-34cd becomes 12AB34cd, and null or empty input gives an empty string.
     */
    private String filterUUID(String UUID) {
        if (TextUtils.isEmpty(UUID)) {
            return "";
        }
        if (UUID.contains("uuid:")) {
            UUID = UUID.replaceAll("uuid:", "");
        }
        if (UUID.contains("-")) {
            return UUID.replaceAll("-", "");
        }
        return UUID;
    }

    public static UpnpUDNManager getIntance() {
        return intance;
    }

    /**
     * Containment makes a shorter id match any longer one that holds it, e.g. 12ab matches
     * 12ab34cd. A null or empty argument gives false.
     */
    private boolean isSameDevice(String device1_udn, String device2_udn) {
        if (TextUtils.isEmpty(device1_udn) || TextUtils.isEmpty(device2_udn)) {
            return false;
        }
        String filterDevice1_UUID = filterUUID(device1_udn);
        String filterDevice2_UUID = filterUUID(device2_udn);
        return filterDevice1_UUID.toLowerCase().contains(filterDevice2_UUID.toLowerCase()) || filterDevice2_UUID.toLowerCase().contains(filterDevice1_UUID.toLowerCase());
    }

    /**
     * isExistUDN takes the read lock while this thread holds the write lock, which
     * ReentrantReadWriteLock allows. Null or empty ids, ids that already match an entry, and ids
     * that filter down to nothing are not added.
     */
    public void addUDN(String UUID) {
        this.readWriteLock.writeLock().lock();
        if (!TextUtils.isEmpty(UUID)) {
            if (this.activeRetrievals == null) {
                this.activeRetrievals = new ArrayList();
            }
            if (!isExistUDN(UUID) && !isInValidUDN(UUID) && !TextUtils.isEmpty(UUID)) {
                this.activeRetrievals.add(UUID);
                ZentaliaLog.i(LogHelper.tag, "UpnpUDNManager add uuid: " + UUID);
            }
        }
        this.readWriteLock.writeLock().unlock();
    }

    /**
     * Leaves the list null. addUDN recreates it, and the other methods treat null as empty.
     */
    public void clearAll() {
        this.readWriteLock.writeLock().lock();
        if (this.activeRetrievals != null) {
            this.activeRetrievals.clear();
            this.activeRetrievals = null;
        }
        this.readWriteLock.writeLock().unlock();
    }

    public boolean isExistUDN(String UUID) {
        this.readWriteLock.readLock().lock();
        boolean exist = false;
        if (!(TextUtils.isEmpty(UUID) || this.activeRetrievals == null || this.activeRetrievals.size() <= 0)) {
            int count = this.activeRetrievals.size();
            for (int i = 0; i < count; i++) {
                String filterUUIDString = filterUUID(this.activeRetrievals.get(i));
                if (!TextUtils.isEmpty(filterUUIDString) && isSameDevice(filterUUIDString, UUID)) {
                    exist = true;
                    break;
                }
            }
        }
        this.readWriteLock.readLock().unlock();
        return exist;
    }

    /**
     * Returns true for null or empty input and for input that is empty after filtering, such as
     * uuid: alone.
     */
    public boolean isInValidUDN(String UUID) {
        boolean isInvalid = TextUtils.isEmpty(UUID);
        if (TextUtils.isEmpty(filterUUID(UUID))) {
            return true;
        }
        return isInvalid;
    }

    /**
     * Removes only the first matching entry. The break also stops the loop before the fixed count
     * outruns the shrunken list.
     */
    public void removeUDN(String UUID) {
        this.readWriteLock.writeLock().lock();
        if (!TextUtils.isEmpty(UUID)) {
            String filter = filterUUID(UUID);
            if (!(TextUtils.isEmpty(filter) || this.activeRetrievals == null || this.activeRetrievals.size() <= 0)) {
                int count = this.activeRetrievals.size();
                for (int i = 0; i < count; i++) {
                    String tmp = this.activeRetrievals.get(i);
                    String tmpFilter = filterUUID(tmp);
                    if (!TextUtils.isEmpty(tmpFilter) && isSameDevice(tmpFilter, filter)) {
                        ZentaliaLog.i(LogHelper.tag, "UpnpUDNManager get Removed item = " + this.activeRetrievals.get(i));
                        this.activeRetrievals.remove(tmp);
                        ZentaliaLog.i(LogHelper.tag, "UpnpUDNManager remove uuid = " + tmp);
                        break;
                    }
                }
            }
        }
        this.readWriteLock.writeLock().unlock();
    }
}
