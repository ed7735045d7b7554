/*
 * Discovers DNS-SD services of one type on the local network and reports each one as added, ready
 * or removed through up to three callbacks. start() opens a browse. Each found name goes either
 * through a database lookup, or through resolve() and then queryRecord(), which add the port, the
 * TXT uuid and the IPv4 address before the service is stored in ServiceManager and announced. In
 * connection mode the service is announced only after a UART connection succeeds. Lost names are
 * reported after a short delay. Going to the background or losing Wi-Fi halts browsing but keeps
 * ServiceManager's list. Returning restarts browsing and checks that list, either by rediscovery
 * within five seconds or by test connections. State is shared through instance fields,
 * ServiceManager, UartManager and ZentaliaConfig's static flags, so setLPServiceConfig belongs
 * before start().
 */
package com.zentalia.bonjour.presenter;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDEmbedded;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDRegistration;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;
import com.github.druk.dnssd.RegisterListener;
import com.github.druk.dnssd.ResolveListener;
import com.zentalia.bonjour.config.ZentaliaConfig;
import com.zentalia.bonjour.db.ZentaliaDatebase;
import com.zentalia.bonjour.manage.CompareTimer;
import com.zentalia.bonjour.manage.ServiceManager;
import com.zentalia.bonjour.manage.UartManager;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.utils.BonjourLog;
import com.zentalia.bonjour.utils.PhoneUtils;
import com.zentalia.bonjour.wifi.IWifiCallback;
import com.zentalia.bonjour.wifi.WifiReceiver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own Wi-Fi listener: the WifiReceiver built in registerReceiver() is given this
 * object and calls back through the IWifiCallback methods below.
 */
public class LPServiceManager implements IWifiCallback {
    private final static String TAG = "LPServiceManager";

    /**
     * Kept as the Application so the receiver is registered and unregistered on the same
     * long-lived context.
     */
    private Application applicationContext;
    /**
     * Set once in the constructor and never cleared, so the dnssd != null checks pass for any
     * constructed manager.
     */
    private DNSSD dnssd;
    /**
     * Handle of the active browse. Null means no browse is running, and together with bBrowing it
     * gates start(), runningForeGround() and runningWifiConnected().
     */
    private DNSSDService browseService;
    /**
     * Maps a service name to its uuid, filled from TXT records or the cache. serviceLost looks the
     * uuid up here because lost events carry only the name, so a name that was never resolved
     * gives a null uuid.
     */
    private Map<String, String> uuidMap = new HashMap<>();
    /**
     * Names seen by the current browse. It is cleared whenever browsing halts, while
     * ServiceManager keeps its entries for the later comparison.
     */
    private Map<String, ZentaLiaService> browseServiceMap = new HashMap<String, ZentaLiaService>();

    /**
     * True while results should be handled. stopBonjour clears it first, so found, resolve and
     * query callbacks that arrive late are ignored.
     */
    private boolean bBrowing = false;
    /**
     * Default type. start() replaces it, and found and lost replies are accepted when their type
     * contains it.
     */
    private String registerType = "_zentalia._tcp";
    private DNSSDService registerService;
    /**
     * Created only when the cache flag is on, either in the constructor or in setLPServiceConfig.
     */
    private ZentaliaDatebase datebase;

    /**
     * Holds the services waiting for confirmation after a return to the foreground or to Wi-Fi.
     * Whichever path removes an entry first triggers LPServiceReady for it.
     */
    private CompareTimer compareTimer;
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes.
     */
    private static final int TIME_STAMP = 1000 * 60 * 5;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction needs a Looper thread such as the main thread. Delayed lost handling runs on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Created lazily by registerReceiver and nulled by unRegister, so a non-null value means it is
     * registered.
     */
    BroadcastReceiver receiver;

    private LPServiceAddCallback iServiceAdd;
    private LPServiceRemoveCallback iServiceRemove;
    private LPServiceCallback iZentaLiaService;

    private static final int APP_BACKGROUND = 0;
    private static final int APP_FOREGROUND = 1;
    /**
     * Only the two lifecycle methods change it. Wi-Fi events are ignored while it is
     * APP_BACKGROUND.
     */
    private int APP_STATE = APP_FOREGROUND;
    private static final int WIFI_DISCONNECTED = 0;
    private static final int WIFI_CONNECTED = 1;
    /**
     * Starts as connected, so an initial connected report from the receiver is treated as a
     * duplicate and dropped.
     */
    private int WIFI_CONNECT_STATE = WIFI_CONNECTED;

    /**
     * These tags prefix log lines and are passed down the discovery chain. Only START_FOREGROUND
     * and START_WIFI_CONNECTED make a rediscovered service count as a confirmation for
     * compareTimer. Matching uses equals, so the exact strings matter, spaces included.
     */
    private static final String START_NORMAL = "start ";
    private static final String START_FOREGROUND = " foreground ";
    private static final String START_WIFI_CONNECTED = " wificonnected ";

    /**
     * 设置ServiceAdd回调方法
     *
     * @param iCallback
     */
    public void setServiceAddCallback(LPServiceAddCallback iCallback) {
        this.iServiceAdd = iCallback;
    }

    /**
     * 设置ServiceRemove回调方法
     *
     * @param iCallback
     */
    public void setServiceRemoveCallback(LPServiceRemoveCallback iCallback) {
        this.iServiceRemove = iCallback;
    }

    /**
     * 设置Service的回调方法
     *
     * @param iCallback
     */
    public void setServiceCallback(LPServiceCallback iCallback) {
        this.iZentaLiaService = iCallback;
    }

    /**
     * 设置打印日志回调
     *
     * @param iCallback
     */
    public void setLogCallback(BonjourLog.BonjourLogCallback iCallback) {
        // Set through a static method of BonjourLog, so the callback is not tied to this instance.
        BonjourLog.setLogCallback(iCallback);
    }

    /**
     * 初始化函数
     *
     * @param context 必须是ApplicationContext
     */
    public LPServiceManager(Context context) {
        this(context, null);
    }

    /**
     * iCallback may be null. The add and remove callbacks start null and are set separately. A
     * non-Application context, or null, throws IllegalArgumentException.
     */
    public LPServiceManager(Context context, LPServiceCallback iCallback) {
        if (context == null || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be your ApplicationContext");
        }
        applicationContext = (Application) context;
        iZentaLiaService = iCallback;
        // A single brand and model pair uses DNSSDEmbedded, and every other device uses
        // DNSSDBindable.
        if (Build.BRAND.equals("samsung") && Build.MODEL.equals("SM-C7100"))
            dnssd = new DNSSDEmbedded(context, 0);
        else
            dnssd = new DNSSDBindable(context);
        // The cache flag is read at construction time. If it is turned on later,
        // setLPServiceConfig opens the database.
        if (ZentaliaConfig.bResolveFromCache)
            datebase = new ZentaliaDatebase(context);
    }

    /**
     * 启动服务
     *
     * @param type 所要搜索设备的类型
     */
    public void start(String type) {
        // Ignored while a browse is active, so a second start() with another type keeps the first
        // type.
        if (dnssd != null && browseService == null && !bBrowing) {
            registerType = type;
            BonjourLog.i(TAG, logThreadId() + "start...");
            startBonjour(START_NORMAL);
            // The receiver is registered after browsing begins, so an immediate Wi-Fi report can
            // already halt the new browse.
            registerReceiver();
        }
    }

    public void stop() {
        // Browsing may already be halted by the background or a Wi-Fi drop; the rest still runs.
        if (dnssd != null) {
            BonjourLog.i(TAG, logThreadId() + "stop...");
            if (browseService != null && bBrowing)
                stopBonjour();
            browseServiceMap.clear();

            // Unlike the background path, this forgets the known devices, so after the next
            // start() each one is reported as added again.
            ServiceManager.clear();
            uuidMap.clear();
            if (ZentaliaConfig.bServiceAddByConnectSetup)
                UartManager.clear();
            unRegister();
        }
    }

    /**
     * Clears bBrowing before stopping, so callbacks that race the stop are dropped. If stop()
     * throws, browseService stays set and later start checks treat it as still active.
     */
    private synchronized void stopBonjour() {
        bBrowing = false;
        try {
            browseService.stop();
            browseService = null;
        } catch (Exception e) {
            e.printStackTrace();
            BonjourLog.i(TAG, logThreadId() + "stop Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * Sets bBrowing before browse() so the first callbacks are accepted. On DNSSDException the
     * flag is reset and browseService keeps its previous value.
     */
    private synchronized void startBonjour(final String from) {
        bBrowing = true;
        try {
            browseService = dnssd.browse(registerType, new BrowseListener() {

                @Override
                public void serviceFound(DNSSDService browseService, final int flags, final int ifIndex, final String serviceName, final String regType,
                                         final String domain) {
                    // Uses contains rather than equals, so a reply type such as "_zentalia._tcp."
                    // with a trailing dot still matches a registerType of "_zentalia._tcp".
                    if (bBrowing && regType.contains(registerType)) {
                        final ZentaLiaService service = new ZentaLiaService.Builder(flags, ifIndex, serviceName, regType, domain).build();
                        BonjourLog.i(TAG, logThreadId() + from + this.hashCode() + " serviceFound: " + serviceName);
                        // A repeat find for the same name replaces the entry and runs the lookup
                        // chain again.
                        browseServiceMap.put(serviceName, service);
                        // With the cache on, a stored record skips resolve and the address query
                        // entirely.
                        if (ZentaliaConfig.bResolveFromCache) {
                            queryFromCache(from, service);
                        } else {
                            resolve(from, service);
                        }
                    }
                }

                @Override
                public void serviceLost(DNSSDService browseService, final int flags, final int ifIndex, final String serviceName, final String regType,
                                        final String domain) {
                    if (bBrowing && regType.contains(registerType)) {
                        // The 500 ms delay defers the removal, so a Wi-Fi disconnect recorded in
                        // the meantime can suppress it. bBrowing is not checked again when the
                        // task runs.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // May be null if the name was never resolved or was cleared by
                                // stop().
                                String uuid = uuidMap.get(serviceName);
                                final ZentaLiaService service = new ZentaLiaService.Builder(flags, ifIndex, serviceName, regType, domain).uuid(uuid).build();
                                if (ZentaliaConfig.bWifiChangeProcess) {
                                    // Wi-Fi状态变为断开时只会通知Service Lost
                                    if (WIFI_CONNECT_STATE == WIFI_DISCONNECTED) {
                                        BonjourLog.i(TAG, logThreadId() + "wifi disconnected, return... (serviceLost: " + serviceName + "   uuid:" + service.getUuid() + ")");
                                        return;
                                    }
                                }
                                BonjourLog.i(TAG, logThreadId() + "serviceLost: " + serviceName + "   uuid:" + service.getUuid());
                                // Callbacks run before the registries are updated, so while
                                // listeners handle the removal the service is still in
                                // ServiceManager.
                                if (iZentaLiaService != null)
                                    iZentaLiaService.LPServiceRemove(service);
                                if (iServiceRemove != null)
                                    iServiceRemove.LPServiceRemove(service);
                                if (ZentaliaConfig.bServiceAddByConnectSetup)
                                    UartManager.remove(serviceName);
                                ServiceManager.remove(serviceName);
                                browseServiceMap.remove(serviceName);
                            }
                        }, 500);
                    }
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    // Browse failures are only logged. bBrowing stays true and browseService stays
                    // set, so start() will not retry until stop() or a background switch.
                    BonjourLog.i(TAG, logThreadId() + "operationFailed errorCode:" + errorCode + "  " + service.toString());
                }
            });
        } catch (DNSSDException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, logThreadId() + "browse DNSSDException: " + e.getLocalizedMessage());
            bBrowing = false;
        }
    }

    /**
     * 优先从数据库读取数据
     *
     * @param from    启动类型
     * @param service 输入服务类
     */
    private void queryFromCache(String from, ZentaLiaService service) {
        ZentaLiaService cached = datebase.get(service);
        // isValueable always returns true, so only a missing entry leads to resolve().
        if (cached == null || !isValueable(cached.getTime()))
            resolve(from, service);
        else {
            BonjourLog.i(TAG, logThreadId() + "service from database: " + cached.toString());
            // The cached uuid goes into uuidMap so a later serviceLost can report it.
            uuidMap.put(cached.getServiceName(), cached.getUuid());
            if (ZentaliaConfig.bServiceAddByConnectSetup)
                startConnection(from, cached);
            else {
                // Ready fires before Add, and only when this discovery is the first to take the
                // service out of compareTimer.
                if (START_FOREGROUND.equals(from) || START_WIFI_CONNECTED.equals(from))
                    if (compareTimer != null && compareTimer.remove(cached) != null) {
                        if (iZentaLiaService != null)
                            iZentaLiaService.LPServiceReady(cached);
                    }
                // Keyed by the browsed name, not by the cached record's name.
                ServiceManager.add(service.getServiceName(), cached);
                if (iZentaLiaService != null)
                    iZentaLiaService.LPServiceAdd(cached);
                if (iServiceAdd != null)
                    iServiceAdd.LPServiceAdd(cached);
            }
        }
    }

    /**
     * 数据库缓存是否有效，目前总是有效
     *
     * @param date 输入时间
     * @return true
     */
    private boolean isValueable(Date date) {
        return true;
    }

    /**
     * 解析内容
     *
     * @param from
     * @param service
     */
    private synchronized void resolve(final String from, final ZentaLiaService service) {
        // Returns without work if browsing stopped between the find and this call.
        if (dnssd == null || !bBrowing)
            return;
        try {
            dnssd.resolve(service.getFlags(), service.getIfIndex(), service.getServiceName(), service.getRegType(), service.getDomain(), new ResolveListener() {
                // Each listener handles only its first outcome: compareAndSet lets exactly one
                // resolved or failed callback through, and any later update for the same resolve
                // is ignored.
                private AtomicBoolean resolveResult = new AtomicBoolean(false);

                @Override
                public void serviceResolved(DNSSDService resolveService, int flags, int ifIndex, String fullName, String hostName, int port,
                                            Map<String, String> txtRecord) {
                    if (resolveResult.compareAndSet(false, true)) {

                        String uuid;
                        // A missing TXT record or a missing key gives an empty uuid, not null.
                        if (txtRecord != null && txtRecord.containsKey("uuid"))
                            uuid = txtRecord.get("uuid");
                        else
                            uuid = "";

                        uuidMap.put(service.getServiceName(), uuid);
                        final ZentaLiaService resolved = new ZentaLiaService.Builder(service)
                                .fullName(fullName)
                                .hostName(hostName)
                                .port(port)
                                .txtRecord(txtRecord)
                                .uuid(uuid)
                                .build();
                        BonjourLog.i(TAG, logThreadId() + from + this.hashCode() + " serviceResolved: " + resolved.getServiceName() + " " + resolved.getPort() + " uuid:" + resolved.getUuid());
                        // The port and uuid carried forward come from here; the next step adds the
                        // address.
                        queryRecord(from, resolved);
                    }
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    if (resolveResult.compareAndSet(false, true))
                        BonjourLog.i(TAG, logThreadId() + "resolve operationFailed errorCode:" + errorCode + "  " + service.toString());
                }
            });
        } catch (DNSSDException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, logThreadId() + "resolve Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * 查询Record
     *
     * @param from
     * @param service
     */
    private synchronized void queryRecord(final String from, final ZentaLiaService service) {
        if (dnssd == null || !bBrowing)
            return;

        // rrtype 1 and rrclass 1 are the DNS A record type and the IN class, so this asks for the
        // IPv4 address of the resolved hostName.
        int flags = 0;
        int interfaceIndex = service.getIfIndex();
        String fullname = service.getHostName();
        int rrtype = 1;
        int rrclass = 1;
        try {
            dnssd.queryRecord(flags, interfaceIndex, fullname, rrtype, rrclass, new QueryListener() {
                private AtomicBoolean queryResult = new AtomicBoolean(false);

                @Override
                public void queryAnswered(DNSSDService queryService, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata,
                                          int ttl) {
                    if (queryResult.compareAndSet(false, true)) {
                        String ip = "";
                        try {
                            // An A record's rdata is 4 bytes, giving a dotted address such as
                            // 192.168.1.20. A wrong length throws UnknownHostException and ip
                            // stays empty.
                            ip = InetAddress.getByAddress(rdata).getHostAddress();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                            BonjourLog.i(TAG, logThreadId() + from + this.hashCode() + " getByAddress Exception: " + e.getLocalizedMessage());
                        }
                        final ZentaLiaService record = new ZentaLiaService.Builder(service)
                                .fullName(fullName)
                                .rrtype(rrtype)
                                .rrclass(rrclass)
                                .rdata(rdata)
                                .ttl(ttl)
                                .ip(ip)
                                .time(new Date())
                                .build();
                        BonjourLog.i(TAG, logThreadId() + from + this.hashCode() + " queryAnswered: " +
                                record.getServiceName() + " " + record.getPort() + " uuid:" + record.getUuid() + " ip:" + record.getIp());

                        // Saved before any connection attempt, so a device that later fails to
                        // connect is still cached.
                        if (ZentaliaConfig.bResolveFromCache)
                            datebase.save(record);

                        // In connection mode nothing is announced here; startConnection announces
                        // the service on success.
                        if (ZentaliaConfig.bServiceAddByConnectSetup)
                            startConnection(from, record);
                        else {
                            // Same ready-then-add sequence as the cache path.
                            if (START_FOREGROUND.equals(from) || START_WIFI_CONNECTED.equals(from))
                                if (compareTimer != null && compareTimer.remove(record) != null) {
                                    if (iZentaLiaService != null)
                                        iZentaLiaService.LPServiceReady(record);
                                }

                            ServiceManager.add(record.getServiceName(), record);
                            if (iZentaLiaService != null)
                                iZentaLiaService.LPServiceAdd(record);
                            if (iServiceAdd != null)
                                iServiceAdd.LPServiceAdd(record);
                        }
                    }
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    // Failures are only logged; the service stays in browseServiceMap without
                    // being added.
                    if (queryResult.compareAndSet(false, true))
                        BonjourLog.i(TAG, logThreadId() + "queryRecord operationFailed errorCode: " + errorCode + "  " + service.toString());
                }
            });
        } catch (DNSSDException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, logThreadId() + "queryRecord Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * 是否建立打开连接
     *
     * @param from
     * @param service
     */
    private void startConnection(final String from, final ZentaLiaService service) {
        String ip = service.getIp();
        int port = service.getPort();
        final String host = ip + ":" + port;
        // The presenter is not kept here. On success it is handed to UartManager under the service
        // name, which stop() and removal later clear.
        new UartPresenter(ip, port, new IUartPresenter() {
            @Override
            public void onException(Exception e, int errorCode) {
                // Connection errors are only logged; the service is neither added nor removed.
                BonjourLog.i(TAG, logThreadId() + service.getUuid() + " | " + host + " | uuid:"
                        + service.getUuid() + " | error:" + errorCode + " | " + e.getLocalizedMessage());
            }

            @Override
            public void connectionSuccessful(UartPresenter uartPresenter) {
                BonjourLog.i(TAG, logThreadId() + host + " connectionSuccessful");

                if (ZentaliaConfig.bServiceAddByConnectSetup)
                    UartManager.add(service.getServiceName(), uartPresenter);

                ServiceManager.add(service.getServiceName(), service);
                if (iZentaLiaService != null)
                    iZentaLiaService.LPServiceAdd(service);
                if (iServiceAdd != null)
                    iServiceAdd.LPServiceAdd(service);
            }

            @Override
            public void receivedMessage(String message) {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                String currentTime = formatter.format(System.currentTimeMillis());
            }

            @Override
            public void heartbeatTimeout() {
                BonjourLog.i(TAG, logThreadId() + host + " heartbeatTimeout");
                // A missed heartbeat asks the daemon to re-verify the stored address record
                // instead of removing the service directly.
                reconfirmRecord(service);
            }
        }).connectDevice();
    }

    /**
     * 当心跳超时，刷新当前缓存
     *
     * @param service
     */
    private synchronized void reconfirmRecord(ZentaLiaService service) {
        // Passes the record fields saved by queryRecord (full name, type, class, rdata). In DNS-SD
        // this asks the daemon to check the record and flush it if it is no longer valid.
        if (dnssd != null)
            dnssd.reconfirmRecord(service.getFlags(), service.getIfIndex(), service.getFullName(), service.getRrtype(), service.getRrclass(),
                    service.getRdata());
    }

    /**
     * 刷新当前缓存
     */
    public void reconfirmRecord() {
        // Uses the list from ServiceManager; a null or empty list does nothing.
        List<ZentaLiaService> services = ServiceManager.getAll();
        if (services != null && services.size() > 0)
            for (int i = 0; i < services.size(); i++) {
                ZentaLiaService service = services.get(i);
                BonjourLog.i(TAG, logThreadId() + "reconfirmRecord: " + service.getServiceName());
                reconfirmRecord(service);
            }
    }

    /**
     * Prefixes log lines with the id of the calling thread.
     */
    private String logThreadId() {
        return "(Thread ID:" + Thread.currentThread().getId() + ") ";
    }

    public void runningForeGround() {
        // The state is recorded even when browsing is already running, so Wi-Fi events are handled
        // again.
        APP_STATE = APP_FOREGROUND;

        // Browsing is idle after runningBackGround, after a Wi-Fi drop and after stop(), so any of
        // these lets this restart it with the last registerType.
        if (dnssd != null && browseService == null && !bBrowing) {
            BonjourLog.i(TAG, logThreadId() + "runningForeGround...");
            if (ZentaliaConfig.bServiceAddByConnectSetup)
                serviceConfirmByConnection(START_FOREGROUND);
            else {
                // The comparison list is snapshotted and the reconfirm sent before browsing
                // restarts, so rediscovered services can be matched against compareTimer.
                serviceConfirmByCompare(START_FOREGROUND);
                reconfirmRecord();
            }
            startBonjour(START_FOREGROUND);
        }
    }

    public void runningBackGround() {
        APP_STATE = APP_BACKGROUND;

        // Only acts while browsing. ServiceManager and uuidMap keep their entries so the return to
        // the foreground can confirm or drop them.
        if (dnssd != null && browseService != null && bBrowing) {
            BonjourLog.i(TAG, logThreadId() + "runningBackGround...");
            stopBonjour();
            browseServiceMap.clear();
            if (ZentaliaConfig.bServiceAddByConnectSetup)
                UartManager.clear();
        }
    }

    /**
     * 根据缓存
     *
     * @param from
     */
    private void serviceConfirmByCompare(final String from) {
        // A previous round that is still pending is cancelled before the new snapshot is taken.
        if (compareTimer != null) {
            compareTimer.cancel();
            compareTimer = null;
        }

        final List<ZentaLiaService> services = ServiceManager.getAll();
        // With no known services no timer is created, so LPServiceReady cannot fire in this round.
        if (services != null && services.size() > 0) {
            compareTimer = new CompareTimer(services);
            // After 5 * 1000 = 5000 ms, every entry still in compareTimer, meaning not
            // rediscovered by a foreground or Wi-Fi chain, is reported lost. Example: with three
            // known services and two rediscovered within 2 s, the third is removed at 5 s.
            compareTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Reads the field when the task runs, so it uses whichever timer is current at
                    // that moment.
                    List<ZentaLiaService> servicesLost = compareTimer.getUnConfirmedServices();
                    if (servicesLost != null && servicesLost.size() > 0)
                        for (ZentaLiaService service : servicesLost) {
                            BonjourLog.i(TAG, logThreadId() + service.getServiceName() + " lost before" + from + "...");
                            if (iZentaLiaService != null)
                                iZentaLiaService.LPServiceRemove(service);
                            if (iServiceRemove != null)
                                iServiceRemove.LPServiceRemove(service);
                            // Removal here leaves uuidMap and UartManager untouched.
                            ServiceManager.remove(service.getServiceName());
                            browseServiceMap.remove(service.getServiceName());
                        }
                    else
                        BonjourLog.i(TAG, logThreadId() + "No service lost before" + from + "...");
                }
            }, 5 * 1000);
        }
    }

    private void serviceConfirmByConnection(final String from) {
        final List<ZentaLiaService> services = ServiceManager.getAll();
        // A null list skips the round and leaves any existing compareTimer in place; an empty list
        // creates an empty timer.
        if (services == null)
            return;
        // As in compare mode, the timer holds the known services, so each one is reported ready
        // once when its test connection succeeds.
        if (compareTimer != null)
            compareTimer.cancel();
        // No task is scheduled on this timer. It only serves as the set of services waiting for
        // their first successful test.
        compareTimer = new CompareTimer(services);
        for (int i = 0; i < services.size(); i++) {
            final ZentaLiaService service = services.get(i);
            final String host = service.getIp() + ":" + service.getPort();
            // Opens one test connection per known service, and each outcome is handled on its own.
            new LinkTestPresenter(service.getIp(), service.getPort(), new ILinkTest() {
                @Override
                public void connectionSuccessful(LinkTestPresenter linkTestPresenter) {
                    BonjourLog.i(TAG, logThreadId() + host + " " + from + " service ready");

                    // Both callers pass one of the two confirming tags, so from always passes this
                    // check.
                    if (START_FOREGROUND.equals(from) || START_WIFI_CONNECTED.equals(from))
                        if (compareTimer != null && compareTimer.remove(service) != null) {
                            if (iZentaLiaService != null)
                                iZentaLiaService.LPServiceReady(service);
                        }
                }

                @Override
                public void onException(Exception e, int errorCode) {
                    // A failed test removes the service from ServiceManager, browseServiceMap and,
                    // in connection mode, UartManager, and notifies both remove callbacks. uuidMap
                    // keeps the name.
                    final String serviceName = service.getServiceName();
                    BonjourLog.i(TAG, logThreadId() + " " + from + " serviceLost: " + serviceName + " | " + host + " | uuid:"
                            + service.getUuid() + " | error:" + errorCode + " | " + e.getLocalizedMessage());
                    if (iZentaLiaService != null)
                        iZentaLiaService.LPServiceRemove(service);
                    if (iServiceRemove != null)
                        iServiceRemove.LPServiceRemove(service);
                    if (ZentaliaConfig.bServiceAddByConnectSetup)
                        UartManager.remove(serviceName);
                    ServiceManager.remove(serviceName);
                    browseServiceMap.remove(serviceName);
                }
            }).connectDevice();
        }
    }

    /***
     * 以下是Wifi监听部分
     */
    private void registerReceiver() {
        // The receiver is installed only when Wi-Fi handling is enabled. With it off, Wi-Fi
        // changes never stop or restart browsing.
        if (ZentaliaConfig.bWifiChangeProcess) {
            IntentFilter filter = new IntentFilter();
            // Watches both Wi-Fi on/off changes and network connection changes.
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            if (receiver == null)
                receiver = new WifiReceiver(this);
            // Called only from start(); stop() unregisters it once.
            applicationContext.registerReceiver(receiver, filter);
        }
    }

    private void unRegister() {
        if (ZentaliaConfig.bWifiChangeProcess) {
            if (receiver != null) {
                applicationContext.unregisterReceiver(receiver);
                // Nulling the receiver lets a repeated stop() skip the unregister call.
                receiver = null;
            }
        }
    }

    @Override
    public void wifiDisconnected() {
        // Events in the background are dropped without updating WIFI_CONNECT_STATE, so the stored
        // state stays as it was when the app left the foreground.
        if (APP_STATE == APP_BACKGROUND) {
            BonjourLog.i(TAG, logThreadId() + "app background Wi-Fi disconnected, return...");
            return;
        }

        // Repeated disconnect reports are ignored, so browsing is halted once.
        if (WIFI_CONNECT_STATE == WIFI_DISCONNECTED) {
            BonjourLog.i(TAG, logThreadId() + "Wi-Fi already disconnected, return...");
            return;
        }

        WIFI_CONNECT_STATE = WIFI_DISCONNECTED;

        BonjourLog.i(TAG, logThreadId() + "Wi-Fi disconnected...");
        runningWifiDisconnected();
    }

    @Override
    public void wifiConnected(String wifiName) {
        if (APP_STATE == APP_BACKGROUND) {
            BonjourLog.i(TAG, logThreadId() + "app background Wi-Fi connected to " + wifiName + ", return...");
            return;
        }

        // Duplicates are dropped, including the first connected report after start, while the
        // field still holds its initial value.
        if (WIFI_CONNECT_STATE == WIFI_CONNECTED) {
            BonjourLog.i(TAG, logThreadId() + "Wi-Fi already connected to " + wifiName + ", return...");
            return;
        }

        WIFI_CONNECT_STATE = WIFI_CONNECTED;

        BonjourLog.i(TAG, logThreadId() + "Wi-Fi connected to " + wifiName);
        runningWifiConnected();
    }

    @Override
    public void wifiEnabled() {
        BonjourLog.i(TAG, logThreadId() + "wifiEnabled");
    }

    @Override
    public void wifiDisabled() {
        BonjourLog.i(TAG, logThreadId() + "wifiDisabled");
    }

    /**
     * Same steps as runningBackGround, but APP_STATE is left as it is.
     */
    public void runningWifiDisconnected() {
        if (dnssd != null && browseService != null && bBrowing) {
            BonjourLog.i(TAG, logThreadId() + "runningWifiDisconnected...");
            stopBonjour();
            browseServiceMap.clear();
            if (ZentaliaConfig.bServiceAddByConnectSetup)
                UartManager.clear();
        }
    }

    /**
     * Mirrors runningForeGround with the Wi-Fi tag. It runs only while browsing is idle, for
     * example after a disconnect halted it.
     */
    public void runningWifiConnected() {
        if (dnssd != null && browseService == null && !bBrowing) {
            BonjourLog.i(TAG, logThreadId() + "runningWifiConnected...");
            if (ZentaliaConfig.bServiceAddByConnectSetup)
                serviceConfirmByConnection(START_WIFI_CONNECTED);
            else {
                serviceConfirmByCompare(START_WIFI_CONNECTED);
                reconfirmRecord();
            }
            startBonjour(START_WIFI_CONNECTED);
        }
    }

    // 以下代码使用Bonjour注册一个android服务
    private void registerService() {
        // Advertises this phone under the current registerType on the fixed port 12321, named by
        // PhoneUtils.getPhoneID(). A second call while registered does nothing.
        if (dnssd != null && registerService == null) {
            BonjourLog.i(TAG, logThreadId() + "registerService...");
            try {
                String name = PhoneUtils.getPhoneID();
                int port = 12321;
                registerService = dnssd.register(name, registerType, port, new RegisterListener() {
                    @Override
                    public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
                        BonjourLog.i(TAG, logThreadId() + "serviceRegistered " + serviceName);
                    }

                    @Override
                    public void operationFailed(DNSSDService service, int errorCode) {
                        // Failures are logged with the same serviceRegistered prefix as success,
                        // followed by the error code.
                        BonjourLog.i(TAG, logThreadId() + "serviceRegistered " + errorCode);
                    }
                });
            } catch (DNSSDException e) {
                e.printStackTrace();
                BonjourLog.i(TAG, logThreadId() + "register DNSSDException:" + e.getLocalizedMessage());
            }
        }
    }

    private void unRegisterService() {
        if (dnssd != null && registerService != null) {
            BonjourLog.i(TAG, logThreadId() + "unRegisterService...");
            // Stopping and nulling the handle lets registerService advertise again.
            registerService.stop();
            registerService = null;
        }
    }

    public void setLPServiceConfig(ZentaliaConfig config) {
        // A null config is ignored and the current flags stay as they are.
        if (config == null)
            return;
        // These are static fields, so the settings apply to every instance; set them before
        // start(). The database is opened here when the cache is switched on after construction.
        ZentaliaConfig.bServiceAddByConnectSetup = config.isServiceByConnection();
        ZentaliaConfig.bWifiChangeProcess = config.isWifiChangedListening();
        ZentaliaConfig.bResolveFromCache = config.isResolveFromCache();
        if (ZentaliaConfig.bResolveFromCache && datebase == null)
            datebase = new ZentaliaDatebase(applicationContext);
    }
}
