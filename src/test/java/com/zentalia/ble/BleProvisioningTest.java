package com.zentalia.ble;

import static com.zentalia.ble.presenter.LPBLEServiceManager.ERROR_CONNECT;
import static com.zentalia.ble.presenter.LPBLEServiceManager.ERROR_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.android.wiimu.model.DeviceItem;
import com.zentalia.ble.presenter.LPBLECallback;
import com.zentalia.ble.presenter.LpBleServiceManager;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.solritec.quattro.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.speaker.BleArea;
import standin.speaker.Speakers;
import standin.speaker.StandInSpeaker;

/** BLE Wi-Fi setup of a speaker, from LpBleServiceManager to the speaker in the UPnP device list. */
@RunWith(RobolectricTestRunner.class)
// the 40 s online check reads System.currentTimeMillis(): instrumented, it reads the looper clock
@Config(instrumentedPackages = "com.zentalia.ble.presenter")
public class BleProvisioningTest {

    private final Context app = AppHarness.app();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Holds a DeviceItem on success or a "reason message" string on failure, so each test compares
     * either outcome with one assertion.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final LPBLECallback callback = new LPBLECallback() {
        @Override
        public void onSuccess(DeviceItem deviceItem) {
            results.add(deviceItem);
        }

        @Override
        public void onFailed(int reason, String message) {
            // For example, a wrong password gives ERROR_WIFI followed by " wrong password", the
            // exact string asserted in the credentials test.
            results.add(reason + " " + message);
        }
    };
    private StandInSpeaker speaker;

    @Before
    public void startUpnp() {
        AppHarness.startUpnp();
    }

    @After
    public void tearDown() {
        // Null when the test failed before Speakers.create ran.
        if (speaker != null) {
            speaker.stop();
        }
        AppHarness.reset();
    }

    /** The speaker in BLE range: the shadows carry each GATT connection to its BLE side. */
    private BluetoothDevice inRange(BleArea area) {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:15");
        // The interceptor runs on every connectGatt to this device, so a second connect in the
        // same test reaches the same BleArea and sees its changed flags.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(area.service);
            shadow.allowCharacteristicNotification(area.result);
            shadow.setGattCallback(area.connect(gatt, shadow.getGattCallback()));
        });
        return device;
    }

    private Object result(long millis) {
        AppHarness.waitUntil("BLE callback", millis, () -> !results.isEmpty());
        // poll removes the result it returns, so the next result() call waits for the next
        // callback instead of seeing this one again.
        return results.poll();
    }

    @Test
    public void provisionedSpeakerIsFoundInDeviceList() {
        speaker = Speakers.create("127.0.0.15", "b1e0000000000000000000000000000a", "Piano");
        // Discovery is running when the connect starts; the last assertion checks it is no longer
        // running once setup succeeds.
        adapter.startDiscovery();
        new LpBleServiceManager(app).connectBLEDevice(inRange(new BleArea(speaker, "Home", "secret")),
                "Home", "secret", callback);
        // The 15 s covers the GATT exchange, the speaker joining Wi-Fi and its UPnP discovery.
        Object r = result(15000);
        assertTrue(String.valueOf(r), r instanceof DeviceItem);
        assertEquals(speaker.udn(), ((DeviceItem) r).getUpnp_uuid());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void wrongCredentialsAndRefusedConnectionFail() {
        speaker = Speakers.create("127.0.0.15", "b1e0000000000000000000000000000b", "Piano");
        BleArea area = new BleArea(speaker, "Home", "secret");
        BluetoothDevice device = inRange(area);
        LpBleServiceManager manager = new LpBleServiceManager(app);
        manager.connectBLEDevice(device, "Home", "wrong", callback);
        assertEquals(ERROR_WIFI + " wrong password", result(2000));
        // Makes the next connection attempt on the same device fail, giving the second,
        // connection-refused outcome from the same manager.
        area.connectable = false;
        manager.connectBLEDevice(device, "Home", "secret", callback);
        assertEquals(ERROR_CONNECT + " BLE connection failed, status 133", result(2000));
    }

    @Test
    public void speakerNotOnlineWithin40sFails() {
        speaker = Speakers.create("127.0.0.15", "b1e0000000000000000000000000000c", "Piano");
        BleArea area = new BleArea(speaker, "Home", "secret");
        // The credentials are accepted but the speaker never comes online, so only the time limit
        // can end the setup.
        area.reachable = false;
        new LpBleServiceManager(app).connectBLEDevice(inRange(area), "Home", "secret", callback);
        // The first idle runs the pending BLE steps; idleFor then moves the main looper clock 41
        // s, past the 40 s online check.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals("4101 speaker online timeout!", result(4000));
    }
}
