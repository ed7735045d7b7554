/*
 * Runs the statistics library end to end under Robolectric. The app's start registers a UUID, and
 * the tests then follow reports, BLE model flushes, log uploads and credential renewal to local
 * StatisticsCloud and S3Store servers, whose recorded requests the assertions read. startCloud
 * starts both servers once per class. endOfProcess runs after each test: it clears the static
 * state of StatisticConfigure and DBHelper by reflection, then empties the servers' lists and
 * failure switches, so the next started() begins like a new process. Waits poll for up to 8 s
 * while the main looper runs, and idleMain moves the looper clock forward so the timer's retry
 * passes come due.
 */
package com.zentalia.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.zentalia.statistics.bean.BLEConnectModel;
import com.zentalia.statistics.model.OnUpLoadLogListener;
import com.zentalia.statistics.utils.DBHelper;
import com.zentalia.statistics.utils.ListDataSave;
import com.zentalia.statistics.utils.StatisticsAESHelper;
import com.zentalia.statistics.utils.StatisticsAESUtil;
import com.zentalia.statistics.utils.StatisticsDBHelper;
import com.zentalia.statistics.utils.ToastUtils;
import com.zentalia.statistics.utils.ToolUtils;
import com.zentalia.statistics.utils.ZentaLiaInterceptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

import jp.co.solritec.quattro.AppHarness;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.S3Store;
import standin.cloud.StatisticsCloud;

/**
 * Usage statistics from the app's start (WAApplication -> ZentaliaManager.init -> StatisticConfigure.init)
 * against the statistics cloud and S3 stand-ins on the ports the pom's settings name. Each test is one
 * process: the statistics' process state is cleared after it, as a process end would.
 */
@RunWith(HttpClientRobolectricRunner.class)
public class StatisticsTest {
    /**
     * Both servers live for the whole class; only their recorded lists and switches are reset
     * between tests.
     */
    private static StatisticsCloud cloud;
    private static S3Store s3;

    @BeforeClass
    public static void startCloud() throws Exception {
        // A non-null DBHelper.helper here means the statistics already ran in this JVM. Clearing
        // it first makes the first test of this class start fresh.
        Field helper = DBHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) endProcess(); // statistics started by an earlier test class
        // The cloud receives the S3 setting's full value, which later prefixes each upload's
        // downloadUrl. Each server listens on the port that port() parses from its own setting.
        cloud = new StatisticsCloud(System.getProperty("zentalia.statistics.s3")).start(port("zentalia.statistics.host"));
        s3 = new S3Store(cloud).start(port("zentalia.statistics.s3"));
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
        s3.stop();
    }

    @After
    public void endOfProcess() throws Exception {
        // The static state and pending timer messages go first. A retry pass left over from the
        // finished test then cannot post into the lists emptied below.
        endProcess();
        cloud.records.clear();
        cloud.registrations.clear();
        cloud.uploadRequests.clear();
        s3.objects.clear();
        cloud.batches.clear();
        // These two switches go back to normal, so a later test meets servers that accept every
        // request.
        cloud.failStream.set(0);
        s3.refuse = false;
    }

    @Test
    public void startRegistersThenReportsOpenAndBackground() throws Exception {
        // started() returns only once the registration reply is stored, so the uuid read next is
        // the one the cloud has.
        Application app = started();
        String uuid = ToolUtils.ReadConfigStringData(app, "UUID_KEY", "");
        // The stored UUID must be exactly 16 lowercase hex characters.
        assertTrue(uuid.matches("[0-9a-f]{16}"));
        assertTrue(app.getDatabasePath("statistic.db").exists());
        Map<String, Object> reg = cloud.registrations.get(0);
        assertEquals(uuid, reg.get("uuid"));
        assertEquals("quattro", reg.get("appId"));
        assertEquals("Quattro", reg.get("appName"));
        assertTrue(cloud.records("openApp").isEmpty()); // first launch

        // Stopping the only started activity sends the app to the background, which must yield
        // exactly one backgroundApp record.
        Robolectric.buildActivity(Activity.class).setup().stop();
        await(() -> cloud.records("backgroundApp").size() == 1);
        // A BLE model left unsent when the process ends is flushed by the next start as "appKill".
        BLEConnectModel left = new BLEConnectModel();
        left.setLevel("INFO");
        left.setModule("scan");
        left.setPayload("found 2");
        StatisticConfigure.AddModule(left);

        endProcess();
        StatisticConfigure.init(app, "quattro"); // the next start of the app, as ZentaliaManager makes it
        await(() -> cloud.records("openApp").size() == 1 && cloud.records("BLEConnectFail").size() == 1);
        assertEquals(uuid, cloud.records("openApp").get(0).get("uuid"));
        assertEquals("appKill", cloud.records("BLEConnectFail").get(0).get("module"));
        // Each start registers again. The second registration carries the same uuid, read back
        // from the stored config.
        await(() -> cloud.registrations.size() == 2);
        assertEquals(uuid, cloud.registrations.get(1).get("uuid"));
    }

    @Test
    public void reportNowIsKeptWhenSendingFailsAndResentByTheTimer() throws Exception {
        Application app = started();
        Map<String, String> data = new HashMap<>();
        data.put("deviceID", "speaker-1");
        // The DEBUG record is sent first and must never reach the cloud, as the last assertion
        // checks.
        StatisticConfigure.ReportRecord_now("DEBUG", "notReported", data); // level not allowed by the server
        // With failStream at 1, the cloud fails the next send. The INFO record therefore stays in
        // the local "now" table while cloud.records stays empty.
        cloud.failStream.set(1);
        StatisticConfigure.ReportRecord_now("INFO", "volume", data);
        await(() -> db(app).queryAllLocalEventData("now").size() == 1);
        assertTrue(cloud.records.isEmpty());

        idleMain(Duration.ofSeconds(10)); // the retry task's first pass
        await(() -> cloud.records("volume").size() == 1 && db(app).queryAllLocalEventData("now").isEmpty());
        // The record's deviceID entry reaches the cloud as its deviceUid field.
        assertEquals("speaker-1", cloud.records("volume").get(0).get("deviceUid"));
        assertTrue(cloud.records("notReported").isEmpty());
    }

    @Test
    public void delayedEventsGoOutAsOneBatchAtFifty() throws Exception {
        Application app = started();
        idleMain(Duration.ofSeconds(10)); // a retry pass with nothing stored must not hold back later batches
        // Forty-nine delayed records stay stored. The 300 ms sleep gives any early send a chance
        // to show up in batches before the assertion.
        for (int i = 0; i < 49; i++) {
            StatisticConfigure.ReportRecord_delay("INFO", "play", null);
        }
        Thread.sleep(300);
        assertTrue(cloud.batches.isEmpty());
        StatisticConfigure.ReportRecord_delay("INFO", "play", null);
        await(() -> cloud.records("play").size() == 50 && db(app).queryAllLocalEventData("delay").isEmpty());
        // batches holds one size per batch request, so [50] means all fifty went out in a single
        // request.
        assertEquals(List.of(50), cloud.batches);
    }

    @Test
    public void bleErrorFlushesAllModelsAsOneEvent() throws Exception {
        Application app = started();
        // The device set here becomes the deviceUid of the flushed BLE event.
        StatisticConfigure.SetNowOptionDevice("speaker-7");
        // Two INFO models come before one ERROR. After the ERROR model is added, one event holds
        // all three payloads and takes the last model's module and level.
        String[][] models = {{"INFO", "scan"}, {"INFO", "gatt"}, {"ERROR", "connect"}};
        for (String[] m : models) {
            BLEConnectModel model = new BLEConnectModel();
            model.setLevel(m[0]);
            model.setModule(m[1]);
            model.setPayload(m[1] + " step");
            StatisticConfigure.AddModule(model);
        }
        await(() -> cloud.records("BLEConnectFail").size() == 1);
        Map<String, Object> event = cloud.records("BLEConnectFail").get(0);
        assertEquals("speaker-7", event.get("deviceUid"));
        assertEquals("connect", event.get("module"));
        assertEquals("ERROR", event.get("level"));
        assertEquals(3, ((List<?>) ((Map<?, ?>) event.get("data")).get("payload")).size());
        // After the flush, no model is left in the local model table.
        assertTrue(db(app).queryAllModelData().isEmpty());
    }

    @Test
    public void expiredCredentialsAreRenewedAndTheEventResent() throws Exception {
        Application app = started();
        // The key id of the stored credentials, compared after the renewal.
        String oldKey = ToolUtils.ReadAwsMsg(app).getId();
        // After this call the cloud refuses the current credentials. The send must then cause a
        // second registration, new credentials and a resend of the event.
        cloud.expireCredentials();
        StatisticConfigure.ReportRecord_now("INFO", "mute", null);
        await(() -> cloud.records("mute").size() == 1 && db(app).queryAllLocalEventData("now").isEmpty());
        assertEquals(2, cloud.registrations.size());
        assertNotEquals(oldKey, ToolUtils.ReadAwsMsg(app).getId());
    }

    @Test
    public void logUploadEncryptsZipsAndStoresWithMailMetadata() throws Exception {
        Application app = started();
        List<Object> result = new CopyOnWriteArrayList<>();
        // EMAIL_MSG is a JSON parameter list with subject, content and an empty recipients value.
        StatisticConfigure.beginUpload(uploadParams(app, "{\"parameter\":[{\"name\":\"subject\",\"value\":\"Speaker log\"},"
                + "{\"name\":\"content\",\"value\":\"It stopped\"},{\"name\":\"recipients\",\"value\":\"\"}]}"), listener(result));
        await(() -> !result.isEmpty());
        @SuppressWarnings("unchecked")
        Map<String, Object> done = (Map<String, Object>) result.get(0);
        // The confirmationID the cloud handed out for the upload must come back in the success
        // map.
        String key = (String) cloud.uploadRequests.get(0).get("confirmationID");
        assertEquals(key, done.get("confirmationID"));
        // downloadUrl is the S3 setting plus "/" plus the object key, so removing that prefix
        // gives the key in s3.objects.
        String path = ((String) done.get("downloadUrl")).replace(System.getProperty("zentalia.statistics.s3") + "/", "");
        S3Store.StoredObject object = s3.objects.get(path);
        // The mail metadata is stored Base64-encoded. The empty recipients value leaves no
        // mail-recipients entry at all.
        assertEquals("Speaker log", new String(Base64.decode(object.metadata.get("mail-subject"), Base64.DEFAULT)));
        assertTrue(new String(Base64.decode(object.metadata.get("mail-content"), Base64.DEFAULT)).startsWith("ConfirmationID:" + key));
        assertFalse(object.metadata.containsKey("mail-recipients"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(object.data));
        ZipEntry entry = zip.getNextEntry();
        // The zip holds the encrypted copy, named "AES" followed by the original file name.
        assertEquals("AESspeaker.log", entry.getName());
        byte[] sealed = zip.readAllBytes();
        assertEquals(16, sealed.length); // "line one\n" in one AES block
        assertFalse(new String(sealed).contains("line one"));
        // data() reads the newest uploadLog record, and a result of "1" marks the upload as
        // reported successful.
        await(() -> "1".equals(data(cloud.records("uploadLog")).get("result")));
    }

    @Test
    public void failedLogUploadIsKeptAndRetried() throws Exception {
        Application app = started();
        // With refuse set, S3 rejects uploads, so each try ends in onFaile.
        s3.refuse = true;
        List<Object> result = new CopyOnWriteArrayList<>();
        StatisticConfigure.beginUpload(uploadParams(app, null), listener(result));
        await(() -> cloud.uploadRequests.size() == 2 && result.size() == 2); // first try and one retry
        assertTrue(result.get(0) instanceof Exception);
        // The failed upload stays in the local upload table for the timer's retry.
        assertEquals(1, db(app).queryAllUploadData().size());
        assertTrue(s3.objects.isEmpty());

        s3.refuse = false;
        // Moving the clock 10 s forward runs a timer pass, which now succeeds and removes the
        // stored upload.
        idleMain(Duration.ofSeconds(10));
        await(() -> s3.objects.size() == 1 && db(app).queryAllUploadData().isEmpty());
    }

    @Test
    public void logUploadReportsACopyOrEncryptionFailureAndUploadsNothing() throws Exception {
        Application app = started();
        List<Object> result = new CopyOnWriteArrayList<>();
        Map<String, String> params = uploadParams(app, null);
        // A directory that does not exist makes the copy step fail.
        params.put("FILE_PATH", params.get("FILE_PATH") + "/missing");
        StatisticConfigure.beginUpload(params, listener(result));
        await(() -> result.size() == 1);
        params = uploadParams(app, null);
        new File(params.get("FILE_PATH"), "AESspeaker.log").mkdirs(); // the encrypted copy's name is taken
        StatisticConfigure.beginUpload(params, listener(result));
        await(() -> result.size() == 2);
        // The extra wait shows that no late callback or upload request follows either failure.
        Thread.sleep(500);
        assertTrue(result.size() == 2 && result.get(1) instanceof Exception && cloud.uploadRequests.isEmpty());
    }

    @Test
    public void aFailedEncryptionKeepsItsFileAndSaysWhy() throws Exception {
        // This test uses the AES helpers directly and needs no started app.
        File dir = new File(AppHarness.app().getFilesDir(), "sealed");
        new File(dir, "AESa.log").mkdirs(); // the encrypted name of a.log is taken
        new File(dir, "b.log").mkdirs(); // so is the decrypted name of AESb.log
        Files.writeString(new File(dir, "a.log").toPath(), "line one\n");
        Files.writeString(new File(dir, "AESb.log").toPath(), "0123456789abcdef");
        // The encryption fails because its output name is a directory, and the source file must
        // still exist afterwards.
        assertThrows(RuntimeException.class, () -> new StatisticsAESHelper().encrypt(dir.getPath()));
        assertTrue(new File(dir, "a.log").isFile());
        assertThrows(RuntimeException.class, () -> new StatisticsAESHelper().decrypt(dir.getPath()));
        assertTrue(new File(dir, "AESb.log").isFile());
        // A 17-character key is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> StatisticsAESUtil.initAESCipher("0123456789abcdefg", Cipher.ENCRYPT_MODE));
        String sealed = StatisticsAESUtil.encrypt("key", "text");
        // encrypt returns Base64 while decrypt takes hex. The round trip therefore goes Base64 to
        // bytes to hex.
        assertEquals("text", StatisticsAESUtil.decrypt("key", StatisticsAESUtil.toHex(Base64.decode(sealed, Base64.DEFAULT))));
    }

    @Test
    public void aStoredListReadsBackAsItsOwnType() {
        BLEConnectModel model = new BLEConnectModel();
        model.setModule("scan");
        // getDataList, given the element class, must return BLEConnectModel objects whose getters
        // work.
        ListDataSave.setDataList(AppHarness.app(), "models", List.of(model));
        assertEquals("scan", ListDataSave.getDataList(AppHarness.app(), "models", BLEConnectModel.class).get(0).getModule());
    }

    @Test
    public void aGetIsSignedAndSent() throws Exception {
        // The interceptor's arguments are passed as they stand. A 405 reply, rather than a
        // connection error, shows the request went through the interceptor and reached the upload
        // route, which takes no GET.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ZentaLiaInterceptor("Quattro", "android", "0123", "")).build();
        try (Response get = client.newCall(new Request.Builder().url(System.getProperty("zentalia.statistics.host") + "/datav2/log/upload").build()).execute()) {
            assertEquals(405, get.code());
        }
    }

    @Test
    public void aToastFromAWorkerWithoutALooperReturns() throws Exception {
        // The worker thread has no Looper. show() must return within 2 s, and the toast appears
        // only once the main looper has been idled.
        Thread worker = new Thread(() -> ToastUtils.show(AppHarness.app(), "uploaded"));
        worker.setDaemon(true);
        worker.start();
        worker.join(2000);
        assertFalse(worker.isAlive());
        AppHarness.idle();
        assertEquals("uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOlderBuildOpensTheDatabaseOfANewerOne() throws Exception {
        Application app = started();
        endProcess();
        // Version 3 is written into the file after the process ends. DBHelper.me must still open
        // it and report its own version 2, not fail on the downgrade.
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("statistic.db"), null);
        newer.setVersion(3);
        newer.close();
        assertEquals(2, DBHelper.me(app).getVersion());
    }

    // ---- helpers ----

    private static Map<String, String> uploadParams(Application app, String email) throws Exception {
        // Each call rewrites speaker.log with "line one\n": 9 bytes, which one AES block pads to
        // 16.
        File log = new File(app.getFilesDir(), "logs/speaker.log");
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log)) {
            w.write("line one\n");
        }
        Map<String, String> params = new HashMap<>();
        // FILE_PATH names the log directory, not the file.
        params.put("FILE_PATH", log.getParent());
        params.put("uuid", ToolUtils.ReadConfigStringData(app, "UUID_KEY", ""));
        params.put("logType", "speaker");
        if (email != null) params.put("EMAIL_MSG", email);
        return params;
    }

    /**
     * The callers pass a CopyOnWriteArrayList, so callbacks on any thread can add to it while the
     * test polls it. Successes and exceptions land in arrival order.
     */
    private static OnUpLoadLogListener listener(List<Object> result) {
        return new OnUpLoadLogListener() {
            @Override
            public void onSuccess(Map<String, Object> loadInfo) {
                result.add(loadInfo);
            }

            @Override
            public void onFaile(Exception e) {
                result.add(e);
            }
        };
    }

    private static Map<?, ?> data(List<Map<String, Object>> records) {
        // An empty map when there are no records lets an await poll before the first record
        // arrives.
        return records.isEmpty() ? Map.of() : (Map<?, ?>) records.get(records.size() - 1).get("data");
    }

    /** The app as the test starts it, once its registration reply has been stored. */
    private static Application started() throws Exception {
        Application app = AppHarness.app();
        // Both the credentials and the allowed levels must be stored before a test may report
        // anything.
        await(() -> ToolUtils.ReadAwsMsg(app) != null && ToolUtils.getNeedLoadLevel(app) != null);
        return app;
    }

    private static StatisticsDBHelper db(Application app) {
        // A new wrapper is built over DBHelper.me on each call, so after endProcess it follows the
        // reopened helper.
        return new StatisticsDBHelper(DBHelper.me(app));
    }

    private static void idleMain(Duration d) {
        // idleFor moves the looper clock by d and runs every task that falls due, including
        // delayed timer posts.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static void await(BooleanSupplier condition) {
        // The clock step is 0, so only tasks that are already due run between polls.
        AppHarness.waitUntil("the statistics cloud", 8000, condition);
    }

    private static int port(String setting) {
        return Integer.parseInt(System.getProperty(setting).replaceAll(".*:", ""));
    }

    /** What the end of the app's process does to the statistics: its static state goes. */
    private static void endProcess() throws Exception {
        // With instance null and isInIt false, the next init runs its full start.
        setStatic(StatisticConfigure.class, "instance", null);
        setStatic(StatisticConfigure.class, "isInIt", false);
        setStatic(StatisticConfigure.class, "isCollect", true);
        setStatic(StatisticConfigure.class, "activityCount", 0);
        setStatic(StatisticConfigure.class, "isruning_reports", false);
        setStatic(StatisticConfigure.class, "isCumulation", false);
        // Nulling helper and db makes DBHelper.me open the database again.
        setStatic(DBHelper.class, "helper", null);
        setStatic(DBHelper.class, "db", null);
        // Pending retry messages on the shared TimerHandler are dropped so they cannot run in the
        // next test.
        Field timer = StatisticConfigure.class.getDeclaredField("TimerHandler");
        timer.setAccessible(true);
        ((Handler) timer.get(null)).removeCallbacksAndMessages(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
