/*
 * Drives a firmware update of one device and turns the device's reports into one 0–100 progress
 * bar for an IOnFirmwareUpdater callback, split into download, write and reboot stages of 33
 * points each. getFirmwareUpdateStatus resets the shared singleton state and starts
 * FirmwareNewUpdater with updateListener; if the device does not know the status command,
 * updateNocmd switches to FirmwareVersionNewChecker with onUpdateStatusListener. Both listeners
 * feed onUpdateDownloadStatus and onUpdateUpgradeStatus, which map stage-local percents onto the
 * bar and drop download and write-progress reports that would not raise it. Once writing counts as
 * done, updateRebootDeviceStatus removes the device from the device lists and starts a 130 s
 * countdown plus a thread that polls for the device's uuid to come back; whichever ends first
 * reports reboot success or failure.
 */
package com.android.wiimu.firmwarex;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;

public class FirmwareDownManager {
    /**
     * The bar has three stages: download 0–33, write 33–66 and reboot from 66 up; a stage-local
     * 0–100 value is divided by TOTAL_SECTION and offset by a multiple of this, e.g. write 60
     * gives 33+60/3 = 53.
     */
    private static final int PER_SECTION = 33;	//固件总升级区间
    /**
     * Ceiling for the simulated download percent of the older checker flow; 80/3 shows at most 26
     * on the bar until on32 or on40 fills the stage.
     */
    private static final int OLD_DOWNLOAD_PERSENT = 80;	//旧版的的下载百分比
    private static final int UPDATE_SECTION = 1;	//升级区间单位
    private static final int DOWNLOAD_SECTION = 1;	//下载区间单位
    private static final int REBOOT_SECTION = 1;	//重启区间单位
    private static final int TOTAL_SECTION = 3;	//区间单位
    public static final int TOTAL_PRECENT = 100;	//除法的基数
    private static final int TYPE_REBOOT_SUCCESS = 2;
    private static final int ONE_SECONDS = 1000;			//一秒的时间区间大小
    /**
     * How long the reboot countdown waits for the device to reappear before onFinish decides, in
     * ticks of one second.
     */
    private static final int REBOOT_TIME = 130*ONE_SECONDS;

    /**
     * Eager singleton: every session shares these fields, and getFirmwareUpdateStatus resets them
     * for the latest device and callback.
     */
    private static FirmwareDownManager instance = new FirmwareDownManager();

    public static FirmwareDownManager getInstance() {
        return instance;
    }

    /**
     * Set when the device is found again or the countdown ends; stops later countdown ticks from
     * changing the reboot percent.
     */
    private boolean bRebootSuccess = false;

    RebootTimeCount mRebootTimeCount;
    SearchingDeviceThread mCheckDeviceThread;
    private String mCurrUUID = "";
    /**
     * Set once the reboot phase has started, so repeated completion signals do not restart it and
     * later write reports turn into onComplete.
     */
    private boolean rebooting = false;

    private IOnFirmwareUpdater firmwareUpdater = null;
    private DeviceItem mDeviceItem;
    private int downloadPrecent = 0;
    private int updatePrecent = 0;
    private int rebootingPrecent = 0;
    /**
     * Bytes of the current chunk already downloaded, taken from the last download report; the
     * write stage subtracts it from dsize.
     */
    private long currDownSize = 0;
    /**
     * Simulated download percent for the older checker flow, which sends on25 ticks without a real
     * percent.
     */
    private float old_DownloadPercent = 0;

    /**
     * Animates the last stretch of the reboot stage: each TYPE_REBOOT_SUCCESS message adds 1 to
     * rebootingPrecent and reposts itself after 350 ms until 100, then reports success; from 82
     * that is 18 steps.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_REBOOT_SUCCESS:
                    if(firmwareUpdater==null){
                        return;
                    }
                    if (rebootingPrecent < TOTAL_PRECENT) {
                        rebootingPrecent++;
                        firmwareUpdater.onRebooting(rebootingPrecent);
                        uiHandler.sendEmptyMessageDelayed(TYPE_REBOOT_SUCCESS, 350);
                    } else {
                        firmwareUpdater.onRebootSuccess();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Removes the uuid from the browse listener and the device manager; the search thread then
     * treats a non-null lookup of that uuid as the device coming back.
     */
    private void deleteDevice(){
        WiimuLogger.logI("FIRMWARE_TAG", "delete device");
        ZentaliaManager.getInstance().getWiimuUpnpBrowseListener().deviceRemove(mCurrUUID);
        WiimuUpnpDeviceManager.me().removeDeviceItemByuuid(mCurrUUID);
    }

    /**
     * Listener for the status polling in FirmwareNewUpdater; it turns byte counts from each report
     * into stage percents.
     */
    OnFirmwareUpdateListener updateListener = new OnFirmwareUpdateListener(){
        @Override
        public void onStart() {
            WiimuLogger.logI("FIRMWARE_TAG", "onStart.");
            if(firmwareUpdater!=null){
                firmwareUpdater.onStart();
            }
        }
        @Override
        public void onCompleted() {
            if(firmwareUpdater==null){
                return;
            }
            // Because 100 is at least 95, this call already starts the reboot phase, so the
            // following call only waits its 3 s.
            onUpdateUpgradeStatus(TOTAL_PRECENT);
            updateRebootDeviceStatus();
        }
        @Override
        public void onUpdate(FirmwareStatus status, String source) {
            if(status.status==FirmwareNewUpdater.MV_UP_STATUS_UNKNOWN){	//未知
                WiimuLogger.logI("FIRMWARE_TAG", "unknown");
            }else if(status.status==FirmwareNewUpdater.MV_UP_STATUS_DOWNLOAD_START){	//开始下载升级包
                // Example: dsize 2000, csize 1000, progress 50 and tsize 4000 give currDownSize
                // 500, currcount 2500 and 62 percent of the download stage, shown as 20 on the
                // bar.
                currDownSize = (long) (status.csize*status.progress*1.0/TOTAL_PRECENT);
                int currcount = (int) (status.dsize + status.csize*status.progress*1.0/TOTAL_PRECENT);
                int totalcount = (int) (status.tsize);
                int persent = (int) ((currcount)*1.0/totalcount*(DOWNLOAD_SECTION)*TOTAL_PRECENT);
                onUpdateDownloadStatus(persent);
            }else if(status.status==FirmwareNewUpdater.MV_UP_STATUS_DOWNLOAD_FAILED){	//升级包下载失败
                deleteDevice();
                if(firmwareUpdater!=null){
                    firmwareUpdater.onDownloadFailed(new Exception("download failed."));
                }
            }else if(status.status==FirmwareNewUpdater.MV_UP_STATUS_WRITE_START){	//开始升级操作
                if(status.wsize<=0){
                    WiimuLogger.logI("FIRMWARE_TAG", "write start.");
                }
                // Write progress adds whatever dsize exceeds the last chunk progress, floored at 0
                // and forced to 0 when no download progress was seen; e.g. wsize 1000, dsize 2500
                // and currDownSize 500 give 3000 of 4000, 75 percent.
                long size = status.dsize-currDownSize;
                if(size<=0){
                    size = 0;
                }
                size = (currDownSize==0)?0:size;
                long currcount = status.wsize+size;
                int totalcount = (int) (status.tsize);
                int persent = (int) (currcount*TOTAL_PRECENT*1.0/totalcount);
                onUpdateUpgradeStatus(persent);
            }else if(status.status==FirmwareNewUpdater.MV_UP_STATUS_WRITE_FAILED){	//升级失败
                deleteDevice();
                if(firmwareUpdater!=null){
                    firmwareUpdater.onWriteFailed(new Exception("write failed."));
                }
            }else if(status.status==FirmwareNewUpdater.MV_UP_STATUS_WRITE_FINISH){	//升级完成
                // Both finish statuses fill the write stage, which at 100 also starts the reboot
                // phase.
                onUpdateUpgradeStatus(TOTAL_PRECENT);
            }else if(status.status==FirmwareNewUpdater.MV_UP_STATUS_COMPLETE){	//升级完成
            	deleteDevice();
            	onUpdateUpgradeStatus(TOTAL_PRECENT);
            }
        }
        @Override
        public void onUpdateFailed(FirmwareStatus status, String source) {
            if(firmwareUpdater!=null){
                firmwareUpdater.onFailure(-5, new Exception("onUpdate failed."));
            }
        }

        @Override
        public void onStartFailed() {
            if(firmwareUpdater!=null){
                firmwareUpdater.onStartFailed();
            }
        }
        @Override
        public void onUpdateNocmd() {
            updateNocmd();
        }
        @Override
        public void onTimout() {
            if(firmwareUpdater!=null){
                firmwareUpdater.onTimeout();
            }
        }
    };

    /**
     * 更新下载升级的状态
     * @param downloadPrecent 下载的进度
     */
    private void onUpdateDownloadStatus(int downloadPrecent){
        // Example: a report of 60 while below 33 stores 20; 100, or any report once 33 is reached,
        // stores 33. Nothing is sent unless the value rose.
        int temp = this.downloadPrecent;
        this.downloadPrecent = (downloadPrecent<TOTAL_PRECENT&&this.downloadPrecent<PER_SECTION)?downloadPrecent/TOTAL_SECTION:PER_SECTION;
        if(this.downloadPrecent<=temp){
            return;
        }
        if(firmwareUpdater!=null){
            firmwareUpdater.onDownload(this.downloadPrecent);
        }
    }

    private void onUpdateUpgradeStatus(int upgradePrecent){
        // Reaching 95 first calls updateRebootDeviceStatus, which blocks for about 4 s and sets
        // rebooting, so the value 100 then lands in the onComplete branch below.
        if(upgradePrecent>=95&&!rebooting){	//升级进度达到95%时视为升级完成，开始重启设备
            upgradePrecent = TOTAL_PRECENT;
            updateRebootDeviceStatus();
        }
        int temp = this.updatePrecent;
        // Values outside 1–100 report nothing, except 0 while the write stage is below 33: that
        // marks the start of writing, so the download stage is filled to 33.
        if(upgradePrecent>TOTAL_PRECENT||upgradePrecent<=0){
            if(upgradePrecent==0&&this.updatePrecent<PER_SECTION){
                this.downloadPrecent = PER_SECTION;
                if(firmwareUpdater!=null){
                    firmwareUpdater.onDownload(this.downloadPrecent);
                }
            }
        }else{
            if(upgradePrecent<TOTAL_PRECENT&&!rebooting){
                // Example: 60 gives 33+20 = 53, reported only if above the last write value.
                this.updatePrecent = PER_SECTION+upgradePrecent/TOTAL_SECTION;
                if(this.updatePrecent<=temp){
                    return;
                }
                if(firmwareUpdater!=null){
                    firmwareUpdater.onWrite(this.updatePrecent);
                }
            }else{
                // At 100, or any value once rebooting, the write stage is pinned at 66 and
                // onComplete is sent each time.
                this.updatePrecent = (UPDATE_SECTION+DOWNLOAD_SECTION)*PER_SECTION;
                if(firmwareUpdater!=null){
                    firmwareUpdater.onComplete((UPDATE_SECTION+DOWNLOAD_SECTION)*PER_SECTION);
                }
            }
        }

    }

    /**
     * Listener for the older checker flow; its numbered callbacks are mapped onto the same stage
     * updates and failures.
     */
    FirmwareVersionNewChecker.OnUpdateStatusListener onUpdateStatusListener = new FirmwareVersionNewChecker.OnUpdateStatusListener(){
        @Override
        public void onStart() {
            on10();
        }
        @Override
        public void onStartFailed() {
            on22();
        }
        @Override
        public void onTimeout() {
            if(firmwareUpdater!=null){
                firmwareUpdater.onTimeout();
            }
        }
        @Override
        public void on10() {

        }
        @Override
        public void on20() {
            if(firmwareUpdater!=null){
                firmwareUpdater.onFailure(7, new Exception("none update(on20)."));
            }
        }
        @Override
        public void onPercentStart() {
            // A start of percent reporting counts as the end of download: 0 fills the download
            // stage to 33.
            onUpdateUpgradeStatus(0);
        }
        @Override
        public void on22() {
            if(firmwareUpdater!=null){
                firmwareUpdater.onDownloadFailed(new Exception("download failed(on22)."));
            }
        }
        @Override
        public void on25() {
            // Each tick adds 2, so 40 ticks reach the cap of 80, shown as 26 on the bar.
            old_DownloadPercent +=2;
            if(old_DownloadPercent>OLD_DOWNLOAD_PERSENT){
                old_DownloadPercent= OLD_DOWNLOAD_PERSENT;
            }
            onUpdateDownloadStatus((int) old_DownloadPercent);
        }
        @Override
        public void on32() {
            onUpdateDownloadStatus(TOTAL_PRECENT);
        }
        @Override
        public void on31() {
            if(firmwareUpdater!=null){
                firmwareUpdater.onDownloadFailed(new Exception("downlaod failed.(on31)"));
            }
        }

        @Override
        public void on40() {
            onUpdateDownloadStatus(TOTAL_PRECENT);
        }

        @Override
        public void onPercent(int persent) {
            WiimuLogger.logI("FIRMWARE_TAG", "upnocmd onPercent "+persent);
            // 100 fills the write stage and starts the reboot phase, -100 means failure, and other
            // values go on as write percent.
            if(persent==TOTAL_PRECENT){
                onUpdateUpgradeStatus(TOTAL_PRECENT);
                updateRebootDeviceStatus();
            }else if(persent==-100){
            	deleteDevice();
                if(firmwareUpdater!=null){
                    firmwareUpdater.onFailure(-5, new Exception("update failed."));
                }
            }else{
                onUpdateUpgradeStatus(persent);
            }
        }

        @Override
        public void onPercentFailed() {
            if(firmwareUpdater!=null){
                firmwareUpdater.onFailure(-5, new Exception("percent failed."));
            }
        }

        @Override
        public void onAbortUpgrade() {
            if(firmwareUpdater!=null){
                firmwareUpdater.onAbortFailed();
            }
        }

    };

    /**
     * Needs the device of the current session; without one it reports failure instead of starting
     * the checker.
     */
    private void updateNocmd(){
        if(mDeviceItem==null){
            if(firmwareUpdater!=null){
                firmwareUpdater.onFailure(-5, new Exception("update nocmd."));
            }
            return;
        }
        FirmwareVersionNewChecker.onUpdate(mDeviceItem,onUpdateStatusListener);
    }

    private void updateRebootDeviceStatus(){
        // Waits 3 s on every call; only the first call of a session removes the device, waits 1 s
        // more and starts the search thread and the countdown.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(!rebooting){
        	deleteDevice();
            try {
                Thread.sleep(ONE_SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(mCheckDeviceThread!=null){
                mCheckDeviceThread.start();
            }
            if(mRebootTimeCount!=null){
                mRebootTimeCount.start();
            }
            rebooting = true;
        }
    }

    private void updateRebootStatus(int secondsLeft){
        if (bRebootSuccess){
            return;
        }
        if(firmwareUpdater==null){
            return;
        }
        int temp = rebootingPrecent;
        // Maps seconds elapsed of 130 into the reboot stage: with 65 s left the raw value is 50,
        // stored as 66+50/3 = 82 and sent only if it rose; a raw 0 resends the write-complete
        // value 66 instead.
        rebootingPrecent = Math.round(( REBOOT_TIME/ONE_SECONDS - secondsLeft)*100.0F/(REBOOT_TIME/ONE_SECONDS));
        if(rebootingPrecent==0){
            firmwareUpdater.onWrite((UPDATE_SECTION+DOWNLOAD_SECTION)*PER_SECTION);
        }else{
            rebootingPrecent = (UPDATE_SECTION+DOWNLOAD_SECTION)*PER_SECTION+rebootingPrecent/TOTAL_SECTION;
            if(rebootingPrecent<=temp){
                return;
            }
            firmwareUpdater.onRebooting(rebootingPrecent);
        }
    }
    /**
     * Starts a session: null device is ignored; the callback, uuid, countdown and search thread
     * are replaced each call, and the percent fields and reboot flags start again from 0.
     */
    public void getFirmwareUpdateStatus(DeviceItem deviceItem,IOnFirmwareUpdater callback){
        if(deviceItem==null){
            return;
        }
        rebooting = false;
        bRebootSuccess = false;
        downloadPrecent = 0;
        updatePrecent = 0;
        rebootingPrecent = 0;
        currDownSize = 0;
        old_DownloadPercent = 0;
        this.firmwareUpdater = callback;
        mDeviceItem = deviceItem;
        mCurrUUID = mDeviceItem.getUpnp_uuid();
        // A new countdown and search thread each session, since a Thread can be started only once;
        // neither runs until the reboot phase.
        mRebootTimeCount = new RebootTimeCount(REBOOT_TIME, 1*ONE_SECONDS);
        mCheckDeviceThread = new SearchingDeviceThread();
        FirmwareNewUpdater.onUpdate(mDeviceItem, updateListener);
    }

    /**
     * Counts down the reboot wait in one-second ticks; onFinish runs only if the search thread has
     * not cancelled it first.
     */
    class RebootTimeCount extends CountDownTimer {
        public RebootTimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            // Ending the wait stops the search loop; whether the uuid is back in the device
            // manager decides success or failure.
            bRebootSuccess = true;
            mCheckDeviceThread.isSearching = false;
            if(firmwareUpdater==null){
                return;
            }
            DeviceItem item =WiimuUpnpDeviceManager.me().getDeviceItemByuuid(mCurrUUID);
            if(item==null){
                firmwareUpdater.onRebootFailed(new Exception("onReboot failed."));
            }else{
                firmwareUpdater.onRebootSuccess();
            }
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated: 64500 ms gives 64.
            updateRebootStatus((int) (millisUntilFinished/ONE_SECONDS));
        }
    }

    /**
     * Polls the device manager once a second for the session uuid; finding it sets bRebootSuccess,
     * cancels the countdown and starts the handler's step-by-step climb to 100.
     */
    class SearchingDeviceThread extends Thread {
        public volatile boolean isSearching = true;
        @Override
        public void run() {
            super.run();
            while (isSearching) {
                if (null == WiimuUpnpDeviceManager.me().getDeviceItemByuuid(mCurrUUID))
                {
                    try
                    {
                        Thread.sleep(ONE_SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    WiimuLogger.logI("FIRMWARE_TAG","device add");
                    bRebootSuccess = true;
                    isSearching = false;
                    if (null != mRebootTimeCount)
                    {
                        mRebootTimeCount.cancel();
                        mRebootTimeCount = null;
                    }
                    uiHandler.sendEmptyMessageDelayed(TYPE_REBOOT_SUCCESS, 350);
                    try
                    {
                        Thread.sleep(ONE_SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


}
