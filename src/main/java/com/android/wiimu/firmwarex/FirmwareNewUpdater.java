/*
 * Starts a remote firmware update on a device over HTTP, then polls the device for status until it
 * finishes, fails or times out, passing each step to an OnFirmwareUpdateListener. onUpdate sends
 * the start request; when that answers, a CheckingUpdateStatusTask takes over. Each poll sleeps
 * 500 ms, sends one status request and, from its callback, calls execute again only while the
 * update is still in progress. Each status body is parsed as JSON into a FirmwareStatus and
 * matched against the status codes below.
 */
package com.android.wiimu.firmwarex;

import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.model.DeviceItem;
import com.zentalia.network.IOkHttpRequestCallback;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.network.BaseHttpClient;
import com.zentalia.request.RequestUrls;
import com.zentalia.request.RequestItem;

import java.io.UnsupportedEncodingException;

/**
 * 固件升级器
 *
 */
public class FirmwareNewUpdater {
	/**
	 * Values of FirmwareStatus.status; the poller ends on COMPLETE, DOWNLOAD_FAILED and
	 * WRITE_FAILED and passes any other value to onUpdate while it keeps polling.
	 */
	public static final int MV_UP_STATUS_UNKNOWN = 0;
    public static final int MV_UP_STATUS_DOWNLOAD_START = 1;
    public static final int MV_UP_STATUS_DOWNLOAD_FAILED = 2;
    public static final int MV_UP_STATUS_WRITE_START = 3;
    public static final int MV_UP_STATUS_WRITE_FINISH = 4;
    public static final int MV_UP_STATUS_WRITE_FAILED = 5;
    public static final int MV_UP_STATUS_COMPLETE = 6;
	public static final int MV_UP_STATUS_OTHER_FAILED = 7;

    /**
     * 升级入口
     * @param deviceItem 设备
     * @param statusListener 返回的回调接口
     */
    public static void onUpdate(final DeviceItem deviceItem, final OnFirmwareUpdateListener statusListener){
        // onStart is sent before the request, so a listener can see onStart followed by
        // onStartFailed.
        if(statusListener!=null){
            statusListener.onStart();
        }

        onUpdateStart(deviceItem, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem result) {
                // A null response goes through this callback's own onFailure, ending in
                // onStartFailed.
                if(result==null){
                    onFailure(new Exception("err"));
                    return;
                }
                // The body is only logged; any non-null response starts polling.
                String ret = "";
                try {
                    ret = new String(result.bytes,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
        		WiimuLogger.logI("FIRMWARE_TAG", "onUpdteStart sucess==>"+ret);
                new CheckingUpdateStatusTask(deviceItem, statusListener).execute();
            }
            @Override
            public void onFailure(Exception e) {
        		WiimuLogger.logI("FIRMWARE_TAG", "onUpdteStart failed "+e.getMessage());
                if(statusListener!=null){
                    statusListener.onStartFailed();
                }
            }
        });

    }

    /**
     * Both request helpers build a request from the device's IP and security setting and differ
     * only in the URL; BaseHttpClient.selectClient picks the client for that request.
     */
    private static void onUpdateStart(DeviceItem deviceItem,IOkHttpRequestCallback callBack){
        RequestItem requestItem = new RequestItem.Builder()
                .setIp(deviceItem.getDevStatus().getIP())
                .setSecurity(deviceItem.getDevStatus().getSecurity())
                .build();
        String url = RequestUrls.mvRemoteUpdateStartUrl(requestItem);
        BaseHttpClient httpclient = BaseHttpClient.selectClient(requestItem);
        httpclient.get(url, callBack);
    }

    private static void onUpdateStatusChecking(DeviceItem deviceItem,IOkHttpRequestCallback callBack){
        RequestItem requestItem = new RequestItem.Builder()
                .setIp(deviceItem.getDevStatus().getIP())
                .setSecurity(deviceItem.getDevStatus().getSecurity())
                .build();
        String url = RequestUrls.mvRomDownloadStatusUrl(requestItem);
        BaseHttpClient httpclient = BaseHttpClient.selectClient(requestItem);
        httpclient.get(url, callBack);
    }

    /**
     * One task per update with no loop of its own: each response callback schedules the next poll
     * by calling execute.
     */
    private static class CheckingUpdateStatusTask {
        private static final int MAX_FAILED_COUNT = 10;
        private static final int SLEEP_STEP = 500;

        FirmwareStatus lastStatus;		//上一次升级状态
        FirmwareStatus curStatus;		//当前升级状态
    	/**
    	 * Request failures in a row; reset by any non-null response, even one that cannot be
    	 * parsed.
    	 */
    	private int failedCount = 0;
        private DeviceItem deviceItem;

        private OnFirmwareUpdateListener statusListener;

        /*****************加入超时判断**********************/
        private long lBeginTimer = 0L;
        private long lEndTimer = 0L;

        /**
         * Measured from lBeginTimer, which the constructor, every report with a nonzero count and
         * each timeout reset.
         */
        private long MAXZEROTIME = 12 * 10 * 1000;	//超时 最大时间120s

        public CheckingUpdateStatusTask(DeviceItem deviceItem, OnFirmwareUpdateListener statusListener) {
            this.deviceItem = deviceItem;
            this.statusListener = statusListener;
            lBeginTimer = System.currentTimeMillis();
        }
        //开始执行任务
        public synchronized void execute(){
            try {
                Thread.sleep(SLEEP_STEP);
            } catch (Exception e) {
            }
            doGetUpdateStatus();
        }

        private synchronized void doGetUpdateStatus(){
            onUpdateStatusChecking(deviceItem, new IOkHttpRequestCallback() {
    			@Override
    			public void onSuccess(OkHttpResponseItem result) {
    				// A null result counts as a request failure toward MAX_FAILED_COUNT.
    				if(result==null){
    					onFailure(new Exception("err"));
    					return;
    				}
    				String ret = "";
    				try {
    					ret = new String(result.bytes,"UTF-8");
    				} catch (UnsupportedEncodingException e) {
    					e.printStackTrace();
    				}
    				failedCount = 0;

    				FirmwareStatus status= FirmwareStatus.convertFromJson(ret);
    				// An unparsable body or the reply unknown command ends polling and hands over
    				// to onUpdateNocmd.
    				if(status==null||ret.trim().toLowerCase().equals("unknown command")){
    	        		WiimuLogger.logI("FIRMWARE_TAG", "doGetUpdateStatus onUpdateStatusChecking onSuccess unknown command");
    					if(statusListener!=null){
    						statusListener.onUpdateNocmd();
    					}
    				}else{
    					// The chunk counter returning to 0 right after a report with the last chunk
    					// fully done means the device has finished and reset.
    					if(curStatus!=null&&curStatus.count>0&&curStatus.count==curStatus.dcount&&status.count==0){
    						if(statusListener!=null){
    							statusListener.onCompleted();
    						}
    						WiimuLogger.logI("FIRMWARE_TAG", "doGetUpdateStatus onUpdateStatusChecking onSuccess onCompleted");
    						return;
    					}else{
    						// Example: if only count-0 reports arrive for 120000 ms after the last
    						// reset, onTimout is sent and polling stops.
    						if(status.count==0){
    							lEndTimer = System.currentTimeMillis();
    							if(lEndTimer- lBeginTimer>=MAXZEROTIME){
    				        		WiimuLogger.logI("FIRMWARE_TAG", "doGetUpdateStatus onUpdateStatusChecking onSuccess");
    								lBeginTimer = System.currentTimeMillis();
    								if(statusListener!=null){
    									statusListener.onTimout();
    								}
    								return;
    							}
    						}else{
    							// A report with chunks restarts the 120 s count, so it covers only
    							// zero-count reports in a row.
    							lBeginTimer = System.currentTimeMillis();
    						}
    						// Shifted before dispatch, so the next report's completion check compares
    						// with this one.
    						lastStatus = curStatus;
    						curStatus = status;
    						// COMPLETE and both failure statuses end polling; only the last branch
    						// polls again.
    						if(curStatus.status==FirmwareNewUpdater.MV_UP_STATUS_COMPLETE){	//升级完成
    							if(statusListener!=null){
    								statusListener.onCompleted();
    							}
    						}else if(curStatus.status==FirmwareNewUpdater.MV_UP_STATUS_DOWNLOAD_FAILED){
    				        	WiimuLogger.logI("FIRMWARE_TAG", "doGetUpdateStatus onUpdateStatusChecking MV_UP_STATUS_DOWNLOAD_FAILED");
    							if(statusListener!=null){
    								statusListener.onUpdateFailed(status,ret);
    							}
    						}else if(curStatus.status==FirmwareNewUpdater.MV_UP_STATUS_WRITE_FAILED){
    				        	WiimuLogger.logI("FIRMWARE_TAG", "doGetUpdateStatus onUpdateStatusChecking MV_UP_STATUS_WRITE_FAILED");
    							if(statusListener!=null){
    								statusListener.onUpdateFailed(status,ret);
    							}
    						}else{
    							if(statusListener!=null){
    								statusListener.onUpdate(status,ret);
    							}
    							execute();	//正常在升级过程
    						}
    					}
    				}
    			}
    			@Override
    			public void onFailure(Exception e) {
		        	WiimuLogger.logI("FIRMWARE_TAG", "doGetUpdateStatus onUpdateStatusChecking onFailure "+e.getMessage());
		        	// Example: failures 1 to 9 retry after 500 ms; the 10th, with a listener set,
		        	// reports onUpdateFailed with null status and source and polling stops.
		        	failedCount++;
		        	if(failedCount>=MAX_FAILED_COUNT&&statusListener!=null){
		        		statusListener.onUpdateFailed(null, null);
		        	}else{
		        		execute();
		        	}
    			}
    		});
        }
    }
}
