/*
 * Runs Wi-Fi provisioning of one speaker over BLE as a chain of GATT callbacks. connectBLEDevice
 * opens the connection with a fresh Exchange. Each callback starts the next step only when the
 * previous one succeeded: service discovery, the MTU request, the notification subscription, the
 * credentials write, then the speaker's JSON reply. Because each result arrives in the following
 * callback, only one GATT operation is pending at a time. Every failure path and the success path
 * go through finish, which closes the connection and lets at most one outcome reach the listener.
 */
package com.zentalia.ble.presenter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zentalia.ble.entity.LPBluetoothDevice;
import com.zentalia.ble.utils.BLELog;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import static com.zentalia.ble.presenter.LPBLEServiceManager.*;

/**
 * The GATT exchange (service and payloads: LPBLEServiceManager): connect, discover the service,
 * raise the MTU so the reply fits one notification, turn on notifications of the result,
 * write the credentials, wait for the result.
 */
public class LPBLEManager {

    private static final String TAG = "LPBLEManager";
    /**
     * Requested ATT MTU: after the 3-byte ATT header, one notification carries up to 182 bytes,
     * and the speaker's JSON reply has to fit in that.
     */
    private static final int MTU = 185;

    /**
     * Used only to open the GATT connection.
     */
    private final Context context;

    public LPBLEManager(Context context) {
        this.context = context;
    }

    /**
     * Returns at once, and the outcome reaches the listener later from a Bluetooth callback
     * thread. Each call builds its own Exchange, so two provisionings share no state. autoConnect
     * false asks for a direct connection, and TRANSPORT_LE keeps dual-mode speakers on BLE.
     */
    public void connectBLEDevice(LPBluetoothDevice device, String ssid, String password, LPBLEConnectionListener listener) {
        BLELog.i(TAG, "connect " + device.getIdentification());
        device.getBluetoothDevice().connectGatt(context, false,
                new Exchange(device, ssid, password, listener), BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * One provisioning attempt: its callbacks run as the GATT steps complete, each one starting
     * the next, and its fields hold what the later steps need.
     */
    private static class Exchange extends BluetoothGattCallback {

        private final LPBluetoothDevice device;
        private final String ssid;
        private final String password;
        private final LPBLEConnectionListener listener;
        /**
         * Set on discovery; the later callbacks only run after it has been found non-null.
         */
        private BluetoothGattService service;
        /**
         * Guarded by finish; once it is true, no further outcome is reported.
         */
        private boolean done;

        Exchange(LPBluetoothDevice device, String ssid, String password, LPBLEConnectionListener listener) {
            this.device = device;
            this.ssid = ssid;
            this.password = password;
            this.listener = listener;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A lost connection at any point, even while waiting for the reply, also lands here
            // and reports ERROR_CONNECT unless the exchange has already ended.
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                fail(gatt, ERROR_CONNECT, "BLE connection failed, status " + status);
            } else if (!gatt.discoverServices()) {
                fail(gatt, ERROR_GATT, "service discovery failed");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            service = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                fail(gatt, ERROR_GATT, "no Wi-Fi setup service");
            } else if (!gatt.requestMtu(MTU)) {
                fail(gatt, ERROR_GATT, "MTU request failed");
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BluetoothGattCharacteristic result = service.getCharacteristic(RESULT_UUID);
            BluetoothGattDescriptor cccd = result == null ? null : result.getDescriptor(CCCD_UUID);
            // setCharacteristicNotification only enables delivery on the phone; the speaker starts
            // notifying only once the CCCD below has been written.
            if (cccd == null || !gatt.setCharacteristicNotification(result, true)) {
                fail(gatt, ERROR_GATT, "no result notification");
                return;
            }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The write completes in onDescriptorWrite, which then sends the credentials; sending
            // them earlier could miss the reply.
            if (!gatt.writeDescriptor(cccd)) {
                fail(gatt, ERROR_GATT, "notification setup failed");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The CCCD is the only descriptor written, so this callback always follows that write.
            BluetoothGattCharacteristic credentials = service.getCharacteristic(CREDENTIALS_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || credentials == null) {
                fail(gatt, ERROR_GATT, "notification setup failed, status " + status);
                return;
            }
            String payload;
            try {
                // JSONObject escapes the values, so quotes or backslashes in the SSID or the
                // password keep the payload valid JSON.
                payload = new JSONObject().put("ssid", ssid).put("pwd", password).toString();
            } catch (JSONException e) {
                fail(gatt, ERROR_GATT, e.getMessage());
                return;
            }
            BLELog.i(TAG, "send credentials for " + ssid);
            // Write with response, so the speaker's acknowledgment comes back in
            // onCharacteristicWrite.
            credentials.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            credentials.setValue(payload.getBytes(StandardCharsets.UTF_8));
            if (!gatt.writeCharacteristic(credentials)) {
                fail(gatt, ERROR_GATT, "credentials write failed");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Success needs no action here; the outcome arrives with the result notification.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(gatt, ERROR_GATT, "credentials write failed, status " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Only the result characteristic notifies in this exchange; any other characteristic
            // is ignored.
            if (!RESULT_UUID.equals(characteristic.getUuid())) {
                return;
            }
            String reply = new String(value, StandardCharsets.UTF_8);
            BLELog.i(TAG, "speaker replied " + reply);
            try {
                JSONObject json = new JSONObject(reply);
                // Example: {"status":"OK","uuid":"uuid:..."} succeeds.
                // {"status":"FAIL","reason":"x"} fails with ERROR_WIFI and the message "x".
                // {"status":"OK"} with no uuid fails with ERROR_WIFI and the whole reply as the
                // message.
                if ("OK".equals(json.optString("status")) && json.has("uuid")) {
                    device.setUuid(json.getString("uuid"));
                    // The uuid is set before finish so the listener sees it; onSuccess is skipped
                    // if a failure has already ended the exchange.
                    if (finish(gatt)) {
                        listener.onSuccess(device);
                    }
                } else {
                    fail(gatt, ERROR_WIFI, json.optString("reason", reply));
                }
            } catch (JSONException e) {
                // A reply that is not JSON counts as a GATT-level error, not a Wi-Fi one.
                fail(gatt, ERROR_GATT, "bad reply: " + reply);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The older callback form carries no value, so this reads it from the characteristic
            // and uses the same handler.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        private void fail(BluetoothGatt gatt, int reason, String message) {
            // Only the first ending is logged and reported; any failure after that is dropped.
            if (finish(gatt)) {
                BLELog.e(TAG, message);
                listener.onFailed(reason, message);
            }
        }

        /** Ends the exchange once; false if it had ended already. */
        private synchronized boolean finish(BluetoothGatt gatt) {
            // synchronized because GATT callbacks may arrive on different threads, and two
            // outcomes must not both get past this check.
            if (done) {
                return false;
            }
            done = true;
            gatt.disconnect();
            // close after disconnect releases the GATT client; this gatt object is not used again.
            gatt.close();
            return true;
        }
    }
}
