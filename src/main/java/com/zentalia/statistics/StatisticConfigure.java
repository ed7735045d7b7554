/*
 * Records app analytics events and uploads encrypted log archives to S3, with all state held in
 * static fields behind the one-time `init` call. `init` turns reporting on, builds the database
 * helper and the single instance, starts a 15-minute retry timer and registers the device with the
 * server. The server's reply sets the collection switch, the enabled levels and the upload
 * credentials. Immediate events go out one by one and are stored only when sending fails. Delayed
 * events and BLE connection models are stored first and sent in batches later. The timer,
 * token-expiry handling and upload failures all feed rows back through the same database so that
 * later passes resend them.
 */
package com.zentalia.statistics;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zentalia.statistics.bean.BLEConnectModel;
import com.zentalia.statistics.bean.DeviceBackData;
import com.zentalia.statistics.bean.EmailMsg;
import com.zentalia.statistics.bean.EventBackData;
import com.zentalia.statistics.bean.InitDeviceBean;
import com.zentalia.statistics.bean.LocalEventData;
import com.zentalia.statistics.bean.UpLoadMessage;
import com.zentalia.statistics.bean.UploadLogData;
import com.zentalia.statistics.model.OnGetUpLoadMessageListener;
import com.zentalia.statistics.model.OnUpDeviceListener;
import com.zentalia.statistics.model.OnUpEventListener;
import com.zentalia.statistics.model.OnUpEventsListener;
import com.zentalia.statistics.model.OnUpLoadLogListener;
import com.zentalia.statistics.model.StatisticModel;
import com.zentalia.statistics.utils.Constants;
import com.zentalia.statistics.utils.DBHelper;
import com.zentalia.statistics.utils.LogUtils;
import com.zentalia.statistics.utils.StatisticsAESHelper;
import com.zentalia.statistics.utils.StatisticsDBHelper;
import com.zentalia.statistics.utils.ToolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method other than the constructor and the two app hooks is static, and the single instance
 * mainly owns the activity lifecycle callbacks, so callers use the static methods once `init` has
 * run.
 */
public class StatisticConfigure {
    /**
     * Both versions are copied from `Constants` in the constructor: this one goes into every
     * event's JSON, the `_info` one into the device registration bean.
     */
    private static int formatVersion;//数据格式版本
    private static int formatVersion_info;//数据格式版本
    /**
     * Assigned through `this.application` in the constructor, so it is set only when the first
     * instance is built.
     */
    private static Application application;
    /**
     * Rebuilt on every `init` call, even when the instance already exists.
     */
    private static StatisticsDBHelper statisticsDBHelper;
    private static StatisticModel statisticModel;
    private static Gson gson;
    private PackageInfo pi;
    private static String versionCode;
    private static String appname;
    private static StatisticConfigure instance;
    /**
     * Overwritten by each `init` call and sent inside every `InitDeviceBean`.
     */
    public static String mappId = "";
    public static String sdkVersion = "1.1";
    private static final String SECOND_TAG = "StatisticConfigure";
    /**
     * 15 × 60 × 1000 = 900000 ms, the period of `myTimerRun`.
     */
    public static final long GET_FAIL_TIME = 900000L;//15分钟
    /**
     * Compared with `>=`, so the 50th stored delayed event is the one that triggers a batch.
     */
    public static final int SAVE_COUNT = 50;//50条保存一次

    /**
     * Built with the no-argument constructor when the class loads, so it binds to the looper of
     * the loading thread, and the timer runs there.
     */
    private static Handler TimerHandler = new Handler();//定时任务

    /**
     * Set in `init` before anything else; each public entry point returns early while it is false.
     */
    private static boolean isInIt;//是否初始化成功
    /**
     * Starts true and is replaced by the server's collect flag (1 means collect) in
     * `initAppByDevices` and `reGetAwsMsg`.
     */
    private static boolean isCollect = true;//是否采集

    /**
     * It reschedules itself after each run, even when `getFaliReport` throws, so once `init` posts
     * it, it repeats every `GET_FAIL_TIME` for the life of the process.
     */
    private static Runnable myTimerRun = new Runnable() {//定时重新上传失败数据的任务
        @Override
        public void run() {
            try {
                getFaliReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
            TimerHandler.postDelayed(this, GET_FAIL_TIME);//延时GET_FAIL_TIME时间重新获取失败未上传的数据
        }
    };

    /**
     * Runs once, from the first `init`. On a launch with no stored UUID it writes a new value from
     * `randomHexString(16)` and sends no `openApp` event; on later launches it reports `openApp`.
     * Either way it registers the lifecycle callbacks.
     */
    private StatisticConfigure(Application application) {
        this.application = application;
        statisticModel = new StatisticModel(application);
        gson = new Gson();
        PackageManager pm = application.getPackageManager();
        try {
            pi = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        formatVersion_info = Constants.FORMATVERSION_INFO;
        formatVersion = Constants.FORMATVERSION;
        // Kept as a String by appending an empty string, since the registration bean takes text.
        versionCode = pi.versionCode + "";
        int labelRes = pi.applicationInfo.labelRes;
        // The app label is resolved from its resource ID and reused as a directory name in
        // `beginUpload` and as a parameter of every server call.
        appname = application.getResources().getString(labelRes);
        Log.d("STATISTICS_TAG","StatisticConfigure appname="+appname);
        String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
        // `onAppStart` runs here, before `initAppByDevices`, so the `openApp` event is filtered by
        // whatever level list and collect flag were stored earlier.
        if (uuid.equals("")) {
            ToolUtils.WriteConfigData(application, "UUID_KEY", ToolUtils.randomHexString(16));
        }else {
            onAppStart();
        }
        // Registered only once, because the constructor runs only while `instance` is null.
        registerActivityLifecycleCallbacks();
    }
    /**
     * Started minus stopped activities; it returns to 0 only when no activity of the app is
     * visible.
     */
    private static int activityCount = 0;

    /**
     * 进程启动时发送数据
     */
    private void onAppStart() {
        // Sent immediately rather than stored, subject to the same level and collect checks as any
        // other event.
        ReportRecord_now("INFO", "openApp", null);
    }
    /**
     * 进程退出时发送数据
     */
    private void onAppStop() {
        // Called from `onActivityStopped` when the visible-activity count reaches zero; nothing
        // sends a matching `openApp` when the app returns.
        ReportRecord_now("INFO", "backgroundApp", null);
    }

    /**
     * 收集ble相关的数据
     *
     * @param bleConnectModel
     */
    public static void AddModule(BLEConnectModel bleConnectModel) {
        // The model is stored before the check, so the `BLEConnectFail` report below picks it up
        // together with every model collected earlier.
        if (!isInIt)return;
        statisticsDBHelper.addUploadModel(bleConnectModel);
        // Only an ERROR model sends at once; other levels wait until a later ERROR or a BLE report
        // flushes them.
        if(bleConnectModel.getLevel().equals("ERROR")){//开始立即上传
            ReportRecord_now("ERROR","BLEConnectFail",null);
        }
    }

    /**
     * 数据在localevent数据库中保存一份
     *
     * @param level
     * @param action
     * @param map
     */
    public static void ReportRecord_delay(String level, String action, Map<String, String> map) {
        // Delayed events make no network call: each is stored with type `delay`, and only when no
        // batch is in flight and at least `SAVE_COUNT` rows are stored are all delayed rows sent
        // together through `reportrecors`.
        if (!isInIt)return;
        try {
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
//        判断是否关闭采集
            if (!isCollect) return;
//        判断此level是否需要上传
            List<String> needloads = ToolUtils.getNeedLoadLevel(application);
            // A null level list drops the event without storing it.
            if (needloads == null) {
                Log.d("STATISTICS_TAG", "StatisticConfigure找不到对应的level");
                return;
            }
            // Only levels in the server-supplied list are kept; with `["ERROR","INFO"]`, a DEBUG
            // call returns here.
            if (!needloads.contains(level)) return;
            // Marks the latest accepted event as delayed, so after a token expiry `reGetAwsMsg`
            // resends the delay rows instead of the now rows.
            isCumulation=true;
            LocalEventData localEventData = new LocalEventData();

            // Unlike `ReportRecord_now`, this JSON carries no level, module or deviceUid keys, and
            // `data` is present only for a non-null map.
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("formatVersion", formatVersion + "");
            eventMap.put("uuid", uuid);
            eventMap.put("origin", "android");
            eventMap.put("currentTime", ToolUtils.getNowTime());
            eventMap.put("action", action);
            if (map != null){
                eventMap.put("data", map);
            }

            localEventData.setReport_content(gson.toJson(eventMap));
            localEventData.setReport_type(report_type_delay);
            // The millisecond timestamp doubles as the key `removeLocalEventData` deletes by, so
            // events stored in the same millisecond carry the same key.
            localEventData.setReport_date(System.currentTimeMillis() + "");
        statisticsDBHelper.addLocalEventData(localEventData);
        // Skipped while a batch is in flight, so overlapping batches are not posted from here; the
        // rows stay stored for the next event or the timer.
        if(!isruning_reports){//如果没有执行上传,就开始判断数据库中的数据是否超过规定阈值,进行立即上传
            List<LocalEventData> localEventDataList = statisticsDBHelper.queryAllLocalEventData(report_type_delay);
            if (localEventDataList.size() >= SAVE_COUNT){
                reportrecors(localEventDataList);
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These two strings are written as each row's report type and used as the query filter when
     * reading rows back.
     */
    private static String report_type_delay = "delay";
    private static String report_type_now = "now";
    private static boolean isruning_reports = false;//是否正在批量上传

    /**
     * True after the last accepted event was delayed and false after it was immediate; read only
     * by `reGetAwsMsg` to pick which rows to resend.
     */
    private static boolean isCumulation = false;
    /**
     * 上传method
     *
     * @param localEventDataList
     */
    private static void reportrecors(List<LocalEventData> localEventDataList) {
        // The flag is set before the request and cleared in each callback. Rows are deleted only
        // on success, so after an error they remain for the timer, and on expiry `reGetAwsMsg`
        // refreshes credentials and resends.
        isruning_reports = true;
        List<String> saveJsons = getSaveJsonsByLocalEvent(localEventDataList);
        if (statisticModel != null)
            statisticModel.reportEvents(saveJsons, new OnUpEventsListener() {
                @Override
                public void onError(String errorMsg) {
                    LogUtils.d("STATISTICS_TAG", "StatisticConfigure"+"errorMsg="+ errorMsg);
                    isruning_reports = false;//上传完毕
                }

                @Override
                public void onExpire(List<String> errorMsg) {
                    reGetAwsMsg(errorMsg);
                    isruning_reports = false;//上传完毕
                }

                @Override
                public void onSuccess(EventBackData eventBackData) {
                    LogUtils.d("STATISTICS_TAG", "StatisticConfigure success" );
                    // Deletes exactly the rows that were sent, by their report-date key; events
                    // stored while the batch was in flight are not in this list and stay for a
                    // later pass.
                    for (LocalEventData localEventData:localEventDataList){
                        LogUtils.d("KKLLKKL","localEventData.getReport_date()2="+localEventData.getReport_date()+"content2="+localEventData.getReport_content());
                        statisticsDBHelper.removeLocalEventData(localEventData.getReport_date());
                    }
                    isruning_reports = false;//上传完毕
                }
            });
    }
    /**
     * 上传日志到S3
     *
     * @param params
     * @param onUpLoadLogListener 上传结果监听器
     */
    public static void beginUpload(final Map<String, String> params, final OnUpLoadLogListener onUpLoadLogListener) {
        // Unlike `upload`, this method calls the listener without a null check, so callers must
        // pass one. The `params` map must also be mutable, because a confirmation ID is put into
        // it.
        if (!isInIt){
            onUpLoadLogListener.onFaile(new Exception("埋点未打开"));
            return;
        }

        try {
            final UploadLogData uploadLogData = new UploadLogData();

            // 随机生成一个confirmationID: 两个字节
            int confirmationID = (int) (Math.random() * 65535 + 1);
            params.put("confirmationID", Integer.toHexString(confirmationID));

            // Serialized after the confirmation ID is added, so the stored parameters that
            // `upload` and later retries decode carry the same ID.
            uploadLogData.setUpload_params(gson.toJson(params));
            if (params.get("FILE_PATH") == null || params.get("FILE_PATH").equals("")) {
                onUpLoadLogListener.onFaile(new Exception("上传文件路径不能为空！"));
                return;
            }
            //创建各个目录
            String baseDirPath = Constants.AppDir + File.separator + appname + File.separator + "S3Logs" + File.separator + params.get("uuid") + File.separator + params.get("logType") + File.separator + System.currentTimeMillis();
            final String zipFilePath = baseDirPath + File.separator + "zip" + File.separator + "log.zip";
            final String newFilePath = baseDirPath + File.separator + "encrypt" + File.separator;
            // The source file is copied first so encryption changes only the copy, never the
            // caller's file.
            if (ToolUtils.copy(params.get("FILE_PATH"), newFilePath)) {
                //加密新拷贝的文件
                StatisticsAESHelper aesHelper = new StatisticsAESHelper();
                // If encryption fails, the listener is notified and nothing is zipped or uploaded.
                try {
                    aesHelper.encrypt(newFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    onUpLoadLogListener.onFaile(new Exception("文件加密失败"));
                    return;
                }
                // Zipping and uploading run on a new thread, so failures from this point reach the
                // listener from that thread.
                Runnable runnableZip = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ToolUtils.makeZIP(newFilePath, zipFilePath)) {                        //加密后的文件进行压缩
                                uploadLogData.setUpload_file_path(zipFilePath);
                                upload(uploadLogData, onUpLoadLogListener, 0);
                            } else {
                                onUpLoadLogListener.onFaile(new Exception("文件压缩失败"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onUpLoadLogListener.onFaile(new Exception("文件压缩失败1"));
                        }
                    }
                };
                new Thread(runnableZip).start();
            } else {
                onUpLoadLogListener.onFaile(new Exception("文件拷贝失败"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            onUpLoadLogListener.onFaile(e);
        }
    }

    /**
     * Each attempt asks the server for fresh upload details (credentials, bucket, key, download
     * URL) before sending. It is called from `beginUpload` with `retryCount` 0, from itself with
     * 1, and from the timer with a null listener, which is why every listener call here is
     * guarded.
     */
    private static void upload(final UploadLogData uploadLogData, final OnUpLoadLogListener onUpLoadLogListener, final int retryCount) {
        String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
        if (statisticModel != null) {
            // An absent name is replaced with "unknow" before the server request.
            if (appname == null) appname = "unknow";
            statisticModel.getUpMessage(appname, uploadLogData.getUpload_params(), uuid, new OnGetUpLoadMessageListener() {
                @Override
                public void onSuccess(final UpLoadMessage upLoadMessage) {
                    try {
                        BasicSessionCredentials credentials = new BasicSessionCredentials(upLoadMessage.getApi().getData().getId(), upLoadMessage.getApi().getData().getCert(), upLoadMessage.getApi().getData().getToken());
                        //构造AmazonS3Client实例
                        AmazonS3Client s3 = new AmazonS3Client(credentials);
                        // When the system property is set, it replaces the client's default
                        // endpoint; otherwise the SDK default is used.
                        String s3Endpoint = System.getProperty("zentalia.statistics.s3");
                        if (s3Endpoint != null) {
                            s3.setEndpoint(s3Endpoint);
                        }
                        //初始化 TransferUtility
                        TransferUtility transferUtility = new TransferUtility(s3, application);
                        final File file = new File(uploadLogData.getUpload_file_path());
                        LogUtils.e("STATISTICS_TAG", "StatisticConfigure----file.exists()----" + file.exists());
                        LogUtils.e("STATISTICS_TAG", "StatisticConfigure----getUpload_file_path----" + uploadLogData.getUpload_file_path());
                        // A missing zip is reported to the server as result "0" and is not stored
                        // for retry.
                        if (!file.exists() || !file.isFile()) {
                            if (onUpLoadLogListener != null) {
                                onUpLoadLogListener.onFaile(new Exception("log文件找不到"));
                            }
                            reportUploadLogs("0", upLoadMessage.getApi().getData().getFileKey());
                            return;
                        }

                        LogUtils.e("STATISTICS_TAG", "StatisticConfigure----getUpload_file_path----" + uploadLogData.getUpload_file_path());
                        // The parameters are decoded back from JSON because stored records from
                        // the timer carry only the serialized string.
                        final Map<String,String> upParams = gson.fromJson(uploadLogData.getUpload_params(), new TypeToken<Map<String, String>>(){}.getType());
                        TransferObserver observer;
                        // Email metadata is attached only on the first attempt; the retry passes 1
                        // and uploads the bare file.
                        if (upParams.get("EMAIL_MSG") != null && retryCount != 1) {
                            try{
                                //s3上传 需要发邮件
                                ObjectMetadata objectMetadata = convertEmailMsg(upLoadMessage,upParams.get("confirmationID"),upParams.get("EMAIL_MSG"));
                                observer = transferUtility.upload(upLoadMessage.getApi().getData().getBucketName(),
                                        upLoadMessage.getApi().getData().getFileKey(), file, objectMetadata);
                            }catch (Exception e){
                                e.printStackTrace();
                                if (onUpLoadLogListener != null) {
                                    onUpLoadLogListener.onFaile(new Exception("邮件内容格式有问题"));
                                }
                                observer = transferUtility.upload(upLoadMessage.getApi().getData().getBucketName(),
                                        upLoadMessage.getApi().getData().getFileKey(), file);
                            }
                        }else {
                            observer = transferUtility.upload(upLoadMessage.getApi().getData().getBucketName(),
                                    upLoadMessage.getApi().getData().getFileKey(), file);
                        }
                        LogUtils.e("STATISTICS_TAG", "StatisticConfigure----file----" + uploadLogData.getUpload_file_path());
                        //使用observer 获取上传任务的状态
                        observer.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                LogUtils.e("STATISTICS_TAG", "StatisticConfigure--onStateChanged---state--" + state);

                                // On completion it reports "1", deletes the zip, drops any stored
                                // retry record for this path and hands back the confirmation ID
                                // and download URL.
                                if (TransferState.COMPLETED == state) {
                                    reportUploadLogs("1", upLoadMessage.getApi().getData().getFileKey());
                                    file.delete();
                                    statisticsDBHelper.removeUploadData(uploadLogData.getUpload_file_path());
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("confirmationID", upParams.get("confirmationID") + "");
                                    map.put("downloadUrl", upLoadMessage.getApi().getData().getDownloadUrl());
                                    if (onUpLoadLogListener != null) {
                                        onUpLoadLogListener.onSuccess(map);
                                    }
                                } else if (TransferState.FAILED == state) {
                                    if (onUpLoadLogListener != null) {
                                        onUpLoadLogListener.onFaile(new Exception("log文件上传失败failed"));
                                    }
                                    reportUploadLogs("0", upLoadMessage.getApi().getData().getFileKey());
                                    statisticsDBHelper.addUploadData(uploadLogData);
                                    // retryCount counts the retries: 0 on the first attempt, 1
                                    // on the retry. The retry skips the email metadata, and
                                    // because it passes 1 a second failure does not recurse again.
                                    if (retryCount != 1) {//首次失败后不带邮件信息再重试一次
                                        upload(uploadLogData, onUpLoadLogListener, 1);
                                    }
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            }

                            // Transfer errors are reported but, unlike FAILED, are neither stored
                            // nor retried.
                            @Override
                            public void onError(int id, Exception ex) {
                                ex.printStackTrace();
                                if (onUpLoadLogListener != null) {
                                    onUpLoadLogListener.onFaile(ex);
                                }
                                reportUploadLogs("0", upLoadMessage.getApi().getData().getFileKey());
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (onUpLoadLogListener != null) {
                            onUpLoadLogListener.onFaile(e);
                        }
                    }
                }

                @Override
                public void onFaile(Exception exception) {
                    if (onUpLoadLogListener != null) {
                        onUpLoadLogListener.onFaile(exception);
                    }
                }
            });
        }
    }


    /**
     * The server's S3 metadata list supplies three key names in order (content, subject,
     * recipients). `EMAIL_MSG`, after "json=" is stripped, is parsed into name/value parameters,
     * and each matching value is Base64-encoded without line wrapping under its key. For example,
     * a content of "Hi" with ID "8000" becomes
     * "ConfirmationID:8000\n\nHi\n\n\nDownloadUri:|downloadUrl|" before encoding. An empty
     * recipients value is left out.
     */
    private static ObjectMetadata convertEmailMsg(UpLoadMessage upLoadMessage,String confirmationID,String emailJson){
        try {
            Map<String,String> dataMap = new HashMap<>();
            ObjectMetadata objectMetadata = new ObjectMetadata();
            String content = upLoadMessage.getApi().getData().getS3Metadata().get(0);
            String subject = upLoadMessage.getApi().getData().getS3Metadata().get(1);
            String recipients = upLoadMessage.getApi().getData().getS3Metadata().get(2);
            emailJson = emailJson.replace("json=","");
            EmailMsg emailMsg = gson.fromJson(emailJson, EmailMsg.class);
            for (int i=0;i<emailMsg.getParameter().size();i++){
                EmailMsg.ParameterBean parameterBean = emailMsg.getParameter().get(i);
                if (parameterBean.getName().equals("content")){
                    String content_msg = "ConfirmationID:"+confirmationID+"\n\n";
                    content_msg += parameterBean.getValue()+ "\n\n";
                    content_msg += "\nDownloadUri:"+"|downloadUrl|";
                    dataMap.put(content, android.util.Base64.encodeToString(content_msg.getBytes(), android.util.Base64.NO_WRAP));
                }
                if (parameterBean.getName().equals("subject")){
                    dataMap.put(subject, android.util.Base64.encodeToString(parameterBean.getValue().getBytes(), android.util.Base64.NO_WRAP));
                }
                if (parameterBean.getName().equals("recipients") && !parameterBean.getValue().equals("")){
                    dataMap.put(recipients, android.util.Base64.encodeToString(parameterBean.getValue().getBytes(), android.util.Base64.NO_WRAP));
                }
            }
            objectMetadata.setUserMetadata(dataMap);
            return objectMetadata;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The order matters: `isInIt` and the database helper are set before the constructor, so its
     * `openApp` report passes the guard and can store the event on failure. Later calls update
     * `mappId`, re-register the device and recheck leftover models, but keep the instance and the
     * timer, whose first run comes after 10000 ms.
     */
    public static StatisticConfigure init(Application application, String mappId) {//初始化:入口
        isInIt = true;
        statisticsDBHelper = new StatisticsDBHelper(DBHelper.me(application));
        if (instance == null) {
            instance = new StatisticConfigure(application);
            TimerHandler.postDelayed(myTimerRun, 10000);
        }
        StatisticConfigure.mappId = mappId;
        initAppByDevices();
        getFailUploadModel();
        return instance;
    }

    /**
     * Registers this device and applies the reply: a message containing "success" sets the collect
     * flag, saves the credential data and stores the enabled levels. Errors are ignored, so
     * previously stored settings stay in force.
     */
    private static void initAppByDevices() {
        try {
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
            //判断aws是否过期
            ToolUtils.isExpire(application);
            InitDeviceBean initDeviceBean = new InitDeviceBean("android", versionCode, appname, Build.VERSION.RELEASE, Build.MODEL, uuid, formatVersion_info, sdkVersion, mappId);
            String json = gson.toJson(initDeviceBean);
            LogUtils.d("STATISTICS_TAG", "StatisticConfigurejsonjson=" + json);
            statisticModel.initDevice(appname, json, uuid, new OnUpDeviceListener() {
                @Override
                public void onSuccess(DeviceBackData deviceBackData) {
                    try {
                        if (deviceBackData != null && deviceBackData.getMessage() != null && deviceBackData.getMessage().contains("success")) {
                            DeviceBackData.ApiBean.DataBean dataBean;
                            dataBean = deviceBackData.getApi().getData();
                            if (dataBean == null) return;
                            isCollect = dataBean.getXZentaliaCollect() == 1;
                            ToolUtils.SaveAwsMsg(application, deviceBackData.getApi().getData());
                            if (dataBean.getAppLevel() != null) {
                                // The level list arrives as a JSON string array, for example
                                // `["ERROR","INFO"]`, and is parsed before being stored.
                                List<String> appLevels = gson.fromJson(dataBean.getAppLevel(), new TypeToken<List<String>>() {
                                }.getType());
                                LogUtils.d("STATISTICS_TAG", "StatisticConfiguredataBean.getAppLevel()=" + dataBean.getAppLevel());
                                ToolUtils.setNeedLoadLevel(application, appLevels);
                            } else {
                                LogUtils.d("STATISTICS_TAG", "StatisticConfigure云端没有返回applevel");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e("STATISTICS_TAG", "StatisticConfiguree=" + e);
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(String errorMsg) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BLE models still stored at start-up were never flushed in the previous process. Adding an
     * ERROR `appKill` model makes `AddModule` send `BLEConnectFail` with all stored models,
     * including this one, and clear them when ERROR is an enabled level.
     */
    private static void getFailUploadModel(){
        Log.d("STATISTICS_TAG", "StatisticConfiguregetFailUploadModel "+"执行了");
        List<BLEConnectModel> bleConnectModels = statisticsDBHelper.queryAllModelData();
        if (bleConnectModels != null && bleConnectModels.size() > 0){
            Log.d("STATISTICS_TAG", "StatisticConfiguregetFailUploadModel "+"存在未上传的model");
            BLEConnectModel bleConnectModel = new BLEConnectModel();
            bleConnectModel.setLevel("ERROR");
            bleConnectModel.setModule("appKill");
            bleConnectModel.setPayload(ToolUtils.getNowTime());
            AddModule(bleConnectModel);
        }
    }

    /**
     * Immediate rows that failed earlier are resent as one batch even when there is only one.
     * Delayed rows are sent only once they reach `SAVE_COUNT`. Each failed log upload is retried
     * with no listener and `retryCount` 0, so email metadata is attached again.
     */
    private static void getFaliReport(){//getFail_reports每15分种调用一次
        if (!isInIt)return;
        LogUtils.d("STATISTICS_TAG", "StatisticConfiguregetFaliReport");
        List<LocalEventData> localEventDataList = statisticsDBHelper.queryAllLocalEventData("now");
        List<LocalEventData> delayEventDataList = statisticsDBHelper.queryAllLocalEventData(report_type_delay);
        List<UploadLogData> uploadLogDataList = statisticsDBHelper.queryAllUploadData();
        if (localEventDataList.size()>0){
            reportrecors(localEventDataList);
        }
        if (delayEventDataList.size() >= SAVE_COUNT){
            reportrecors(delayEventDataList);
        }
        for (int i = 0; i < uploadLogDataList.size(); i++) {
            upload(uploadLogDataList.get(i), null, 0);
        }
    }

    /**
     * Result "1" means the file reached S3 and "0" means it did not; the outcome goes out at once
     * as an INFO `uploadLog` event.
     */
    private static void reportUploadLogs(String result, String fileKey) {
        if (!isInIt)return;
        String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
        Map<String, String> map = new HashMap<>();
        map.put("uuid", uuid);
        map.put("fileKey", fileKey);
        map.put("result", result);
        ReportRecord_now("INFO", "uploadLog", map);
    }

    /**
     * Filters like the delayed path, but sends at once and stores the event only if sending fails.
     * For BLE actions it attaches every stored model under `data.payload`, takes the module from
     * the last stored model and the deviceUid from the saved current device, then clears the
     * models before sending.
     */
    public static void ReportRecord_now(String level, String action, Map<String, String> map) {
        if (!isInIt){
            LogUtils.e("STATISTICS_TAG", "埋点没有打开");
            return;
        }

        try{
            if (!isCollect) return;
        List<String> needloads = ToolUtils.getNeedLoadLevel(application);
        if (needloads == null) {
            Log.d("STATISTICS_TAG", "StatisticConfigure获取不到对应的level");
            return;
        }
        Log.d("STATISTICS_TAG", "StatisticConfigureneedloads.size=" + needloads.size());
        if (!needloads.contains(level)) return;
        LocalEventData localEventData = new LocalEventData();
        // Marks the latest accepted event as immediate, so `reGetAwsMsg` resends the now rows
        // after an expiry.
        isCumulation=false;
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("formatVersion", formatVersion + "");
            eventMap.put("uuid", ToolUtils.ReadConfigStringData(application, "UUID_KEY", ""));
            eventMap.put("origin", "android");
            eventMap.put("currentTime", ToolUtils.getNowTime());
            eventMap.put("action", action);
            eventMap.put("level", level);
            if (action.equals("BLEConnectSuccess") || action.equals("BLEConnectFail")) {
                List<BLEConnectModel> bleConnectModels = statisticsDBHelper.queryAllModelData();
                List<String> levels = statisticsDBHelper.queryAllModelLevel();
                Map<String, List<BLEConnectModel>> detailmap = new HashMap<>();
                detailmap.put("payload", bleConnectModels);
                String modelName = statisticsDBHelper.queryLastModule();
                // Any stored WARNING model overrides the caller's level; for example,
                // `BLEConnectFail` called with ERROR, over stored models [ERROR, WARNING], is sent
                // as WARNING.
                if (levels.contains("WARNING")) {
                    eventMap.put("level", "WARNING");
                }
                eventMap.put("module", modelName);
                eventMap.put("deviceUid", ToolUtils.getNowOptionDevice(application));
                eventMap.put("data", detailmap);
                // The models are removed before sending, so if sending fails they survive only
                // inside the stored event JSON.
                statisticsDBHelper.removeUploadModel();
            } else {
                eventMap.put("module", "");
                if (map != null) {
                    eventMap.put("data", map);

                    // A caller's `deviceID` entry is copied to `deviceUid`; otherwise an empty
                    // string is sent.
                    if (map.containsKey("deviceID")) {
                        eventMap.put("deviceUid", "" + map.get("deviceID"));
                    } else {
                        eventMap.put("deviceUid", "");
                    }
                }else {
                    eventMap.put("deviceUid", "");
                }
            }

        localEventData.setReport_content(gson.toJson(eventMap));
        localEventData.setReport_type(report_type_now);
        localEventData.setReport_date(System.currentTimeMillis() + "");
        reportRecord(localEventData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one event. On success its report-date row is deleted; on error it is stored for the
     * timer's batch resend.
     */
    private static void reportRecord(final LocalEventData localEventData) {
        if (statisticModel != null) {
            statisticModel.reportEvent(localEventData.getReport_content(), new OnUpEventListener() {
                @Override
                public void onSuccess(EventBackData eventBackData) {
                    // 上传成功,需要去掉此次数据
                    statisticsDBHelper.removeLocalEventData(localEventData.getReport_date());
                    LogUtils.d("STATISTICS_TAG", "StatisticConfigure success" );
                }

                @Override
                public void onError(String errorMsg) {
                    statisticsDBHelper.addLocalEventData(localEventData);
                    LogUtils.d("STATISTICS_TAG", "StatisticConfigure error" );
                }

                @Override
                public void onExpire(String errorMsg) {
                    // Stored first: reGetAwsMsg resends what it finds in the database.
                    statisticsDBHelper.addLocalEventData(localEventData);
                    reGetAwsMsg(errorMsg);
                }
            });
        }
    }

    /**
     * The saved ID becomes the `deviceUid` of later BLE reports built in `ReportRecord_now`.
     */
    public static void SetNowOptionDevice(String deviceID) {
        if (!isInIt)return;
        ToolUtils.setNowOptionDevice(application, deviceID);
    }

    /**
     * Re-registers the device to obtain fresh credential data, then resends stored rows. After a
     * delayed event, all delay rows go as one batch whatever their count. Otherwise the now rows
     * go: for example, three rows as a batch, one row singly, and none means nothing is sent.
     */
    public static void reGetAwsMsg(final Object expireMsg) {
        if (!isInIt)return;
        try {
            String uuid = ToolUtils.ReadConfigStringData(application, "UUID_KEY", "");
            InitDeviceBean initDeviceBean = new InitDeviceBean("android", versionCode, appname, Build.VERSION.RELEASE, Build.MODEL, uuid, formatVersion_info, sdkVersion, mappId);
            String json = gson.toJson(initDeviceBean);
            statisticModel.initDevice(appname, json, uuid, new OnUpDeviceListener() {
                @Override
                public void onSuccess(DeviceBackData deviceBackData) {
                    try {
                        if (deviceBackData != null && deviceBackData.getMessage() != null && deviceBackData.getMessage().contains("success")) {
                            final List<LocalEventData> localEventDataList;
                            DeviceBackData.ApiBean.DataBean dataBean = deviceBackData.getApi().getData();
                            if (dataBean != null) {
                                isCollect = dataBean.getXZentaliaCollect() == 1;
                                ToolUtils.SaveAwsMsg(application, deviceBackData.getApi().getData());
                                if (isCumulation) {//如果需要上传全部的数据
                                    localEventDataList = statisticsDBHelper.queryAllLocalEventData(report_type_delay);
                                } else {//上传最新的数据
                                    localEventDataList = statisticsDBHelper.queryAllLocalEventData(report_type_now);
                                    if (localEventDataList.size() > 1) {
                                        reportrecors(localEventDataList);
                                    } else if (localEventDataList.size() == 1) {
                                        reportRecord(localEventDataList.get(0));
                                    }
                                    return;
                                }
                                reportrecors(localEventDataList);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMsg) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The output order matches the input rows, and only each row's stored JSON content is sent.
     */
    private static List<String> getSaveJsonsByLocalEvent(List<LocalEventData> localEventDataList) {
        List<String> jsons = new ArrayList<>();
        for (int i = 0; i < localEventDataList.size(); i++) {
                jsons.add(localEventDataList.get(i).getReport_content());
        }
        return jsons;
    }

    /**
     * The count only works if these callbacks exist before the first activity starts, so `init`
     * must be called before any activity is started.
     */
    private void registerActivityLifecycleCallbacks() {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    activityCount++;
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    activityCount--;
                    // For example: A starts (1), B starts (2), A stops (1), B stops (0), and
                    // `backgroundApp` is sent. Moving between activities keeps the count above
                    // zero and sends nothing.
                    if (activityCount == 0 && instance != null) {
                        instance.onAppStop();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }
}
