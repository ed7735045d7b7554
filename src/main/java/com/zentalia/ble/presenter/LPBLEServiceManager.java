package com.zentalia.ble.presenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

/**
 * BLE Wi-Fi setup of a speaker. The speaker offers one GATT service with two characteristics:
 * CREDENTIALS_UUID (write) takes UTF-8 JSON {"ssid":"...","pwd":"..."}; RESULT_UUID (notify)
 * answers with UTF-8 JSON {"status":"OK","uuid":"uuid:..."} (the speaker's UPnP UDN) or
 * {"status":"FAIL","reason":"..."}.
 */
public class LPBLEServiceManager {

    public static final UUID SERVICE_UUID = UUID.fromString("a8d1f000-6c70-4b1e-9b61-7a656e74616c");
    public static final UUID CREDENTIALS_UUID = UUID.fromString("a8d1f001-6c70-4b1e-9b61-7a656e74616c");
    public static final UUID RESULT_UUID = UUID.fromString("a8d1f002-6c70-4b1e-9b61-7a656e74616c");
    /** Client characteristic configuration descriptor (turns notifications on). */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The BLE connection was refused or lost. */
    public static final int ERROR_CONNECT = 4102;
    /** The speaker lacks the Wi-Fi setup service, or a GATT step failed. */
    public static final int ERROR_GATT = 4103;
    /** The speaker could not join the Wi-Fi with the credentials (reason from the speaker). */
    public static final int ERROR_WIFI = 4104;

    /**
     * Protected, so subclasses reach the context and the LPBLEManager made here.
     */
    protected final Context context;
    protected LPBLEManager bleManager;

    public LPBLEServiceManager(Context context) {
        this.context = context;
        // One LPBLEManager per service manager, built on the same context.
        bleManager = new LPBLEManager(context);
    }

    /** Stops the adapter's device discovery, which would slow down the GATT connection. */
    public void stopScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Does nothing when the device has no Bluetooth service or adapter.
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }
}
