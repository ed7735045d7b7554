package com.zentalia.request;

import static jp.co.solritec.quattro.AppHarness.awaitDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.zentalia.network.IOkHttpRequestCallback;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.tvs.GetTvsProfileCallback;
import com.zentalia.tvs.TvsProfile;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import jp.co.solritec.quattro.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.HttpApiArea;
import standin.speaker.StandInSpeaker;

/**
 * The speaker's HTTP API through ZentaliaRequestAction, on the items the app lists after discovering
 * stand-in speakers.
 */
@RunWith(RobolectricTestRunner.class)
public class ZentaliaRequestActionTest {
    private static final String UUID_A = "FF31F09E1A5B4C0D8E2F3A4B5C6D7E8F";
    private static final String UUID_B = "0A1B2C3D4E5F60718293A4B5C6D7E8F9";

    /**
     * One instance serves all tests, so a test must not depend on state another left in it.
     */
    private final ZentaliaRequestAction action = ZentaliaRequestAction.getInstance();
    private StandInSpeaker a;
    private StandInSpeaker b;

    @Before
    public void setUp() {
        // UPnP starts before the speakers, so their announcements reach the app's registry.
        AppHarness.startUpnp();
        a = AppHarness.speaker("127.0.0.2", UUID_A, "Piano");
        b = AppHarness.speaker("127.0.0.3", UUID_B, "Kitchen");
    }

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    @Test
    public void getStatusExReplacesTheItemsStatus() {
        DeviceItem item = awaitDevice(a, 8000);
        // The name changes after discovery, so the item can only show "Grand" through getStatusEx.
        a.status.put("DeviceName", "Grand");
        AtomicReference<DeviceItemStatus> got = new AtomicReference<>();
        action.getStatusEx(item, new ZentaliaRequestAction.IDeviceItemStatusListener() {
            public void onSuccess(DeviceItemStatus status) {
                got.set(status);
            }

            public void onFailed(Throwable e) {
            }
        });
        await(() -> got.get() != null);
        // Checked on the item, not on the delivered status, because getStatusEx replaces the
        // item's status in place.
        assertEquals("Grand", item.getDevStatus().getDeviceName());
        assertEquals(UUID_A, item.getDevStatus().getUuid());
        assertEquals("127.0.0.2", item.getDevStatus().getIP());
    }

    @Test
    public void multiroomGroupListKickConnectUngroup() {
        DeviceItem master = awaitDevice(a, 8000);
        DeviceItem slave = awaitDevice(b, 8000);
        action.group(slave, master, new IOkHttpRequestCallback());
        await(() -> a.slaves.contains(b));

        AtomicReference<List<DeviceItem>> slaves = new AtomicReference<>();
        action.getSlaveList(master, slavesRequest(slaves));
        await(() -> slaves.get() != null);
        assertEquals(1, slaves.get().size());
        assertEquals(b.udn(), slaves.get().get(0).getDevStatus().getUuid());
        assertEquals("127.0.0.3", slaves.get().get(0).getDevStatus().getIP());
        assertEquals("Kitchen", slaves.get().get(0).getDevStatus().getDeviceName());

        AtomicReference<String> kicked = new AtomicReference<>();
        // The slave is named by its IP; success on the master removes it on both sides.
        action.exitGroup(master, "127.0.0.3", new ZentaliaRequestAction.IExitGroupRequest() {
            public void onSucess(String result) {
                kicked.set(result);
            }

            public void onFailure(Throwable e) {
            }
        });
        await(() -> kicked.get() != null);
        assertEquals("OK", kicked.get());
        assertTrue(a.slaves.isEmpty() && b.master == null);

        // After this call b reports a as its master again.
        action.connect(slave, master, master);
        await(() -> b.master == a);

        AtomicReference<String> ungrouped = new AtomicReference<>();
        action.setUnGroup(master, callback(ungrouped));
        await(() -> ungrouped.get() != null);
        assertTrue(a.slaves.isEmpty() && b.master == null);
    }

    @Test
    public void networkNameAndCustomCommand() {
        DeviceItem item = awaitDevice(a, 8000);
        AtomicReference<String> pwd = new AtomicReference<>();
        // The three requests are in flight together and one await waits for all of them.
        action.getDevicePwdAndSecuremode(item, pwdRequest(pwd));
        AtomicReference<String> named = new AtomicReference<>();
        action.setDeviceName(item, "Grand Piano", callback(named));
        AtomicReference<String> custom = new AtomicReference<>();
        action.sendCustomCommand(item, "passthrough:LIGHT=ON", callback(custom));
        await(() -> pwd.get() != null && named.get() != null && custom.get() != null);
        // The password callback joins psk and securemode with "/", so a securemode of 1 gives
        // "<psk>/1".
        assertEquals(a.status.get("psk") + "/1", pwd.get());
        assertEquals("OK", named.get());
        assertEquals("Grand Piano", a.status.get("DeviceName"));
        assertEquals("OK", custom.get());
        assertEquals(List.of("LIGHT=ON"), HttpApiArea.state(a).passthrough);
    }

    @Test
    public void tvsClientIdProfileStateDebugAndLogout() {
        DeviceItem item = awaitDevice(a, 8000);
        AtomicReference<String> set = new AtomicReference<>();
        action.setTvsClientID(item, "product-7", "client-42", "refresh-1", result(set));
        await(() -> set.get() != null);
        assertEquals("OK", set.get());

        AtomicReference<TvsProfile> profile = new AtomicReference<>();
        action.getTvsProfile(item, new GetTvsProfileCallback() {
            public void onSuccess(TvsProfile p) {
                profile.set(p);
            }

            public void onFailure(Exception e) {
            }
        });
        AtomicReference<String> state = new AtomicReference<>();
        action.getTvsState(item, callback(state));
        AtomicReference<String> debug = new AtomicReference<>();
        action.setTvsDebugMode(item, 1, result(debug));
        await(() -> profile.get() != null && state.get() != null && debug.get() != null);
        assertEquals("product-7", profile.get().getProductID());
        assertEquals("client-42", profile.get().getClientID());
        // The profile's DSN is the speaker's UUID.
        assertEquals(UUID_A, profile.get().getDsn());
        assertTrue(state.get(), state.get().contains("\"login\":\"1\""));
        assertEquals("OK", debug.get());

        AtomicReference<String> out = new AtomicReference<>();
        action.tvsLogout(item, result(out));
        await(() -> out.get() != null);
        assertEquals("OK", out.get());
        AtomicReference<String> again = new AtomicReference<>();
        // A second logout, with the device already logged out, reaches onFailure with the message
        // "Failed".
        action.tvsLogout(item, result(again));
        await(() -> again.get() != null);
        assertEquals("failure: Failed", again.get());
    }

    /** A speaker without these commands answers "unknown command": not JSON, and not a TVS profile. */
    @Test
    public void unknownCommandReplies() {
        a.commands.remove("getNetwork");
        a.commands.remove("multiroom");
        a.commands.remove("getTvsDevInfo");
        DeviceItem item = awaitDevice(a, 8000);
        AtomicReference<String> pwd = new AtomicReference<>();
        action.getDevicePwdAndSecuremode(item, pwdRequest(pwd));
        AtomicReference<List<DeviceItem>> slaves = new AtomicReference<>();
        action.getSlaveList(item, slavesRequest(slaves));
        AtomicReference<Exception> tvs = new AtomicReference<>();
        action.getTvsProfile(item, new GetTvsProfileCallback() {
            public void onSuccess(TvsProfile p) {
            }

            public void onFailure(Exception e) {
                tvs.set(e);
            }
        });
        await(() -> pwd.get() != null && slaves.get() != null && tvs.get() != null);
        assertTrue(pwd.get(), pwd.get().startsWith("failure"));
        // getSlaveList treats the non-JSON reply as an empty list, not as a failure.
        assertTrue(slaves.get().isEmpty());
        assertEquals("unknown command", tvs.get().getMessage());
    }

    @Test
    public void httpFailureReachesOnFailure() {
        DeviceItem gone = awaitDevice(a, 8000);
        gone.getDevStatus().setIP("127.0.0.9");
        AtomicReference<Throwable> status = new AtomicReference<>();
        action.getStatusEx(gone, new ZentaliaRequestAction.IDeviceItemStatusListener() {
            public void onSuccess(DeviceItemStatus s) {
            }

            public void onFailed(Throwable e) {
                status.set(e);
            }
        });
        AtomicReference<String> debug = new AtomicReference<>();
        action.setTvsDebugMode(gone, 1, result(debug));
        await(() -> status.get() != null && debug.get() != null);
        // The status listener only has to be called; the debug request's message must carry the
        // failure prefix.
        assertTrue(debug.get().startsWith("failure"));
    }

    private static ZentaliaRequestAction.IDevicePwdRequest pwdRequest(AtomicReference<String> out) {
        return new ZentaliaRequestAction.IDevicePwdRequest() {
            public void onSucess(String psk, String securemode) {
                // For example, psk "abc" and securemode "1" give "abc/1".
                out.set(psk + "/" + securemode);
            }

            public void onFailure(Throwable e) {
                out.set("failure: " + e.getMessage());
            }
        };
    }

    private static ZentaliaRequestAction.ISlaveDevicesRequest slavesRequest(AtomicReference<List<DeviceItem>> out) {
        return new ZentaliaRequestAction.ISlaveDevicesRequest() {
            public void onSuccess(List<DeviceItem> devs) {
                out.set(devs);
            }

            public void onFailure(Throwable e) {
            }
        };
    }

    private static IOkHttpRequestCallback callback(AtomicReference<String> body) {
        return new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem item) {
                // The reply body is decoded with the platform's default charset.
                body.set(new String(item.bytes));
            }

            @Override
            public void onFailure(Exception e) {
                body.set("failure: " + e.getMessage());
            }
        };
    }

    private static RequestCallback result(AtomicReference<String> out) {
        return new RequestCallback() {
            public void onSuccess() {
                // RequestCallback carries no payload, so success is recorded as the fixed string
                // "OK".
                out.set("OK");
            }

            public void onFailure(Exception e) {
                out.set("failure: " + e.getMessage());
            }
        };
    }

    /** Runs the main looper, where the client delivers its callbacks, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Every reply in this class gets 5 s.
        AppHarness.waitUntil("reply", 5000, condition);
    }
}
