/*
 * Holds shared constants for the statistics code: storage keys, the log tag, log level names,
 * endpoint URLs and a storage path. The two upload URLs read the system property
 * zentalia.statistics.host, falling back to a default host. All of these static finals, including
 * the external storage path, are fixed once when the class loads.
 */
package com.zentalia.statistics.utils;

import android.os.Environment;

public class Constants {
    public static final int FORMATVERSION = 2;
    public static final int FORMATVERSION_INFO = 1;


    //数据上传接受数据 和 默认数据up 的key
    public static final String EMAIL_MSG = "EMAIL_MSG";
    //数据上传接受数据 和 默认数据up 的key
    public static final String AWS_MSG = "AWS_MSG";

    //appid 和 UID 存取key
    public static final String OPTION_DEVICE_UID = "OPTION_DEVICE_UID";

    //接口地址

    public static final String GET_UPLOAD_MSG_URL = System.getProperty("zentalia.statistics.host", "https://api.statistics.example") + "/datav2/log/upload";
    /**
     * Device-info endpoint used by initDevice; it is signed by ZentaLiaInterceptor like the
     * upload-config call.
     */
    public static final String URL_UP_DEVICEINFO1 = System.getProperty("zentalia.statistics.host", "https://api.statistics.example") + "/datav2/app/device/info";

    /**
     * Storage key, like the other plain string keys here, whose text is only an identifier and is
     * never parsed.
     */
    public static final String APPCONFIG1 = "LOCAL_CONFIG";


    public static final String DOWNLOAD_URL = "downloadUrl";

    public static final String GET_APP_CONFIG_URL = "https://cloudtest.statistics.example/config/appConfig";

    public static final String APPCONFIG = "EVENT_CONFIG";

    /**
     * Log tag used by StatisticModel; each class adds its own prefix to the message text.
     */
    public static final String STATISTICS_TAG = "STATISTICS_TAG";

    public static final String NEED_LEVEL = "NEED_LEVEL";

    //上传文件 下载地址 key
    public static final String CONFIRMATIONID = "confirmationID";

    /**
     * Same text that StatisticModel passes literally as the origin to ZentaLiaInterceptor.
     */
    public static final String OSTYPE = "android";

    public static final String FILE_PATH = "FILE_PATH";

    //日志等级
    public static final String LEVEL_DEBUG = "DEBUG"; //程序调试、跟踪信息
    public static final String LEVEL_WARNING = "WARNING"; //警告性错误，配置文件不可用
    public static final String LEVEL_INFO = "INFO"; //程序状态、异常信息、错误信息
    public static final String LEVEL_ERROR = "ERROR"; //失败错误，功能不可用

    /**
     * Key under which a stored UUID is saved and read back.
     */
    public static final String UUID_KEY = "UUID_KEY" ;

    /**
     * 本地保存文件路径
     */
    public static final String AppDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    //版本号
    public static final String SDK_VERSION = "SDK_VERSION";
}
