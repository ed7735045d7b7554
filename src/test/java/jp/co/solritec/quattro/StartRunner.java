package jp.co.solritec.quattro;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemMeidaInfo;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (scripts/start.sh): the app as Robolectric starts it, with the host's part done by
 * AppHarness, runs for -Dstart.seconds and prints the speakers it lists and what it hears of them. Skipped in test
 * runs without that setting.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @After
    public void reset() {
        AppHarness.reset();
    }

    @Test
    public void run() throws InterruptedException {
        Assume.assumeTrue(System.getProperty("start.seconds") != null);
        long end = System.currentTimeMillis() + Long.getLong("start.seconds") * 1000;
        AppHarness.startUpnp();
        Map<String, String> shown = new HashMap<>();
        while (System.currentTimeMillis() < end) {
            Map<String, String> now = new HashMap<>();
            for (DeviceItem item : WiimuUpnpDeviceManager.me().getAllDevices()) {
                DeviceItemMeidaInfo info = item.getDeviceInfoExtItem();
                now.put(item.getUpnp_uuid(), item.getPendSlave() + " " + item.getDevStatus().getDeviceName() + " at "
                        + item.getDevStatus().getIP() + " (uuid " + item.getDevStatus().getUuid() + ", firmware "
                        + item.getDevStatus().getFirmware() + "): " + info.getPlayStatus() + ", volume "
                        + info.getCurrentVolume() + ", track " + info.getTrackURI());
            }
            for (Map.Entry<String, String> e : now.entrySet()) {
                if (!e.getValue().equals(shown.get(e.getKey()))) System.out.println("[app] " + e.getKey() + " " + e.getValue());
            }
            for (String gone : shown.keySet()) {
                if (!now.containsKey(gone)) System.out.println("[app] " + gone + " gone");
            }
            shown = now;
            AppHarness.idle();
            Thread.sleep(500);
        }
    }
}
