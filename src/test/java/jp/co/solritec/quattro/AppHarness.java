package jp.co.solritec.quattro;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import standin.speaker.Speakers;
import standin.speaker.StandInSpeaker;

/**
 * The host's part for tests that start at the app (PROJECT.md): Robolectric's bindService creates no service, so
 * this gives it the real AndroidUpnpServiceImpl's binder and delivers the Wi-Fi CONNECTED broadcast, on which the
 * app's own receiver rebinds and searches again. Also starts stand-in speakers on 127.0.0.x and waits with a
 * timeout. Call {@link #reset()} after each test: the SDK's singletons outlive the test's application.
 */
public final class AppHarness {

    private static final List<StandInSpeaker> speakers = new ArrayList<>();
    private static ServiceController<AndroidUpnpServiceImpl> service;

    private AppHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the UPnP service, hands its binder to the app's bindService and delivers Wi-Fi CONNECTED. */
    public static void startUpnp() {
        service = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        IBinder binder = service.get().onBind(new Intent(app(), AndroidUpnpServiceImpl.class));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AndroidUpnpServiceImpl.class),
                binder);
        wifiConnected();
        waitUntil("UPnP service bound", 3000, () -> ZentaliaManager.upnpservice == binder);
    }

    /** The phone's Wi-Fi (re)connected: what Android broadcasts, delivered to the app's receivers. */
    public static void wifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** What Android reports of the app's process: in the foreground or not (the keep-alive pings only then). */
    public static void foreground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app().getPackageName(),
                android.os.Process.myPid(), null);
        p.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(p));
    }

    /** Starts a stand-in speaker (all areas installed) on ip, e.g. "127.0.0.2". */
    public static StandInSpeaker speaker(String ip, String uuid, String name) {
        return start(Speakers.create(ip, uuid, name));
    }

    /** Starts a speaker made with Speakers.create (and set up before it starts); reset() stops it. */
    public static StandInSpeaker start(StandInSpeaker s) {
        try {
            s.start();
            speakers.add(s);
            return s;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item the app lists under the speaker's UDN, once it appears. */
    public static DeviceItem awaitDevice(StandInSpeaker s, long timeoutMs) {
        waitUntil(s.udn() + " listed", timeoutMs, () -> WiimuUpnpDeviceManager.me().getDeviceItemByuuid(s.udn()) != null);
        return WiimuUpnpDeviceManager.me().getDeviceItemByuuid(s.udn());
    }

    /** Polls cond (running the main looper in between) until it holds; fails after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier cond) {
        waitUntil(what, timeoutMs, 0, cond);
    }

    /** As above, advancing the main looper's clock by clockStepMs each round, so the code's delayed tasks come due. */
    public static void waitUntil(String what, long timeoutMs, long clockStepMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the speakers started here, empties the SDK's device lists and destroys the UPnP service. */
    public static void reset() {
        for (StandInSpeaker s : speakers) s.stop();
        speakers.clear();
        if (ZentaliaManager.getInstance().getWiimuUpnpTemplate() != null
                && ZentaliaManager.getInstance().getWiimuUpnpTemplate().getRegistryListener() != null) {
            ZentaliaManager.getInstance().researchUpnpDevices();
        }
        WiimuUpnpDeviceManager.me().clearAll();
        if (service != null) service.destroy();
        service = null;
    }
}
