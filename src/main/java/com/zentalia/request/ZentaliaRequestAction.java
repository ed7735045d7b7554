/*
 * Sends HTTP commands to a networked device and turns the replies into callbacks. Each public
 * method builds a RequestItem from the device's current IP and security status, gets a URL from
 * RequestUrls, and issues it through the client that BaseHttpClient.selectClient returns for that
 * item, mostly as a GET with headers. Replies arrive as bytes in an IOkHttpRequestCallback;
 * several methods decode them, parse JSON or compare them with "OK", then report through a small
 * method-specific interface, while others pass the caller's callback straight to the client. The
 * only shared state is the lazily created singleton, and the device's status must be filled in
 * before any call because every request reads it.
 */
package com.zentalia.request;

import android.text.TextUtils;

import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.android.wiimu.utils.ByteIntConverter;
import com.android.wiimu.utils.GsonUtil;
import com.android.wiimu.utils.WiimuDeviceUtils;
import com.zentalia.network.BaseHttpClient;
import com.zentalia.network.IOkHttpRequestCallback;
import com.zentalia.network.NetworkConfig;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.tvs.GetTvsProfileCallback;
import com.zentalia.tvs.TvsCipher;
import com.zentalia.tvs.TvsParams;
import com.zentalia.tvs.TvsProfile;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZentaliaRequestAction {


    /**
     * Single shared instance; it is created on the first getInstance call and never replaced.
     */
    private static ZentaliaRequestAction instance;

    /**
     * The null test is repeated under the class lock so that two threads racing on the first call
     * still create one instance.
     */
    public static ZentaliaRequestAction getInstance() {
        if (instance == null) {
            synchronized (ZentaliaRequestAction.class) {
                if (instance == null) {
                    instance = new ZentaliaRequestAction();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private ZentaliaRequestAction() {
    }


    /**
     * Reads IP and security from the device's current status on each call, so a status refreshed
     * by getStatusEx is used by the next request; a null item or null status throws
     * NullPointerException here.
     */
    private RequestItem getRequestItem(DeviceItem item) {
        return new RequestItem.Builder()
                .setIp(item.getDevStatus().getIP())
                .setSecurity(item.getDevStatus().getSecurity())
                .build();
    }






    /**
     * 将设备退出group
     *
     * @param device
     * @param kickIP
     */
    public void exitGroup(DeviceItem device, String kickIP, IExitGroupRequest exitRequest) {
        // The request goes to device, and kickIP names the member to remove; only the
        // Accept-Language header is sent, without NetworkConfig's default headers.
        RequestItem requestItem = getRequestItem(device);
        String url = RequestUrls.slaveKickoutUrl(requestItem, kickIP);
        List<BaseHttpClient.Header> lists = new ArrayList<>();
        lists.add(new BaseHttpClient.Header("Accept-Language", "en-us"));
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                // A null response is routed into this callback's own onFailure, so the caller sees
                // a single failure path.
                if (response != null) {
                    try {
                        String result = new String(response.bytes, "UTF-8");
                        if (exitRequest != null) {
                            exitRequest.onSucess(result);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a standard charset on Java, but if decoding did fail the caller
                        // would still be told of success, with an empty result.
                        e.printStackTrace();
                        if (exitRequest != null) {
                            exitRequest.onSucess("");
                        }
                    }

                } else {
                    onFailure(new Exception("err"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (exitRequest != null) {
                    exitRequest.onFailure(e);
                }
            }
        });
    }

    /**
     * Callback for exitGroup; onSucess receives the raw reply text.
     */
    public interface IExitGroupRequest {
        void onSucess(String result);

        void onFailure(Throwable e);
    }

    /**
     * 从设备中获取设备信息
     *
     * @param device
     * @param pwdRequest
     */
    public void getDevicePwdAndSecuremode(DeviceItem device, IDevicePwdRequest pwdRequest) {
        // Reads the device's network settings; the reply is expected as JSON with a "securemode"
        // field and, in mode "1", a "psk" field.
        RequestItem requestItem = getRequestItem(device);
        String url = RequestUrls.networkUrl(requestItem);
        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();
        lists.add(new BaseHttpClient.Header("Accept-Language", "en-us"));
        // Accept-Language is added to the list returned by NetworkConfig.getDefaultHeaders rather
        // than to a new list.
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                if (response != null) {
                    String psk = "";
                    String securemode = "";
                    String result = "";
                    try {
                        // If decoding fails, result stays "" and the JSON parse below throws,
                        // which reports a failure.
                        result = new String(response.bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Strips a trailing comma before the closing brace: {"a":"b",} (10 characters)
                    // keeps its first 8 and gets "}" back, giving {"a":"b"}; replies of 7
                    // characters or fewer are left as they are.
                    if (result.length() > 7 && result.endsWith("\",}")) {
                        result = result.substring(0, result.length() - 2) + "}";
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getString throws if "securemode" is missing, and the catch below turns
                        // that into a failure callback.
                        securemode = jsonObject.getString("securemode");
                        // Mode "0" reports an empty psk without reading one; mode "1" reads psk
                        // only if the key is present, otherwise psk stays "".
                        if (securemode.equals("0")) {
                            if (pwdRequest != null) {
                                pwdRequest.onSucess("", securemode);
                            }
                            return;
                        } else if (securemode.equals("1")) {
                            if (jsonObject.has("psk")) {
                                psk = jsonObject.getString("psk");
                            }

                            if (pwdRequest != null) {
                                pwdRequest.onSucess(psk, securemode);
                            }
                            return;
                        }

                    } catch (Exception e) {
                        // Any exception in the try, including one thrown by pwdRequest.onSucess,
                        // is reported through onFailure; the return then skips the fallback report
                        // below.
                        e.printStackTrace();
                        onFailure(e);
                        return;
                    }
                    // Unknown mode: report whatever was read so far
                    if (pwdRequest != null) {
                        // Mode is neither "0" nor "1": still reported as success, with that mode
                        // and an empty psk.
                        pwdRequest.onSucess(psk, securemode);
                    }
                } else {
                    onFailure(new Exception("err"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (pwdRequest != null) {
                    pwdRequest.onFailure(e);
                }
            }
        });
    }

    /**
     * Callback for getDevicePwdAndSecuremode; psk may be empty and securemode carries the raw mode
     * string.
     */
    public interface IDevicePwdRequest {
        void onSucess(String psk, String securemode);

        void onFailure(Throwable e);
    }

    /**
     * Asks deviceItem for its group members and hands the reply text to
     * WiimuDeviceUtils.getSlaveDevices; only Accept-Language is sent as a header.
     */
    public void getSlaveList(DeviceItem deviceItem, ISlaveDevicesRequest slaveRequest) {
        RequestItem requestItem = getRequestItem(deviceItem);
        String url = RequestUrls.slaveListUrl(requestItem);
        List<BaseHttpClient.Header> lists = new ArrayList<>();
        lists.add(new BaseHttpClient.Header("Accept-Language", "en-us"));
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                if (response != null) {
                    String result = "";
                    try {
                        // A decoding failure leaves result as "", which is still passed to the
                        // parser and reported as a success.
                        result = new String(response.bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    List<DeviceItem> devs = WiimuDeviceUtils.getSlaveDevices(result);
                    if (slaveRequest != null) {
                        slaveRequest.onSuccess(devs);
                    }
                } else {
                    onFailure(new Exception("err"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (slaveRequest != null) {
                    slaveRequest.onFailure(e);
                }
            }
        });
    }

    /**
     * Callback for getSlaveList, carrying the device list parsed from the reply.
     */
    public interface ISlaveDevicesRequest {
        void onSuccess(List<DeviceItem> devs);

        void onFailure(Throwable e);
    }

    /**
     * 获取固件最新的Status信息
     *
     * @param deviceItem
     * @param statusListener
     */
    public void getStatusEx(DeviceItem deviceItem, IDeviceItemStatusListener statusListener) {
        // Fetches the full status and stores it on deviceItem before notifying the listener, so
        // the listener and later requests see the new IP and security.
        RequestItem requestItem = getRequestItem(deviceItem);
        String url = RequestUrls.getStatusExUrl(requestItem);
        WiimuLogger.logV("getStatusEx", "url: " + url);
        // Uses get without a header list, unlike the other requests here.
        BaseHttpClient.selectClient(requestItem).get(url, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                if (response != null) {
                    String result = "";
                    // Decoding, parsing, setDevStatus and the listener's onSuccess share one try,
                    // so an exception from any of them, the listener included, is delivered to
                    // onFailed.
                    try {
                        result = new String(response.bytes, "UTF-8");
                        DeviceItemStatus status = WiimuDeviceUtils.getMasterDeviceStatus(result);
                        if (deviceItem != null) {
                            deviceItem.setDevStatus(status);
                        }
                        if (statusListener != null) {
                            statusListener.onSuccess(status);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(e);
                    }


                } else {
                    onFailure(new Exception("err"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                WiimuLogger.logV("getStatusEx", "failure: " + ((e != null) ? e.getMessage() : ""));
                if (statusListener != null) {
                    statusListener.onFailed(e);
                }
            }
        });
    }

    /**
     * Callback for getStatusEx; its failure method is named onFailed, not onFailure.
     */
    public interface IDeviceItemStatusListener {
        void onSuccess(DeviceItemStatus status);

        void onFailed(Throwable e);
    }


    /**
     * 获取设备tvs的配置信息
     *
     * @param deviceItem
     * @param tvsCallback
     */
    public void getTvsProfile(final DeviceItem deviceItem, final GetTvsProfileCallback tvsCallback) {
        // The decrypted reply should be JSON with client_secret and client_id; the uuid must have
        // at least 16 characters, or substring throws before any callback runs.
        RequestItem requestItem = getRequestItem(deviceItem);
        String url = RequestUrls.tvsDevInfoUrl(requestItem);
        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                // Decoded with the platform default charset, unlike the UTF-8 decoding used by the
                // methods above.
                String reply = new String(response.bytes);
                // The reply is decoded with the first 16 characters of the device uuid
                String decrypted = TvsCipher.decrypt(reply, deviceItem.getDevStatus().getUuid().substring(0, 16));
                WiimuLogger.logV("TVS_TAG", "get tvs Profile onSuccess");
                // With no tvsCallback nothing further happens, including the failure path for
                // unusable replies.
                if (tvsCallback != null) {
                    String ClientID = "";
                    String ProductID = "";
                    TvsProfile profile = new TvsProfile();
                    // The DSN is the full uuid, while decryption used only its first 16
                    // characters.
                    profile.setDsn(deviceItem.getDevStatus().getUuid());
                    // Empty text and the literal replies "unknown command" and "Failed" count as
                    // failures, with the decrypted text as the exception message.
                    if (!TextUtils.isEmpty(decrypted) && !TextUtils.equals(decrypted, "unknown command") && !TextUtils.equals(decrypted, "Failed")) {
                        try {
                            JSONObject json_part = new JSONObject(decrypted);
                            // The client_secret value is stored as the profile's product ID;
                            // either key may be absent.
                            if (json_part.has("client_secret")) {
                                ProductID = json_part.getString("client_secret");
                                profile.setProductID(ProductID);
                            }
                            if (json_part.has("client_id")) {
                                ClientID = json_part.getString("client_id");
                                profile.setClientID(ClientID);
                            }

                        } catch (JSONException e) {
                            // A JSON error is only printed; the profile is still delivered,
                            // holding at least the uuid as its DSN.
                            e.printStackTrace();
                        }
                        tvsCallback.onSuccess(profile);
                    } else {
                        onFailure(new Exception(decrypted));
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (tvsCallback != null) {
                    tvsCallback.onFailure(e);
                }
            }
        });
    }


    /**
     * Get tvs state.
     *
     * @param deviceItem the device item
     */
    public void getTvsState(DeviceItem deviceItem, IOkHttpRequestCallback callback) {
        // Passes the caller's callback straight to the client, so the raw reply reaches it
        // undecoded.
        RequestItem requestItem = getRequestItem(deviceItem);
        String url = RequestUrls.tvsStateUrl(requestItem);
        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, callback);
    }

    /**
     * 发送自定义命令消息
     *
     * @param deviceItem
     * @param cmd
     * @param callback
     */
    public void sendCustomCommand(DeviceItem deviceItem, String cmd, IOkHttpRequestCallback callback) {
        // cmd is appended unencoded after the base URL by RequestUrls.commandUrl, and the raw
        // reply goes to callback.
        RequestItem requestItem = getRequestItem(deviceItem);
        String url = RequestUrls.commandUrl(requestItem, cmd);
        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, callback);
    }

    /**
     * 配置"连接主机"的设备信息，用于添加到group或者slave添加connect
     *
     * @param ConnectDevice
     * @param MasterDevice
     * @param callback
     */
    public void group(DeviceItem ConnectDevice, DeviceItem MasterDevice, IOkHttpRequestCallback callback) {
        // Tells ConnectDevice to join MasterDevice's access point, using the SSID, channel and psk
        // read from MasterDevice's stored status.
        DeviceItemStatus masterItemStatus = MasterDevice.getDevStatus();
        String connectIP = ConnectDevice.getDevStatus().getIP();
        String ssid = masterItemStatus.getSSID();
        String channel = masterItemStatus.getWifiChannel();
        // SSID and psk are sent as the upper-cased output of ByteIntConverter.bytesToHexString
        // applied to their bytes in the platform default charset.
        ssid = ByteIntConverter.bytesToHexString(ssid.getBytes()).toUpperCase();
        String psk = masterItemStatus.getPsk();
        // An empty psk selects auth=OPEN and encry=NONE; a psk of any other length selects WPA2PSK
        // with AES.
        String authMode = psk.length() != 0 ? "WPA2PSK" : "OPEN";
        String encryAlgor = psk.length() != 0 ? "AES" : "NONE";
        psk = ByteIntConverter.bytesToHexString(psk.getBytes()).toUpperCase();
        String cmd = "ConnectMasterAp:ssid=" + ssid + ":ch=" + channel + ":auth=" + authMode + ":encry=" + encryAlgor + ":pwd=" + psk + ":chext=0";

        RequestItem requestItem = getRequestItem(ConnectDevice);
        String url = RequestUrls.commandUrl(requestItem, cmd);
        // The command goes through ConnectDevice's RequestItem and client, not MasterDevice's.
        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, callback);
    }

    /**
     * 设置连接设备
     *
     * @param slaveDev
     * @param ConnectDevice
     * @param slaveDevice
     */
    public void connect(DeviceItem slaveDev, DeviceItem ConnectDevice, DeviceItem slaveDevice) {
        // Sent to ConnectDevice as a multiroom:ConnnectAP command that names slaveDev's IP and
        // carries slaveDevice's SSID, channel and psk; unlike group, the hex is not upper-cased
        // and the command ends with chext=1.
        String ConnectIP = ConnectDevice.getDevStatus().getIP();
        String masterIP = slaveDev.getDevStatus().getIP();
        DeviceItemStatus connectItemStatus = slaveDevice.getDevStatus();
        String ssid = connectItemStatus.getSSID();
        String channel = connectItemStatus.getWifiChannel();
        ssid = ByteIntConverter.bytesToHexString(ssid.getBytes());
        String psk = connectItemStatus.getPsk();
        String authMode = psk.length() != 0 ? "WPA2PSK" : "OPEN";
        String encryAlgor = psk.length() != 0 ? "AES" : "NONE";
        String hexPwd = ByteIntConverter.bytesToHexString(psk.getBytes());
        String cmd = "multiroom:ConnnectAP:" + masterIP + ":ConnectMasterAp:ssid=" + ssid + ":ch=" + channel + ":auth=" + authMode + ":encry=" + encryAlgor + ":pwd=" + hexPwd + ":chext=1";

        RequestItem requestItem = getRequestItem(ConnectDevice);
        String url = RequestUrls.commandUrl(requestItem, cmd);

        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();

        // No result reaches the caller; both overrides only defer to IOkHttpRequestCallback's own
        // handlers.
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                super.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
            }
        });
    }

    /**
     * 取消group
     *
     * @param deviceItem
     * @param iOkHttpRequestCallback
     */
    public void setUnGroup(DeviceItem deviceItem, IOkHttpRequestCallback iOkHttpRequestCallback) {
        // Sends multiroom:Ungroup to deviceItem and passes the raw reply to the given callback.
        RequestItem requestItem = getRequestItem(deviceItem);
        String url = RequestUrls.ungroupUrl(requestItem);
        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, iOkHttpRequestCallback);
    }

    /**
     * 设备名称设置
     *
     * @param deviceItem
     * @param name
     */
    public void setDeviceName(DeviceItem deviceItem, String name, IOkHttpRequestCallback requestCallback) {
        // The name is percent-encoded by RequestUrls.deviceNameUrl; success forwards the response
        // untouched.
        RequestItem requestItem = getRequestItem(deviceItem);
        String url = RequestUrls.deviceNameUrl(requestItem, name);
        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                if (requestCallback != null) {
                    requestCallback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The base handler runs first, then the caller's onFailure.
                super.onFailure(e);
                if (requestCallback != null) {
                    requestCallback.onFailure(e);
                }
            }
        });
    }


    /**
     * Set tvs client id.
     *
     * @param deviceItem    the device item
     * @param productID     the product id
     * @param clientID      the client id
     * @param refreshToken0 the refresh token 0
     */
    public void setTvsClientID(final DeviceItem deviceItem, final String productID, String clientID, String refreshToken0, final RequestCallback requestCallback) {
        // Posts the three values as JSON built by GsonUtil to the setTvsClientID URL, with the
        // default headers.
        RequestItem requestItem = getRequestItem(deviceItem);
        String url = RequestUrls.setTvsClientIdUrl(requestItem);
        // Null clientID and refreshToken0 become "" before serialization; productID is passed
        // through as given.
        if (clientID == null) {
            clientID = "";
        }
        if (refreshToken0 == null) {
            refreshToken0 = "";
        }
        TvsParams params = new TvsParams(productID, clientID, refreshToken0);
        String entity = GsonUtil.parseBeanToJson(params);

        List<BaseHttpClient.Header> list = NetworkConfig.getDefaultHeaders();
        // The arguments go in the order URL, callback, headers, body.
        BaseHttpClient.selectClient(requestItem).postJson(url, new BaseHttpClient.ResponseCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                String result = new String(response.bytes);
                if (requestCallback != null) {
                    // Success needs the body to be exactly "OK", so "OK\n" or "ok" become failures
                    // carrying that text.
                    if (TextUtils.equals(result, "OK")) {
                        requestCallback.onSuccess();
                    } else {
                        requestCallback.onFailure(new Exception(result));
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (requestCallback != null) {
                    requestCallback.onFailure(e);
                }
            }
        }, list, entity);
    }


    /**
     * Set tvs debug mode.
     *
     * @param deviceItem the device item
     * @param enableMode the enable mode
     */
    public void setTvsDebugMode(final DeviceItem deviceItem, int enableMode, final RequestCallback requestCallback) {
        RequestItem requestItem = getRequestItem(deviceItem);
        // enableMode travels in the URL, e.g. 1 gives setTVSDebugMode:1, and the reply is judged
        // by the same exact "OK" rule as setTvsClientID.
        String url = RequestUrls.setTvsDebugModeUrl(requestItem, enableMode);
        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                String result = new String(response.bytes);
                if (requestCallback != null) {
                    if (TextUtils.equals(result, "OK")) {
                        requestCallback.onSuccess();
                    } else {
                        requestCallback.onFailure(new Exception(result));
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                if (requestCallback != null) {
                    requestCallback.onFailure(e);
                }
            }
        });
    }

    /**
     * Tvs logout.
     *
     * @param deviceItem the device item
     */
    public void tvsLogout(DeviceItem deviceItem, final RequestCallback requestCallback) {

        // Follows setTvsDebugMode: an exact "OK" body is success, any other body is reported as a
        // failure with that text as message, and transport failures reach the caller after the
        // base handler.
        RequestItem requestItem = getRequestItem(deviceItem);
        String url = RequestUrls.tvsLogoutUrl(requestItem);
        List<BaseHttpClient.Header> lists = NetworkConfig.getDefaultHeaders();
        BaseHttpClient.selectClient(requestItem).getWithHeaders(lists, url, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem response) {
                String result = new String(response.bytes);
                if (requestCallback != null) {
                    if (TextUtils.equals(result, "OK")) {
                        requestCallback.onSuccess();
                    } else {
                        requestCallback.onFailure(new Exception(result));
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                if (requestCallback != null) {
                    requestCallback.onFailure(e);
                }
            }
        });
    }

}
