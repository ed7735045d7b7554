/*
 * Keeps one playback device's cached state in step with its UPnP renderer in two ways: GENA event
 * subscriptions and repeated GetInfoEx actions. execute() stores the listener and runs
 * initServiceProvider() once, which subscribes to three services and sends one GetInfoEx and one
 * GetMediaInfo. It then starts a timer that polls GetInfoEx every five seconds while the device's
 * role allows it. Each action or event callback writes parsed values into the DeviceItem's media
 * info and status, then passes the raw map or change list to the stored WiimuUpnpServiceProvider.
 * Before each subscribe or action call, the renderer Device is looked up again by UPnP uuid and
 * kept in mediaRender; stop() ends only the polling.
 */
package com.android.wiimu.upnp;

import android.text.TextUtils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemMeidaInfo;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;
import com.android.wiimu.upnp.sucription.IWiimuSubscriptionEventCallback;
import com.android.wiimu.upnp.sucription.SubscriptionTools;
import com.android.wiimu.upnp.sucription.WiimuUpnpSubscritionCaller;
import com.zentalia.log.ZentaliaLog;
import com.zentalia.request.ZentaliaRequestAction;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.model.d;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;

/**
 * One instance serves one DeviceItem. DlnaServiceProviderPool also keeps instances under the
 * device's uuid, so a poll response may act on the pooled instance rather than this one.
 */
public class DlnaServiceProvider {


    /**
     * Only the timer task reads this flag. Subscription and one-shot action callbacks keep
     * updating the DeviceItem after stop().
     */
    private boolean isStop = false;
    private DeviceItem deviceItem;
    /**
     * Holds the construction time. Internet access is written only once more than NET_DELAY_TIME
     * ms have passed: built at t=0, a response at t=5000 leaves the status as it was, while one at
     * t=9500 writes it.
     */
    private long showNetDelayTime = 0;
    private final long NET_DELAY_TIME = 9000;//9s
    /**
     * Stays true until the first makeDlnaGetInfoEx response on UPnP version 1000 or above, which
     * is the only point where that branch copies the channel. refreshUIGetInfoEx neither reads nor
     * clears it.
     */
    private boolean firstLoad = true;
    public DlnaServiceProvider(DeviceItem deviceItem){
        this.deviceItem = deviceItem;
        showNetDelayTime = System .currentTimeMillis();
    }

    WiimuUpnpServiceProvider wiimuUpnpServiceProvider;
    private void initServiceProvider(){
        // The subscriptions are requested first, then one GetInfoEx fills the UI, then
        // GetMediaInfo fills source, URI and metadata. Each call makes its own renderer lookup.
        makeDlnaSubscriptionAll();
        refreshUIGetInfoEx();
        makeDlnaMediaInfo();
    }

    /**
     * renderingControl 订阅
     */
    int renderingControlSubscriptTime = 0;
    /**
     * Counter values 0 through 4 let a subscribe attempt proceed. The call made after the fifth
     * straight failure sees 5, resets the counter to 0 and stops.
     */
    final int MaxSubscriptTime = 4;
    /**
     * Overwritten by each reloadMediaRender() call. It is null when DlnaPlayerData has no renderer
     * for the uuid, and each subscribe method then returns without retrying and without changing
     * its counter.
     */
    Device mediaRender;
    private void makeDlnaSubscriptionRenderingControl() {

        if(renderingControlSubscriptTime>MaxSubscriptTime){
            renderingControlSubscriptTime =0;
            return;
        }

        // The lookup is repeated on every attempt, so a retry uses whatever Device object is
        // registered for the uuid at that moment.
        reloadMediaRender();
        if(null == mediaRender ){
            ZentaliaLog.i("UPNP-SEARCH","mediaRender is null makeDlnaSubscriptionRenderingControl");
            return;
        }
        try{
            WiimuUpnpSubscritionCaller.getInstance().subscriptEventRenderingControl(mediaRender, new IWiimuSubscriptionEventCallback() {
                @Override
                public void established(GENASubscription sub) {
                    ZentaliaLog.i("SDK_TAG", "AVTransport:Subscription:established:"+sub.getSubscriptionId());
                }

                @Override
                public void failed(GENASubscription sub, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
                    ZentaliaLog.e("SDK_TAG", "RenderingControl Subscription failed  :"+deviceItem.getDevStatus().getSSID());
                    // The retry runs from inside the failure callback, so at most MaxSubscriptTime
                    // + 1 resubscriptions follow one initial failure before the counter check ends
                    // the chain.
                    renderingControlSubscriptTime++;
                    makeDlnaSubscriptionRenderingControl();
                }

                @Override
                public void ended(GENASubscription sub, CancelReason reason, UpnpResponse responseStatus) {
                    ZentaliaLog.e("SDK_TAG", "AVTransport:Subscription:ended:"+sub.getSubscriptionId());
                }

                @Override
                public void eventReceived(GENASubscription sub) {
                    // Any event clears the counter, so a later run of failures gets the full retry
                    // budget again.
                    renderingControlSubscriptTime =0;
                    Map<String, String> changeList = SubscriptionTools.getInstance().getRenderingControllLastChanges(sub);
                    // Before execute() has set a listener, the parsed RenderingControl changes are
                    // dropped.
                    if(null != wiimuUpnpServiceProvider){
                        wiimuUpnpServiceProvider.onSubscriptionRenderingControl(changeList);
                    }
                }

                @Override
                public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                    ZentaliaLog.e("SDK_TAG", "RenderingControl:Subscription:missed:"+sub.getSubscriptionId());
                }
            });
        }catch (Exception e){
            e.printStackTrace();

        }
    }

    private Device reloadMediaRender() {
        // Looks up the renderer by the DeviceItem's UPnP uuid, stores it in the shared field and
        // returns it, possibly null.
        mediaRender = DlnaPlayerData.me().getMediaRenderByuuid(deviceItem.getUpnp_uuid());
        return mediaRender;
    }

    public Timer dlnatimer;
    public void execute(WiimuUpnpServiceProvider wiimuUpnpServiceProvider){
        // The listener is stored before initServiceProvider() so the first callbacks can already
        // reach it. Clearing isStop lets ticks run again after an earlier stop().
        this.wiimuUpnpServiceProvider = wiimuUpnpServiceProvider;
        isStop = false;
        initServiceProvider();
        // stop() sets the timer to null, so the next execute() builds a new one. Calling execute()
        // again without stop() adds a second task to the same timer, and each task polls on its
        // own five-second period.
        if(dlnatimer==null){
            dlnatimer = new Timer();
        }
        // The task runs on the Timer's own thread. The first run is immediate (delay 0), then it
        // repeats at a fixed rate of 5000 ms.
        dlnatimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A master is always polled. A slave is polled only when the app manager's
                // isWifiConnectAP is false and its mask value is "mask". Any other role, such as a
                // slave with a different mask value, skips the tick.
                if (!isStop && deviceItem != null ){
                    //如果外设为主，或者外设为从，mask都需要主动获取信息
                    if(deviceItem.getPendSlave().equals("master")
                            ||(deviceItem.getPendSlave().equals("slave")
                            && !ZentaliaManager.getInstance().isWifiConnectAP && deviceItem.getPendMask().equals("mask"))){
                        makeDlnaGetInfoEx();
                    }
                }
            }
        }, 0, 5*1000);
    }

    public DeviceItem getDeviceItem(){
        return this.deviceItem;
    }

    /**
     * 获取播放信息
     */
    public void makeDlnaGetInfoEx(){

        try{
            // The request is asynchronous: the renderer is looked up now, and the result arrives
            // in success or failure later.
            WiimuUpnpActionCaller.getAVTransportHelper().getInfoEx(reloadMediaRender(), new IWiimuActionCallback() {
                @Override
                public void success(Map data) {
                    if(null == deviceItem){
                        return;
                    }
                    try {
                        // Missing keys default to "", except TimeStamp, BatteryFlag,
                        // BatteryPercent and VerUpdateFlag ("0") and InternetAccess ("1"). A
                        // missing CurrentVolume, LoopMode or CurrentChannel stays "", and
                        // Integer.parseInt("") then throws into the catch below. Setters already
                        // applied keep their values, and the listener is not called.
                        String currentTransportState = data.containsKey("CurrentTransportState") ? data.get("CurrentTransportState").toString() : "";
                        String totalTime = data.containsKey("TrackDuration") ? data.get("TrackDuration").toString() : "";
                        String trackMetaData = data.containsKey("TrackMetaData") ? data.get("TrackMetaData").toString() : "";
                        String trackURI = data.containsKey("TrackURI") ? data.get("TrackURI").toString() : "";
                        String relTime = data.containsKey("RelTime") ? data.get("RelTime").toString() : "";
                        String loopMode = data.containsKey("LoopMode") ? data.get("LoopMode").toString() : "";
                        String volume = data.containsKey("CurrentVolume") ? data.get("CurrentVolume").toString() : "";
                        String timeStamp = data.containsKey("TimeStamp") ? data.get("TimeStamp").toString() : "0";
                        //外设有订阅处理
                        if(data.containsKey("SubNum")){
                            // A SubNum of "0" or "1" triggers a full resubscribe, while "2" or
                            // more does nothing. A non-numeric value throws and ends this
                            // response's handling.
                            int subnum= Integer.parseInt(data.get("SubNum").toString());
                            if(subnum<2&&null != deviceItem){
                                // The resubscribe runs on the pool entry for this uuid, and one is
                                // created and registered if none exists. A newly created instance
                                // has no listener, because execute() was never called on it, so
                                // its events update nothing beyond what its callbacks do without
                                // one.
                                DlnaServiceProvider dlanHelper= DlnaServiceProviderPool.me().getDlanHelper(deviceItem.getUpnp_uuid());
                                if(null== dlanHelper){
                                    dlanHelper = new DlnaServiceProvider(deviceItem);
                                    DlnaServiceProviderPool.me().addDlnaHelper(deviceItem.getUpnp_uuid(),dlanHelper);
                                }
                                dlanHelper.makeDlnaSubscriptionAll();
                                deviceItem.getDeviceInfoExtItem().setTimeStamp("0");
                            }
                        }

                        String currentChannel = data.containsKey("CurrentChannel") ? data.get("CurrentChannel").toString() : "";
                        String slaveList = data.containsKey("SlaveList") ? data.get("SlaveList").toString() : "";

                        String trackSource = data.containsKey("TrackSource") ? data.get("TrackSource").toString() : "";
                        String playMedium = data.containsKey("PlayMedium") ? data.get("PlayMedium").toString() : "";
                        String internet = data.containsKey("InternetAccess") ? data.get("InternetAccess").toString() : "1";
                        String battery_flag = data.containsKey("BatteryFlag") ? data.get("BatteryFlag").toString() : "0";
                        String battery_percent = data.containsKey("BatteryPercent") ? data.get("BatteryPercent").toString() : "0";
                        //升级固件提醒
                        String verUpdateFlag = data.containsKey("VerUpdateFlag") ? data.get("VerUpdateFlag").toString() : "0";
                        // The flag is stored as int 1 or 0 on the media info, and as the raw
                        // string on the device status.
                        if(verUpdateFlag.equals("1")){
                            deviceItem.getDeviceInfoExtItem().setVerUpdateFlag(1);
                        }else{
                            deviceItem.getDeviceInfoExtItem().setVerUpdateFlag(0);
                        }
                        deviceItem.getDevStatus().setVersionUpdate(verUpdateFlag);
                        if (verUpdateFlag.equals("1")){
                            // Requests full device status, with no callback, when the known new
                            // version is empty or starts with "0". Any other value skips the
                            // request.
                            if (TextUtils.isEmpty(deviceItem.getDevStatus().getNewVer())||deviceItem.getDevStatus().getNewVer().startsWith("0"))
                                ZentaliaRequestAction.getInstance().getStatusEx(deviceItem,null);
                        }

                        DeviceItemMeidaInfo info = deviceItem.getDeviceInfoExtItem();
                        // InternetAccess is parsed on every response, so a non-numeric value
                        // throws even while the delay window keeps it from being written.
                        int inter = Integer.parseInt(internet);
                        long curTime =System .currentTimeMillis();
                        if(curTime-showNetDelayTime>NET_DELAY_TIME){
                            deviceItem.getDevStatus().setInternet(inter);
                        }
                        // The device's upnp_version chooses the branch: "999" takes the first and
                        // "1000" the second. A null or non-numeric version throws before either
                        // branch, so no media fields are written and the listener is not called.
                        int upnpVer = Integer.parseInt(deviceItem.getDevStatus().getUpnp_version());
                        if(upnpVer<1000){
                            info.setTrackSource(trackSource);
                            info.setPlayMedium(playMedium);
                            info.setTrackURI(trackURI);
                            info.setPlayStatus(currentTransportState);
                            info.setCurrentVolume(Integer.parseInt(volume));
                            info.setPlayMode(Integer.parseInt(loopMode));
                            info.setTickTime(d.d(relTime));
                            info.setTotalTime(d.d(totalTime));
                            info.setSlaveList(slaveList);
                            info.setTrackMetaData(trackMetaData);
                            info.setChannel(Integer.parseInt(currentChannel));
                            // Both the battery flag and the percentage are passed as ints in one
                            // call.
                            info.setBatteryPercent(Integer.parseInt(battery_flag), Integer.parseInt(battery_percent));
                        }else if(upnpVer>=1000){
                            //1000以上版本 audio source, audio uri; metadata
                            info.setTrackURI(trackURI);
                            info.setPlayMode(Integer.parseInt(loopMode));
                            info.setTrackSource(trackSource);
                            info.setPlayMedium(playMedium);
                            info.setPlayStatus(currentTransportState);
                            info.setSlaveList(slaveList);
                            info.setBatteryPercent(Integer.parseInt(battery_flag), Integer.parseInt(battery_percent));
                            info.setTickTime(d.d(relTime));
                            info.setTotalTime(d.d(totalTime));
                            info.setTrackMetaData(trackMetaData);
                            // On version 1000 and above, volume is stored together with the
                            // response's TimeStamp, or "0" when the key is missing.
                            info.setCurrentVolume(Integer.parseInt(volume),timeStamp);
                            //首次加载时同步播放模式和声道
                            if(firstLoad){
                                firstLoad =false;
                                info.setPlayMode(Integer.parseInt(loopMode));
                                info.setChannel(Integer.parseInt(currentChannel));
                            }
                        }
                        if(null != wiimuUpnpServiceProvider){
                            // The listener gets the raw map only after every field above parsed
                            // without error.
                            wiimuUpnpServiceProvider.onLoopExeGetInfoExCallback(data);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // The parse exception is handed to this callback's failure(), whose body
                        // is empty, so the error ends with the printed trace.
                        failure(e1);
                    }
                }

                @Override
                public void failure(Exception ex) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();

        }


    }

    /**
     * 加载时getMediadata
     */
    public void makeDlnaMediaInfo() {
        try{
            // Only keys present in the response overwrite stored values, and absent ones keep
            // earlier values. CurrentURI is stored as the track URI and CurrentURIMetaData as the
            // track metadata. An exception thrown while making the call is dropped without a
            // trace.
            WiimuUpnpActionCaller.getAVTransportHelper().getMediaInfo(reloadMediaRender(), new IWiimuActionCallback() {
                @Override
                public void success(Map data) {
                    if(null == deviceItem){
                        return;
                    }
                    DeviceItemMeidaInfo info = deviceItem.getDeviceInfoExtItem();
                    if (data.containsKey("TrackSource")) {
                        String TrackSource = data.get("TrackSource").toString();
                        info.setTrackSource(TrackSource);
                    }
                    if (data.containsKey("CurrentURI")) {
                        String CurrentURI = data.get("CurrentURI").toString();
                        info.setTrackURI(CurrentURI);
                    }
                    if (data.containsKey("PlayMedium")) {
                        String PlayMedium = data.get("PlayMedium").toString();
                        info.setPlayMedium(PlayMedium);
                    }
                    if (data.containsKey("CurrentURIMetaData")) {
                        String CurrentURIMetaData = data.get("CurrentURIMetaData").toString();
                        info.setTrackMetaData(CurrentURIMetaData);
                    }
                    if(null != wiimuUpnpServiceProvider){
                        // Within this class the method is called only from initServiceProvider(),
                        // hence the listener method named for a one-time media-info result.
                        wiimuUpnpServiceProvider.onOnceGetMediaInfoCallback(data);
                    }
                }

                @Override
                public void failure(Exception ex) {

                }
            });
        }catch (Exception e){

        }

    }

    /**
     * avtransport  订阅
     */
    int avtransportSubscriptTime =0;
    /**
     * This counter is separate from the RenderingControl one, so failures of one subscription
     * don't use up the other's budget.
     */
    public void makeDlnaSubscriptionAVTransport(){

        // Same retry cap as RenderingControl: more than MaxSubscriptTime consecutive failures end
        // the chain and clear the counter.
        if(avtransportSubscriptTime>MaxSubscriptTime){
            avtransportSubscriptTime =0;
            return;
        }

        reloadMediaRender();
        if(null == mediaRender ){
            ZentaliaLog.i("UPNP-SEARCH","mediaRender == null makeDlnaSubscriptionAVTransport");
            return;
        }
        try{
            WiimuUpnpSubscritionCaller.getInstance().subscriptEventAVTransport(mediaRender, new IWiimuSubscriptionEventCallback() {
                @Override
                public void established(GENASubscription sub) {
                    ZentaliaLog.i("SDK_TAG", "AVTransport:Subscription:established:"+sub.getSubscriptionId());
                }

                @Override
                public void failed(GENASubscription sub, UpnpResponse responseStatus, Exception exception,String defaultMsg) {
                    // The failure is logged only when an exception is given; the counter still
                    // rises and the retry runs either way.
                    if(null != exception){
                        ZentaliaLog.e("SDK_TAG", "subscriptionAVTransport:Subscription:failed "+ exception.getLocalizedMessage());
                    }
                    avtransportSubscriptTime++;
                    makeDlnaSubscriptionAVTransport();
                }

                @Override
                public void ended(GENASubscription sub, CancelReason reason, UpnpResponse responseStatus) {
                    ZentaliaLog.i("SDK_TAG", "AVTransport:Subscription:ended:"+sub.getSubscriptionId());
                }

                @Override
                public void eventReceived(GENASubscription sub) {
                    // Any AVTransport event clears the retry counter, the same as for
                    // RenderingControl.
                    avtransportSubscriptTime =0;
                    Map<String, String> changeList = SubscriptionTools.getInstance().getAVTransportLastChanges(sub);
                    if(null != wiimuUpnpServiceProvider){
                        wiimuUpnpServiceProvider.onSubscriptionAVTransport(changeList);
                    }

                }

                @Override
                public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                    WiimuLogger.logE("subscription", "AVTransport:Subscription:missed:"+sub.getSubscriptionId());
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    public void makeDlnaSubscriptionAll(){
        // Each step does its own renderer lookup. A null renderer skips that step but does not
        // stop the ones after it.
        makeDlnaSubscriptionAVTransport();
        makeDlnaSubscriptionRenderingControl();
        makeDlnaSubscriptionPlayQueue();
    }

    /**
     * playqueue  订阅
     */
    public void makeDlnaSubscriptionPlayQueue(){

        // PlayQueue has no retry counter, and its failed and missed callbacks do nothing. A failed
        // subscription is tried again only by a later makeDlnaSubscriptionAll(), for example after
        // a SubNum below 2.
        try{
            reloadMediaRender();
            if(null == mediaRender ){
                ZentaliaLog.i("UPNP-SEARCH","mediaRender is null makeDlnaSubscriptionPlayQueue");
                return;
            }
            WiimuUpnpSubscritionCaller.getInstance().subscriptEventPlayQueue(mediaRender, new IWiimuSubscriptionEventCallback() {
                @Override
                public void established(GENASubscription sub) {
                    ZentaliaLog.i("SDK_TAG", "AVTransport:Subscription:established:"+sub.getSubscriptionId());
                }

                @Override
                public void failed(GENASubscription sub, UpnpResponse responseStatus, Exception exception,
                                   String defaultMsg) {

                }

                @Override
                public void ended(GENASubscription sub, CancelReason reason, UpnpResponse responseStatus) {
                    ZentaliaLog.i("SDK_TAG", "AVTransport:Subscription:ended:"+sub.getSubscriptionId());
                }

                @Override
                public void eventReceived(GENASubscription sub) {
                    Map<String, String> changeList = SubscriptionTools.getInstance().getPlayQueueLastChanges(sub);
                    if(null != wiimuUpnpServiceProvider){
                        // Only the parsed PlayQueue changes are forwarded, and only when a
                        // listener is set.
                        wiimuUpnpServiceProvider.onSubscriptionPlayQueue(changeList);
                    }

                }

                @Override
                public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {

                }
            });
        }catch (Exception e){

        }

    }

    /**
     * Parses GetInfoEx the same way as makeDlnaGetInfoEx but without the UPnP-version branch:
     * volume always goes in with its timestamp, and the channel is written on every call. It does
     * not touch firstLoad, does not write the update flag to device status and requests no status.
     * Parse errors are only printed.
     */
    public void  refreshUIGetInfoEx(){
        try{
            WiimuUpnpActionCaller.getAVTransportHelper().getInfoEx(reloadMediaRender(), new IWiimuActionCallback() {
                @Override
                public void success(Map data) {
                    if(null == deviceItem){
                        return;
                    }
                    try {
                        String currentTransportState = data.containsKey("CurrentTransportState") ? data.get("CurrentTransportState").toString() : "";
                        String totalTime = data.containsKey("TrackDuration") ? data.get("TrackDuration").toString() : "";
                        String trackMetaData = data.containsKey("TrackMetaData") ? data.get("TrackMetaData").toString() : "";
                        String trackURI = data.containsKey("TrackURI") ? data.get("TrackURI").toString() : "";
                        String relTime = data.containsKey("RelTime") ? data.get("RelTime").toString() : "";
                        String loopMode = data.containsKey("LoopMode") ? data.get("LoopMode").toString() : "";
                        String volume = data.containsKey("CurrentVolume") ? data.get("CurrentVolume").toString() : "";
                        String timeStamp = data.containsKey("TimeStamp") ? data.get("TimeStamp").toString() : "0";
                        //外设有订阅处理
                        if(data.containsKey("SubNum")){
                            // Same SubNum rule as the poll: below 2 resubscribes all three
                            // services through the pooled instance.
                            int subnum= Integer.parseInt(data.get("SubNum").toString());
                            if(subnum<2&&null != deviceItem){
                                DlnaServiceProvider dlanHelper= DlnaServiceProviderPool.me().getDlanHelper(deviceItem.getUpnp_uuid());
                                if(null== dlanHelper){
                                    dlanHelper = new DlnaServiceProvider(deviceItem);
                                    DlnaServiceProviderPool.me().addDlnaHelper(deviceItem.getUpnp_uuid(),dlanHelper);
                                }
                                dlanHelper.makeDlnaSubscriptionAll();
                                deviceItem.getDeviceInfoExtItem().setTimeStamp("0");
                            }
                        }

                        String currentChannel = data.containsKey("CurrentChannel") ? data.get("CurrentChannel").toString() : "";
                        String slaveList = data.containsKey("SlaveList") ? data.get("SlaveList").toString() : "";

                        String trackSource = data.containsKey("TrackSource") ? data.get("TrackSource").toString() : "";
                        String playMedium = data.containsKey("PlayMedium") ? data.get("PlayMedium").toString() : "";
                        String internet = data.containsKey("InternetAccess") ? data.get("InternetAccess").toString() : "1";
                        String battery_flag = data.containsKey("BatteryFlag") ? data.get("BatteryFlag").toString() : "0";
                        String battery_percent = data.containsKey("BatteryPercent") ? data.get("BatteryPercent").toString() : "0";
                        //升级固件提醒
                        String verUpdateFlag = data.containsKey("VerUpdateFlag") ? data.get("VerUpdateFlag").toString() : "0";
                        if(verUpdateFlag.equals("1")){
                            deviceItem.getDeviceInfoExtItem().setVerUpdateFlag(1);
                        }else{
                            deviceItem.getDeviceInfoExtItem().setVerUpdateFlag(0);
                        }

                        DeviceItemMeidaInfo info = deviceItem.getDeviceInfoExtItem();
                        int inter = Integer.parseInt(internet);
                        long curTime =System .currentTimeMillis();
                        // The same NET_DELAY_TIME window applies, measured from this instance's
                        // construction.
                        if(curTime-showNetDelayTime>NET_DELAY_TIME){
                            deviceItem.getDevStatus().setInternet(inter);
                        }
                            // These setters run for every UPnP version. A missing numeric key
                            // throws partway through the list, leaving the earlier fields updated.
                            info.setTrackSource(trackSource);
                            info.setPlayMedium(playMedium);
                            info.setTrackURI(trackURI);
                            info.setPlayStatus(currentTransportState);
                            info.setCurrentVolume(Integer.parseInt(volume),timeStamp);
                            info.setPlayMode(Integer.parseInt(loopMode));
                            info.setTickTime(d.d(relTime));
                            info.setTotalTime(d.d(totalTime));
                            info.setSlaveList(slaveList);
                            info.setTrackMetaData(trackMetaData);
                            info.setChannel(Integer.parseInt(currentChannel));
                            info.setBatteryPercent(Integer.parseInt(battery_flag), Integer.parseInt(battery_percent));
                        if(null != wiimuUpnpServiceProvider){
                            wiimuUpnpServiceProvider.onLoopExeGetInfoExCallback(data);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void failure(Exception ex) {

                }
            });
        }catch (Exception e){
        }

    }

    /**
     * Setting isStop also makes any already-running tick skip its work; execute() clears it again.
     * Subscriptions are not cancelled here.
     */
    public void stop() {
        // Cancelling the Timer also discards its scheduled task, and a task that is already
        // running sees isStop and skips its work.
        isStop = true;
        if(dlnatimer != null){
            dlnatimer.cancel();
            dlnatimer =null;
        }
    }


}
