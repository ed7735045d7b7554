/*
 * Drives a device firmware upgrade over HTTP and reports each stage through
 * OnUpdateStatusListener. onUpdate clears the shared abort flag and sends the start request. On
 * success it hands off to CheckingUpdateStatusTask, which polls the status URL every 500 ms and
 * maps each response string to a listener call. A "32" status chains into
 * CheckingUpdatePercentTask, which polls the percent URL, reads a JSON progress field and stops at
 * 100, at -100 or after repeated failures. The static isAborted flag is read by both tasks, so
 * abortUpgrade stops whichever chain is running at its next check.
 */
package com.android.wiimu.firmwarex;

import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.model.DeviceItem;
import com.zentalia.network.BaseHttpClient;
import com.zentalia.network.IOkHttpRequestCallback;
import com.zentalia.network.NetworkConfig;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.request.RequestItem;
import com.zentalia.request.RequestUrls;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONObject;

public class FirmwareVersionNewChecker {

    /**
     * Written by abortUpgrade and onUpdate, possibly from threads other than the polling one;
     * volatile makes each write visible to the next check in either task.
     */
    private static volatile boolean isAborted;

    /**
     * Receives every upgrade event. on10 to on40 are called from the status poll when the response
     * text equals their number, and on22 also after repeated request failures. onStart and
     * onStartFailed cover the start request, and the percent methods cover the later progress
     * polling.
     */
    public interface OnUpdateStatusListener {

        void onPercent(int percent);

        void onPercentFailed();

        void onAbortUpgrade();

        void onPercentStart();

        void onStart();

        void onTimeout();

        void onStartFailed();

        void on10();

        void on20();

        void on22();
        void on25();
        void on31();
        void on32();

        void on40();
    }

    private static void Logv(String msg) {
        WiimuLogger.logV("FIRMWARE_TAG", msg);
    }

    /******************************* update ********************************/

    public static void abortUpgrade() {
        // Only sets the flag and cancels no request in flight. The status task reports
        // onAbortUpgrade at its next check, while the percent task stops at its next check.
        isAborted = true;
    }

    public static void onUpdate(final DeviceItem deviceItem, final OnUpdateStatusListener listener) {
        // Cleared before the start request so a flag left over from an earlier abort, or set
        // before this call, does not stop the new upgrade.
        isAborted = false;
        if (null != listener) listener.onStart();
        // The start response body is only decoded and logged. Any non-null response counts as
        // success and starts status polling.
        onUpdateStart(deviceItem, new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem result) {
                super.onSuccess(result);
                // A null result is routed into this callback's own onFailure, so the caller gets
                // onStartFailed rather than a status task.
                if (result == null) {
                    onFailure(new Exception("err"));
                    return;
                }

                // Stays empty if decoding fails, so the log line still prints.
                String temp = "";
                try {
                    temp = new String(result.bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Logv("onUpdteStart sucess==>" + temp);

                // A fresh task per successful start means its failure counters always begin at
                // zero.
                new CheckingUpdateStatusTask(deviceItem, listener).execute();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Logv("onUpdteStart failed");
                if (null != listener) listener.onStartFailed();
            }
        });
    }

    /**
     * Polls the upgrade status until a final response, a failure limit or an abort. It implements
     * OnUpdateStatusListener only to forward each event to the wrapped listener behind a null
     * check. On top of forwarding, it reports an abort only once and starts percent polling on
     * on32.
     */
    static class CheckingUpdateStatusTask implements OnUpdateStatusListener {

        CheckingUpdateStatusTask(DeviceItem deviceItem, OnUpdateStatusListener l) {
            this.deviceItem = deviceItem;
            statusListener = l;
        }

        /**
         * Delay in milliseconds before each status request.
         */
        private static final int SLEEP_STEP = 500;

        /**
         * Limit on consecutive request failures or null results before on22 is reported. Any
         * readable response resets the count to zero.
         */
        private static final int MAX_PERCENT_TIMEOUT_COUNT = 4;
        private int percentTimeoutCount = 0;

        /**
         * Limit on consecutive "22" responses; the fourth reports on22 and stops polling. The
         * count is reset by "25", "40" and "32", but not by "10" or unrecognised text. Example:
         * responses 22, 10, 22, 22, 22 count 1, 1, 2, 3, 4 and report on22 on the last.
         */
        private static final int FAILED_TIMECOUNT = 4;
        private int faildTimeCount = 0;

        private DeviceItem deviceItem;
        private OnUpdateStatusListener statusListener;
        /**
         * Lets the listener hear the abort once, even though both execute and the callback can
         * detect the same abort.
         */
        private boolean abortReported = false;

        /**
         * Sleeps on the calling thread, then sends one status request. The callback decides
         * whether to call execute again, so each response drives the next poll. The method is
         * synchronized on the task instance.
         */
        public synchronized void execute() {

            // Checked before sleeping so an abort ends the loop without sending another request.
            if (isAborted) {
                onAbortUpgrade();
                return;
            }
            try {
                Thread.sleep(SLEEP_STEP);
            } catch (Exception ee) {
            }
            onUpdateStatusChecking(deviceItem, listener);
            // This check runs right after the request is issued. An abort set during the sleep is
            // reported here; one set while the request is out is reported by its callback.
            if (isAborted) {
                onAbortUpgrade();
            }
        }

        /**
         * Handles each status response. It calls execute again for "10", "25", "40", a non-final
         * "22" and any other text. "20", "31", "32" and the fourth "22" end the loop, and "32"
         * starts the percent task through on32.
         */
        final IOkHttpRequestCallback listener = new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem result) {
                super.onSuccess(result);
                if (result == null) {
                    onFailure(new Exception("err"));
                    return;
                }

                String temp = "";
                try {
                    temp = new String(result.bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Checked before any counter or status handling, so an aborted upgrade reports no
                // further status.
                if (isAborted) {
                    onAbortUpgrade();
                    return;
                }

                Logv("onUpdateStatus continue ==>" + temp);
                // Any decoded response clears the network failure count, even one the branches
                // below do not recognise.
                percentTimeoutCount = 0;
                if (temp.equals("10")) {
                    on10();
                    execute();
                } else if (temp.equals("20")) {
                    on20();
                } else if (temp.equals("25")) {
                    faildTimeCount = 0;
                    on25();
                    execute();
                } else if (temp.equals("40")) {
                    faildTimeCount = 0;
                    on40();
                    execute();
                } else if (temp.equals("22")) {
                    faildTimeCount++;
                    if (faildTimeCount >= FAILED_TIMECOUNT) {
                        on22();
                    } else execute();
                } else if (temp.equals("31")) {
                    on31();
                } else if (temp.equals("32")) {
                    faildTimeCount = 0;
                    on32();
                } else {
                    // Unrecognised text, including an empty body after a failed decode, re-polls
                    // without changing faildTimeCount.
                    execute();
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                e.printStackTrace();
                // Example: four failures in a row give counts 1, 2 and 3 with a re-poll each, then
                // on22 at 4. One readable response in between restarts the count.
                percentTimeoutCount++;
                if (percentTimeoutCount >= MAX_PERCENT_TIMEOUT_COUNT) {
                    on22();
                } else {
                    execute();
                }
            }
        };

        @Override
        public void onPercent(int percent) {
            if (null != statusListener) statusListener.onPercent(percent);
        }

        @Override
        public void onAbortUpgrade() {
            // Reported once, whether the abort came during the sleep or a request.
            if (null != statusListener && !abortReported) statusListener.onAbortUpgrade();
            abortReported = true;
        }

        @Override
        public void onPercentStart() {
            if (null != statusListener) statusListener.onPercentStart();

        }

        @Override
        public void onPercentFailed() {
            if (null != statusListener) statusListener.onPercentFailed();
        }

        @Override
        public void onStart() {
            if (null != statusListener) statusListener.onStart();
        }

        @Override
        public void onTimeout() {
            if (null != statusListener) statusListener.onTimeout();
        }

        @Override
        public void onStartFailed() {
            if (null != statusListener) statusListener.onStartFailed();
        }

        @Override
        public void on10() {
            if (null != statusListener) statusListener.on10();
        }

        @Override
        public void on20() {
            if (null != statusListener) statusListener.on20();
        }

        @Override
        public void on22() {
            if (null != statusListener) statusListener.on22();
        }

        @Override
        public void on25() {
            if (null != statusListener) statusListener.on25();
        }

        @Override
        public void on31() {
            if (null != statusListener) statusListener.on31();
        }

        @Override
        public void on32() {
            // The percent task is created only when a listener is present, so without one polling
            // ends after "32".
            if (null != statusListener) {
                statusListener.on32();
                new CheckingUpdatePercentTask(deviceItem, statusListener).execute();
            }
        }

        @Override
        public void on40() {
            if (null != statusListener) statusListener.on40();
        }
    }

    /**
     * Polls the burn percent after the status loop reports "32". Its constructor reports
     * onPercentStart at once. Each execute then sleeps and sends a request, and the callback calls
     * execute again until progress ends, failures reach the limit, or an abort is seen.
     */
    private static class CheckingUpdatePercentTask {

        private final static int SLEEP_STEP = 500;
        private final static int MAX_PERCENT_TIMEOUT_COUNT = 4;

        /**
         * Both start at -1, so the first response can only end polling by being 100 itself.
         * lastProgress holds the previous response's value.
         */
        private int lastProgress = -1;
        private int curProgress = -1;

        private int percentTimeoutCount = 0;
        private DeviceItem deviceItem;
        private OnUpdateStatusListener statusListener;

        public CheckingUpdatePercentTask(DeviceItem deviceItem, OnUpdateStatusListener listener) {
            this.deviceItem = deviceItem;
            statusListener = listener;
            if (null != statusListener) statusListener.onPercentStart();
        }

        public synchronized void execute() {

            // Unlike the status task, an abort seen here ends polling without notifying the
            // listener.
            if (isAborted) return;
            try {
                Thread.sleep(SLEEP_STEP);
            } catch (Exception e) {
            }

            onUpdatePercentChecking(deviceItem, percentListener);
            // Reports onAbortUpgrade if the flag is set once the request has been issued; the
            // callback itself returns on abort without reporting.
            if (isAborted && null != statusListener) {
                statusListener.onAbortUpgrade();
            }
        }


        final IOkHttpRequestCallback percentListener = new IOkHttpRequestCallback() {
            @Override
            public void onSuccess(OkHttpResponseItem result) {
                super.onSuccess(result);
                if (result == null) {
                    onFailure(new Exception("err"));
                    return;
                }

                String temp = "";
                try {
                    temp = new String(result.bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Logv("onUpdatePercent ok...... " + temp);

                if (isAborted) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(temp);
                    // An object without a progress field reports nothing and simply re-polls,
                    // still resetting the failure count below.
                    if (obj.has("progress")) {
                        int progress = obj.getInt("progress");
                        lastProgress = curProgress;
                        curProgress = progress;
                        // Reaching 100 ends polling and reports 100 exactly once per poll.
                        // Example: responses 40, 100 give onPercent(40), then onPercent(100) and
                        // stop. A -100 (the write failed) is reported once and ends polling too.
                        if (lastProgress == 100 || curProgress == 100) {
                            if (null != statusListener) statusListener.onPercent(100);
                            return;
                        } else {
                            if (null != statusListener) statusListener.onPercent(progress);
                            if (progress == -100) return;
                        }
                    }
                    // A response read through counts as contact, so the failure counter resets.
                    percentTimeoutCount = 0;
                    execute();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // A JSON parse error uses the same counter as network failures and, like
                    // them, re-polls until the limit.
                    percentTimeoutCount++;
                    if (percentTimeoutCount >= MAX_PERCENT_TIMEOUT_COUNT) {
                        Logv("onUpdatePercent failed...... ");
                        if (null != statusListener) statusListener.onPercentFailed();
                    } else {
                        execute();
                    }
                }

            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                e.printStackTrace();
                percentTimeoutCount++;
                // Example: failure, failure, parse error, failure reaches 4 and ends polling with
                // onPercentFailed.
                if (percentTimeoutCount >= MAX_PERCENT_TIMEOUT_COUNT) {
                    if (null != statusListener) statusListener.onPercentFailed();
                } else {
                    execute();
                }
            }
        };
    }

    /**
     * 請求百分比
     */
    private static void onUpdatePercentChecking(DeviceItem deviceItem, IOkHttpRequestCallback okHttpRequestCallback) {
        // Builds the request from the device's IP and security setting, gets the percent URL and
        // sends a GET with default headers through the client chosen for that request. The result
        // arrives only through the callback. A null device status throws NullPointerException in
        // the caller's thread.
        RequestItem requestItem = new RequestItem.Builder()
                .setIp(deviceItem.getDevStatus().getIP())
                .setSecurity(deviceItem.getDevStatus().getSecurity())
                .build();
        String url = RequestUrls.mvRomBurnPrecentUrl(requestItem);
        List<BaseHttpClient.Header> headers = NetworkConfig.getDefaultHeaders();

        BaseHttpClient httpClient = BaseHttpClient.selectClient(requestItem);
        httpClient.getWithHeaders(headers, url, okHttpRequestCallback);
    }

    /**
     * 請求開始更新
     */
    private static void onUpdateStart(DeviceItem deviceItem, IOkHttpRequestCallback okHttpRequestCallback) {
        // Same request building as onUpdatePercentChecking, sent to the start URL; its callback is
        // the one set up in onUpdate.
        RequestItem requestItem = new RequestItem.Builder()
                .setIp(deviceItem.getDevStatus().getIP())
                .setSecurity(deviceItem.getDevStatus().getSecurity())
                .build();
        String url = RequestUrls.mvRemoteUpdateStartUrl(requestItem);
        List<BaseHttpClient.Header> headers = NetworkConfig.getDefaultHeaders();

        BaseHttpClient httpClient = BaseHttpClient.selectClient(requestItem);
        httpClient.getWithHeaders(headers, url, okHttpRequestCallback);
    }

    /**
     * 請求更新狀態
     */
    private static void onUpdateStatusChecking(DeviceItem deviceItem, IOkHttpRequestCallback callback) {
        // Same pattern against the status URL; CheckingUpdateStatusTask.execute calls it once per
        // poll.
        RequestItem requestItem = new RequestItem.Builder().setIp(deviceItem.getDevStatus().getIP())
                .setSecurity(deviceItem.getDevStatus().getSecurity()).build();
        String url = RequestUrls.mvRemoteUpdateStatusUrl(requestItem);
        List<BaseHttpClient.Header> headers = NetworkConfig.getDefaultHeaders();

        BaseHttpClient httpClient = BaseHttpClient.selectClient(requestItem);
        httpClient.getWithHeaders(headers, url, callback);
    }
}
