/*
 * Turns UPnP device metadata from Cling and status JSON sent by a device into DeviceItem and
 * DeviceItemStatus models. convertDeviceItem builds an item from a discovered Device,
 * getMasterDeviceStatus fills one status object from a status reply, and getSlaveDevices builds
 * one slave item for each entry of a slave_list array. Each of these parsers swallows its
 * exceptions and returns what it filled before the failure, so callers get a non-null object or
 * list. Two predicates classify devices by UPnP type, and a small helper strips quotes from SSID
 * text.
 */
package com.android.wiimu.utils;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.DeviceIdentity;

public class WiimuDeviceUtils {
    public static DeviceItem convertDeviceItem(Device device) {
        DeviceItem item = new DeviceItem();

        try {
            DeviceIdentity deviceIdentity = device.getIdentity();
            item.setUpnp_uuid(deviceIdentity.getUdn().toString());

            String infostr = deviceIdentity.toString();
            // Without the marker there is no URL to read, so the item carries only its uuid.
            if (!infostr.contains("Descriptor")) {
                return item;
            }

            int urlStart = "Descriptor".length() + 1 + infostr.indexOf("Descriptor");
            String urlText = infostr.substring(urlStart);

            URL url = new URL(urlText);
            String ip = url.getHost();

            item.getDevStatus().setIP(ip);
        } catch (Throwable e) {

        }

        return item;
    }

    /**
     * Copies each known key of a status reply into a new DeviceItemStatus only when the key is
     * present, so absent keys keep the object's defaults. Keys are read in order, and any
     * exception, such as a non-numeric port, ends parsing at that key: earlier fields stay set,
     * later ones are not filled, and the partly filled object is still returned.
     */
    public static DeviceItemStatus getMasterDeviceStatus(String jsonCode) {
        DeviceItemStatus deviceItemStatus = new DeviceItemStatus();

        try {
            JSONObject jsonObject = new JSONObject(jsonCode);
            if (jsonObject.has("uuid")) {
                deviceItemStatus.setUuid(jsonObject.getString("uuid"));
            }
            if (jsonObject.has("apcli0")) {
                deviceItemStatus.setIP(jsonObject.getString("apcli0"));
            }
            if (jsonObject.has("ssid")) {
                deviceItemStatus.setSSID(jsonObject.getString("ssid"));
            }
            if (jsonObject.has("hideSSID")) {
                deviceItemStatus.setHideSSID(jsonObject.getString("hideSSID"));
            }
            if (jsonObject.has("upnp_uuid")) {
                deviceItemStatus.setUpnp_uuid(jsonObject.getString("upnp_uuid"));
            }
            if (jsonObject.has("GroupName")) {
                deviceItemStatus.setGroupName(jsonObject.getString("GroupName"));
            }
            if (jsonObject.has("project")) {
                deviceItemStatus.setProject(jsonObject.getString("project"));
            }
            if (jsonObject.has("mcu_ver")) {
                deviceItemStatus.setMcu_ver(jsonObject.getString("mcu_ver"));
            }
            if (jsonObject.has("mcu_ver_new")) {
                deviceItemStatus.setMcu_ver_new(jsonObject.getString("mcu_ver_new"));
            }
            if (jsonObject.has("Release")) {
                deviceItemStatus.setRelease(jsonObject.getString("Release"));
            }
            if (jsonObject.has("build")) {
                deviceItemStatus.setBuild(jsonObject.getString("build"));
            }
            if (jsonObject.has("VersionUpdate")) {
                deviceItemStatus.setVersionUpdate(jsonObject.getString("VersionUpdate"));
            }
            if (jsonObject.has("upnp_version")) {
                deviceItemStatus.setUpnp_version(jsonObject.getString("upnp_version"));
            }
            // new_version and NewVer set the same field; NewVer is read later, so it wins when
            // both are present.
            if (jsonObject.has("new_version")) {
                deviceItemStatus.setNewVer(jsonObject.getString("new_version"));
            }
            if (jsonObject.has("NewVer")) {
                deviceItemStatus.setNewVer(jsonObject.getString("NewVer"));
            }
            if (jsonObject.has("DeviceName")) {
                deviceItemStatus.setDeviceName(jsonObject.getString("DeviceName"));
            }
            if (jsonObject.has("hardware")) {
                deviceItemStatus.setHardware(jsonObject.getString("hardware"));
            }
            if (jsonObject.has("firmware")) {
                deviceItemStatus.setFirmware(jsonObject.getString("firmware"));
            }
            if (jsonObject.has("WifiChannel")) {
                deviceItemStatus.setWifiChannel(jsonObject.getString("WifiChannel"));
            }
            if (jsonObject.has("eth2")) {
                deviceItemStatus.setEth2(jsonObject.getString("eth2"));
            }
            if (jsonObject.has("internet")) {
                deviceItemStatus.setInternet(jsonObject.getInt("internet"));
            }
            if (jsonObject.has("netstat")) {
                deviceItemStatus.setNetstat(jsonObject.getInt("netstat"));
            }
            if (jsonObject.has("language")) {
                deviceItemStatus.setLanguage(jsonObject.getString("language"));
            }
            if (jsonObject.has("languages")) {
                // languages, streams, streams_all, external, plm_support, capability and cap1 all
                // pass their string through ByteIntConverter.hexToLong, and the int cast keeps
                // only the low 32 bits of that long.
                deviceItemStatus.setLanguages((int) ByteIntConverter.hexToLong(jsonObject.getString("languages")));
            }
            if (jsonObject.has("Release")) {
                deviceItemStatus.setRelease(jsonObject.getString("Release"));
            }
            if (jsonObject.has("RSSI")) {
                deviceItemStatus.setRssi(jsonObject.getString("RSSI"));
            }
            // 获取加密方式是否有密码
            if (jsonObject.has("securemode")) {
                deviceItemStatus.setSecuremode(jsonObject.getString("securemode"));
            }
            // A securemode of "0" forces an empty psk even when the reply carries one, and any
            // other value copies psk only if it is present. The check uses whatever securemode
            // holds after the read above, including its default when the key is missing.
            if (deviceItemStatus.getSecuremode().equals("0")) {
                //是否有连接密码，0为没，1是有
                deviceItemStatus.setPsk("");
            } else {
                if (jsonObject.has("psk")) {
                    deviceItemStatus.setPsk(jsonObject.getString("psk"));
                }
            }
            if (jsonObject.has("uart_pass_port")) {
                // Ports arrive as strings and go through Integer.parseInt, so a value that is not
                // a decimal integer throws and stops parsing here.
                deviceItemStatus.setUart_pass_port(Integer.parseInt(jsonObject.getString("uart_pass_port")));
            }
            if (jsonObject.has("communication_port")) {
                deviceItemStatus.setCommunication_port(Integer.parseInt(jsonObject.getString("communication_port")));
                // The flag is set only together with a parsed communication_port, so it keeps its
                // default when that key is absent.
                deviceItemStatus.setIscommunication(true);
            }
            if (jsonObject.has("streams")) {
                deviceItemStatus.setStreams((int) ByteIntConverter.hexToLong(jsonObject.getString("streams")));
            }
            if (jsonObject.has("streams_all")) {
                deviceItemStatus.setStreamAll((int) ByteIntConverter.hexToLong(jsonObject.getString("streams_all")));
                // The binary digits are reversed so that character i is bit i: 6 is 110 in binary
                // and becomes 011, so index 0 is 0 and indexes 1 and 2 are 1.
                deviceItemStatus.setStreamAllStr(new StringBuffer(Long.toBinaryString(deviceItemStatus.getStreamAll())).reverse().toString());
            } else {
                // -1 marks a reply without streams_all, and StreamAllStr is then left untouched.
                deviceItemStatus.setStreamAll(-1);
            }
            if (jsonObject.has("external")) {
                deviceItemStatus.setExternal((int) ByteIntConverter.hexToLong(jsonObject.getString("external")));
            }
            if (jsonObject.has("preset_key")) {
                deviceItemStatus.setPreset_key(jsonObject.getInt("preset_key"));
                // A preset_key of 0 and a missing key both end up as 6.
                if (deviceItemStatus.getPreset_key() == 0) {
                    deviceItemStatus.setPreset_key(6);
                }
            } else {
                deviceItemStatus.setPreset_key(6);
            }

            if (jsonObject.has("plm_support")) {
                deviceItemStatus.setPlm_support((int) ByteIntConverter.hexToLong(jsonObject.getString("plm_support")));
            }
            if (jsonObject.has("usb")) {
                deviceItemStatus.setUsb(jsonObject.getString("usb"));
            }
            if (jsonObject.has("capability")) {
                deviceItemStatus.setCapability((int) ByteIntConverter.hexToLong(jsonObject.getString("capability")));
            }
            if (jsonObject.has("cap1")) {
                deviceItemStatus.setCap1((int) ByteIntConverter.hexToLong(jsonObject.getString("cap1")));
            }
            if (jsonObject.has("time")) {
                deviceItemStatus.setTime(jsonObject.getString("time"));
            }
            if (jsonObject.has("alexa_ver")) {
                deviceItemStatus.setAlexa_ver(jsonObject.getString("alexa_ver"));
            }
            if (jsonObject.has("iheartradio_new")) {
                deviceItemStatus.setIheartradio_new(jsonObject.getString("iheartradio_new"));
            }
            if (jsonObject.has("tvs_ver")) {
                deviceItemStatus.setTvs_ver(jsonObject.getString("tvs_ver"));
            }

            if (jsonObject.has("dueros_ver")) {
                deviceItemStatus.setDueros_ver(jsonObject.getString("dueros_ver"));
            }
            if (jsonObject.has("auth")) {
                deviceItemStatus.setAuth(jsonObject.getString("auth"));
            }
            if (jsonObject.has("encry")) {
                deviceItemStatus.setEncry(jsonObject.getString("encry"));
            }
            if (jsonObject.has("region")) {
                deviceItemStatus.setRegion(jsonObject.getString("region"));
            }

            if (jsonObject.has("date")) {
                deviceItemStatus.setDate((jsonObject.getString("date")));
            }

            if (jsonObject.has("tz")) {
                deviceItemStatus.setTz((jsonObject.getInt("tz")));
            }
            if (jsonObject.has("tz2")) {
                deviceItemStatus.setTz2((jsonObject.getInt("tz2")));
            }


            if (jsonObject.has("security")) {
                deviceItemStatus.setSecurity(jsonObject.getString("security"));
            }

            if (jsonObject.has("device_status")) {
                deviceItemStatus.setDevice_status(jsonObject.getInt("device_status"));
            }

            if (jsonObject.has("AlexaStatus")) {
                deviceItemStatus.setAlexaStatus(jsonObject.getInt("AlexaStatus"));
            }

            if (jsonObject.has("IotStatus")) {
                deviceItemStatus.setIotStatus(jsonObject.getInt("IotStatus"));
            }

            if (jsonObject.has("MAC")) {
                deviceItemStatus.setMac(jsonObject.getString("MAC"));
            }


        } catch (JSONException e) {
            // Malformed JSON, or a key whose value cannot be read as the requested type, lands
            // here: the trace is printed and the status is returned as far as it was filled.
            e.printStackTrace();
        } catch (Throwable throwable) {

        }
        return deviceItemStatus;
    }

    /**
     * Builds one DeviceItem for each element of slave_list, each with its own DeviceItemStatus and
     * with pendSlave set to slave. A missing or empty list gives an empty result, and an error on
     * one element stops the loop and keeps only the elements already added.
     */
    public static List<DeviceItem> getSlaveDevices(String jsonCode) {

        List<DeviceItem> slaveDeviceList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonCode);
            if (!jsonObject.has("slave_list")) {
                return slaveDeviceList;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("slave_list");
            if (jsonArray == null || jsonArray.length() == 0) {
                return slaveDeviceList;
            }
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                DeviceItem slaveDevice = new DeviceItem();
                DeviceItemStatus deviceItemStatus = new DeviceItemStatus();
                // getJSONObject throws if an element is not an object, which ends the loop through
                // the catch.
                JSONObject slaveDeivceJson = jsonArray.getJSONObject(i);
                if (slaveDeivceJson.has("uuid")) {
                    deviceItemStatus.setUuid(slaveDeivceJson.getString("uuid"));
                    // Slaves report one id, so it fills both uuid fields and the item's uuid the
                    // device manager keys by.
                    deviceItemStatus.setUpnp_uuid(deviceItemStatus.getUuid());
                    slaveDevice.setUpnp_uuid(deviceItemStatus.getUuid());
                }
                if (slaveDeivceJson.has("ip")) {
                    deviceItemStatus.setIP(slaveDeivceJson.getString("ip"));
                }
                if (slaveDeivceJson.has("ssid")) {
                    deviceItemStatus.setSSID(slaveDeivceJson.getString("ssid"));

                }
                if (slaveDeivceJson.has("name")) {
                    deviceItemStatus.setDeviceName(slaveDeivceJson.getString("name"));
                }
                if (slaveDeivceJson.has("version")) {
                    slaveDevice.setVersion(slaveDeivceJson.getString("version"));
                }
                if (slaveDeivceJson.has("mask")) {
                    String maskStatus = slaveDeivceJson.getString("mask");
                    // Only the exact string "0" means unmask; any other mask value, e.g. "1" or
                    // "", means mask.
                    if (maskStatus.equals("0")) {
                        slaveDevice.setPendMask("unmask");
                    } else {
                        slaveDevice.setPendMask("mask");
                    }
                }
                // Set on every entry, unlike the optional fields above.
                slaveDevice.setPendSlave("slave");
                slaveDevice.setDevStatus(deviceItemStatus);
                slaveDeviceList.add(slaveDevice);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {

        }
        return slaveDeviceList;
    }

    /**
     * Returns true only when the device's type name equals MediaRenderer ignoring case, because
     * both sides are upper-cased before the comparison. A null device, or an exception while
     * reading the type, gives false.
     */
    public static boolean isMediaRenderDevice(Device device) {
        if (device == null) {
            return false;
        }
        try {
            String type = device.getType().getType();
            if (type.toUpperCase().equals("MediaRenderer".toUpperCase())) {
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }


    /**
     * Same test as isMediaRenderDevice but against MediaServer, so a type name of mediaserver also
     * matches.
     */
    public static boolean isMediaServerDevice(Device device) {
        if (device == null) {
            return false;
        }
        try {
            String type = device.getType().getType();
            if (type.toUpperCase().equals("MediaServer".toUpperCase())) {
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Removes every double quote, not only the surrounding ones, and then trims, so a quoted My
     * Net with spaces around it becomes My Net. A null ssid is returned as null.
     */
    public static String makeSSIDNoneQuoted(String ssid){
        if(ssid!=null){
            ssid=ssid.replace("\"","");
            ssid=ssid.trim();
        }
        return ssid;
    }
}
