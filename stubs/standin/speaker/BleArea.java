/*
 * Part of the stand-in speaker (see StandInSpeaker): its BLE side, the Wi-Fi setup GATT service that
 * com.zentalia.ble.presenter.LPBLEServiceManager describes (UUIDs and payloads there), and the responder that
 * answers the phone's GATT operations as the speaker would. Robolectric's Bluetooth shadows carry it: the test or
 * runner, on a new GATT connection (ShadowBluetoothDevice's connection interceptor), offers `service` as
 * discoverable, allows notification of `result`, and sets connect(gatt, appCallback) as the gatt's callback.
 * Right credentials for the network it knows: it replies OK with its UDN and the speaker starts on loopback
 * (it has joined the Wi-Fi); otherwise it replies FAIL with the reason.
 */
package standin.speaker;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.zentalia.ble.presenter.LPBLEServiceManager.*;

public class BleArea {

    public final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic result = new BluetoothGattCharacteristic(RESULT_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    /** false: the speaker refuses BLE connections. */
    public volatile boolean connectable = true;
    /** false: the speaker takes good credentials but never reaches the phone's network. */
    public volatile boolean reachable = true;

    private final StandInSpeaker speaker;
    private final String ssid;
    private final String psk;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A speaker (not started) in range of the Wi-Fi network ssid whose password is psk. */
    public BleArea(StandInSpeaker speaker, String ssid, String psk) {
        this.speaker = speaker;
        this.ssid = ssid;
        this.psk = psk;
        service.addCharacteristic(new BluetoothGattCharacteristic(CREDENTIALS_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        result.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(result);
    }

    /** A new connection from the phone: answers it (soon, as the radio would) and returns the gatt's callback. */
    public BluetoothGattCallback connect(BluetoothGatt gatt, BluetoothGattCallback app) {
        Responder responder = new Responder(app);
        handler.post(() -> {
            if (connectable) {
                gatt.connect();
            } else {
                responder.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        return responder;
    }

    /** The speaker's answer to the credentials it was given; starts the speaker when they are right. */
    String answer(byte[] written) {
        try {
            JSONObject in = new JSONObject(new String(written, StandardCharsets.UTF_8));
            if (!ssid.equals(in.optString("ssid"))) {
                return new JSONObject().put("status", "FAIL").put("reason", "network not found").toString();
            }
            if (!psk.equals(in.optString("pwd"))) {
                return new JSONObject().put("status", "FAIL").put("reason", "wrong password").toString();
            }
            speaker.status.put("essid", ssid);
            if (reachable && !StandInSpeaker.RUNNING.contains(speaker)) {
                speaker.start();
            }
            return new JSONObject().put("status", "OK").put("uuid", speaker.udn()).toString();
        } catch (JSONException e) {
            return "{\"status\":\"FAIL\",\"reason\":\"bad request\"}";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Hands the shadow's callbacks on to the app's, and answers what the phone writes. */
    private class Responder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private boolean notifying;

        Responder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD_UUID.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == result) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(gatt, c, status);
            if (!CREDENTIALS_UUID.equals(c.getUuid())) {
                return;
            }
            byte[] written = c.getValue();
            handler.post(() -> {
                byte[] reply = answer(written).getBytes(StandardCharsets.UTF_8);
                if (notifying) {
                    result.setValue(reply);
                    app.onCharacteristicChanged(gatt, result, reply);
                }
            });
        }
    }
}
