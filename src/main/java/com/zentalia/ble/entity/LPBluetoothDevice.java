/*
 * Holds one BLE speaker for provisioning: the Android BluetoothDevice to connect to, an
 * identification that LPBLEManager uses in its log lines, and the uuid that LPBLEManager sets
 * through setUuid from the speaker's reply.
 */
package com.zentalia.ble.entity;

import android.bluetooth.BluetoothDevice;

/**
 * A speaker reached over BLE; its uuid (the UPnP UDN, "uuid:...") is known once the speaker has
 * taken the Wi-Fi credentials.
 */
public class LPBluetoothDevice {

    private BluetoothDevice bluetoothDevice;
    private String identification;
    private String uuid;

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getIdentification() {
        return identification;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * build returns the same instance the setters have been filling, so a setter called after
     * build still changes that device, and two build calls yield one shared object.
     */
    public static class Builder {

        private final LPBluetoothDevice device = new LPBluetoothDevice();

        public Builder setBluetoothDevice(BluetoothDevice bluetoothDevice) {
            device.bluetoothDevice = bluetoothDevice;
            return this;
        }

        public Builder setIdentification(String identification) {
            device.identification = identification;
            return this;
        }

        public LPBluetoothDevice build() {
            return device;
        }
    }
}
