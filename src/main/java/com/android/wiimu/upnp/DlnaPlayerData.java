/*
 * Keeps one process-wide record of the DLNA media renderers and media servers found so far, each
 * held in an ArrayAdapter that a list view can show, plus the chosen renderer and server name.
 * resetDlnaPlayerData must run before any add, clear, count or remove call, because the adapters
 * start null and those methods use them unchecked. One ReentrantLock guards every method; the add
 * methods and removeMediaServer also hold the object monitor.
 */
package com.android.wiimu.upnp;

import android.app.Application;
import android.widget.ArrayAdapter;

import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.model.meta.Device;

public class DlnaPlayerData {
    /**
     * Created eagerly when the class loads, so me() never returns null.
     */
    private static DlnaPlayerData me = new DlnaPlayerData();

    private DlnaPlayerData() {

    }

    public static DlnaPlayerData me() {
        return me;
    }

    private ArrayAdapter<Device> MediaRenderAdapter;
    public Device CurrentMediaRender;
    private ArrayAdapter<Device> MediaServerAdapter;
    public String CurrentMediaServerName;

    /**
     * Shared by both adapters; being reentrant, a thread already holding it can lock it again.
     */
    ReentrantLock mutex = new ReentrantLock();

    public synchronized void addMediaRenderer(Device md) {
        mutex.lock();
        try {
            // getPosition matches by equals, so a rediscovered device equal to a listed one is
            // found here. For example, if it sits at position 2, it is removed and the newer
            // object is inserted back at 2, keeping list order.
            final int position = MediaRenderAdapter.getPosition(md);
            if (position >= 0) {
                // Device already in the list, re-set new value at same position
                MediaRenderAdapter.remove(md);
                MediaRenderAdapter.insert(md, position);
            } else {
                MediaRenderAdapter.add(md);
            }
            // Tells any list view bound to this adapter to redraw.
            MediaRenderAdapter.notifyDataSetChanged();
        } finally {
            mutex.unlock();
        }
    }

    public synchronized void addMediaServer(Device md) {
        mutex.lock();
        try {
            final int position = MediaServerAdapter.getPosition(md);
            if (position >= 0) {
                // Device already in the list, re-set new value at same
                // position
                MediaServerAdapter.remove(md);
                MediaServerAdapter.insert(md, position);
            } else {
                MediaServerAdapter.add(md);
            }
            MediaServerAdapter.notifyDataSetChanged();
        } finally {
            mutex.unlock();
        }

    }

    public void clearMediaRenderers() {
        mutex.lock();
        try {
            MediaRenderAdapter.clear();
        } finally {
            mutex.unlock();
        }
    }

    public void clearMediaServers() {
        mutex.lock();
        try {
            MediaServerAdapter.clear();
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Matches the UDN's full string form exactly against uuid, so uuid must be written the same
     * way. Returns the first match. Returns null for a null uuid, an empty list, or adapters not
     * yet created.
     */
    public Device getMediaRenderByuuid(String uuid) {
        mutex.lock();
        try {
            if (MediaRenderAdapter == null || MediaRenderAdapter.getCount() == 0) {
                return null;
            }
            for (int i = 0; i < MediaRenderAdapter.getCount(); i++) {
                Device mr = MediaRenderAdapter.getItem(i);
                if (mr == null || mr.getIdentity() == null) {
                    continue;
                }
                String all_str = mr.getIdentity().getUdn().toString();
                if (all_str == null || uuid == null) {
                    continue;
                }
                if (all_str.equals(uuid)) {
                    return mr;
                }
            }
            return null;
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Hands out the live adapter itself, so the lock covers only reading the reference, not later
     * use by the caller.
     */
    public ArrayAdapter<Device> getMediaRenderers() {
        mutex.lock();
        try {
            return MediaRenderAdapter;
        } finally {
            mutex.unlock();
        }
    }

    public int getMediaServerCount() {
        mutex.lock();
        try {
            return MediaServerAdapter.getCount();
        } finally {
            mutex.unlock();
        }
    }

    public ArrayAdapter<Device> getMediaServers() {
        mutex.lock();
        try {
            return MediaServerAdapter;
        } finally {
            mutex.unlock();
        }
    }

    public Device removeMediaRenderByuuid(String uuid) {
        mutex.lock();
        try {
            Device mr = null;
            // Each non-matching entry resets mr to null. After the loop mr is therefore either the
            // matching device or null, and an empty list leaves it null.
            for (int i = 0; i < MediaRenderAdapter.getCount(); i++) {
                mr = MediaRenderAdapter.getItem(i);
                String all_str = mr.getIdentity().getUdn().toString();
                if (all_str == null) {
                    mr = null;
                    continue;
                }
                if (all_str.equals(uuid)) {
                    break;
                } else {
                    mr = null;
                }
            }

            if (mr != null) {
                MediaRenderAdapter.remove(mr);
            }
            return mr;
        } finally {
            mutex.unlock();
        }
    }

    /**
     * A device not in the list is left alone, but views are still notified.
     */
    public synchronized void removeMediaServer(Device device) {
        mutex.lock();
        try {
            final int position = MediaServerAdapter.getPosition(device);
            if (position >= 0) {
                MediaServerAdapter.remove(device);
            }
            MediaServerAdapter.notifyDataSetChanged();
        } finally {
            mutex.unlock();
        }
    }


    public void resetDlnaPlayerData(Application app) {
        mutex.lock();
        try {
            // Fresh adapters drop both earlier lists. A view still bound to an old adapter will
            // not see later changes.
            MediaRenderAdapter = new ArrayAdapter<Device>(app, android.R.layout.simple_list_item_1);
            MediaServerAdapter = new ArrayAdapter<Device>(app, android.R.layout.simple_list_item_1);

            CurrentMediaRender = null;
            CurrentMediaServerName = null;
        } finally {
            mutex.unlock();
        }
    }

}
