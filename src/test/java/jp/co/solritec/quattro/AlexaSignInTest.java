package jp.co.solritec.quattro;

import static jp.co.solritec.quattro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.alexa.request.config.AlexaConfiguration;
import com.zentalia.alexa.request.presenter.IAlexaLogin;
import com.zentalia.alexa.request.presenter.IAlexaPresenter;
import com.zentalia.alexa.request.presenter.TrustAllCertificates;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.cloud.AmazonSignIn;
import standin.speaker.AlexaArea;
import standin.speaker.StandInSpeaker;

/**
 * Alexa through the piano app's facade, from the app's start against a stand-in speaker and stand-in
 * Amazon sign-in hosts. Under Robolectric a WebView runs no pages, so the test plays the pages' part: it calls the
 * splash page's "AlexaSplashScreen" object as the page's buttons do, submits Amazon's login form itself and hands
 * the redirect it gets to the login WebView's client, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaSignInTest {
    /**
     * PIANO is the uuid used in every facade call, and "unknown" matches no speaker.
     */
    private static final String PIANO = "0123456789abcdef0123456789abcdef";
    /**
     * These fields are appended to the sign-in URL's query as the submitted login form.
     */
    private static final String PIANIST = "&email=pianist%40example.com&password=secret";
    /** A self-signed certificate (CN=piano.example): no CA issued it. */
    private static final String SELF_SIGNED = "MIIBSTCB76ADAgECAghbGQu4VfyLazAKBggqhkjOPQQDAjAYMRYwFAYDVQQDEw1w"
            + "aWFuby5leGFtcGxlMCAXDTI2MTIxMzAyNDY0NVoYDzIxMjYxMTE5MDI0NjQ1WjAYMRYwFAYDVQQDEw1waWFuby5leGFtcGxlMFkw"
            + "EwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9Lj7rCciuX8JGnjD0+ThbMc1Ksd8lGHyj6o8Bpva7tXCDmtUg9X9Mc3w5izq6zRZ6e52"
            + "b5dpkl3xU3a2X9D0nqMhMB8wHQYDVR0OBBYEFJbwO2nLWI/f1uRT0KepFWEdn6PiMAoGCCqGSM49BAMCA0kAMEYCIQCc2gyU8i+K"
            + "MlRmZBLytIiRR9BH5WzGOtzrR2CP4mgaEQIhALUX5lEQw6k6zKbMgVlQKK3s691yAYysWccR6zwnzimb";
    /**
     * amazon answers the www and api .com hosts, and apac answers the apac account host and
     * api.amazon.co.jp (see start()).
     */
    private final AmazonSignIn amazon = new AmazonSignIn();
    private final AmazonSignIn apac = new AmazonSignIn();
    private final Result result = new Result();
    private StandInSpeaker speaker;

    /** What the SDK calls back, one at a time. */
    static class Result implements IAlexaLogin, IAlexaPresenter {
        /**
         * The field is volatile because the SDK may call back on another thread while await()
         * polls from the test thread.
         */
        volatile String value;

        public void onSuccess() {
            value = "signed in";
        }

        /**
         * "failed: " marks IAlexaLogin failures and "failure: " marks IAlexaPresenter ones, so
         * assertions can tell the two paths apart.
         */
        public void onFailed(Exception e) {
            value = "failed: " + e.getMessage();
        }

        public void onUserCanceled() {
            value = "canceled";
        }

        public void onSuccess(String response) {
            value = response;
        }

        public void onFailure(Exception e) {
            value = "failure: " + e.getMessage();
        }

        /**
         * Waits up to 5 s, then clears the value. A callback that arrives before await() is kept,
         * but a second one before it overwrites the first.
         */
        String await() {
            waitUntil("callback", 5000, () -> value != null);
            String v = value;
            value = null;
            return v;
        }
    }

    @Before
    public void start() throws Exception {
        // start() returns a base address, and the host properties below send each Amazon host name
        // to one of the two servers.
        String na = amazon.start();
        String jp = apac.start();
        System.setProperty("amazon.host.www.amazon.com", na);
        System.setProperty("amazon.host.api.amazon.com", na);
        System.setProperty("amazon.host.apac.account.amazon.com", jp);
        System.setProperty("amazon.host.api.amazon.co.jp", jp);
        AppHarness.startUpnp();
        // No facade call is made before the app lists the speaker, which may take up to 8 s.
        speaker = AppHarness.speaker("127.0.0.2", PIANO, "Piano");
        AppHarness.awaitDevice(speaker, 8000);
    }

    @After
    public void stop() {
        // The token-by-app setting is static, so it is set back to false for the next test.
        AlexaConfiguration.setTokenByApp(false);
        AppHarness.reset();
        amazon.stop();
        apac.stop();
    }

    /** The piano app's call; the splash screen opens and, with the speaker's profile read, loads the splash page. */
    private WebView splash(String countryCode) {
        // The splash page loads only after the speaker's profile is read, hence the wait for a
        // loaded URL.
        WebView web = open(countryCode).findViewById(R.id.id_webView);
        waitUntil("splash page", 5000, () -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    private AlexaSplashActivity open(String countryCode) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // loginAmazon starts the splash activity, and started() picks up that intent to build it.
        AlexaDeviceManager.getInstance().loginAmazon(PIANO, countryCode, caller, result);
        return Robolectric.buildActivity(AlexaSplashActivity.class, started()).setup().get();
    }

    private static Intent started() {
        // getNextStartedActivity consumes each intent in order: first the splash, then the login
        // after "setUpAlexa".
        return shadowOf(AppHarness.app()).getNextStartedActivity();
    }

    /** A button of the splash page: it calls the "AlexaSplashScreen" object (the bridge, too, calls by reflection). */
    private static void page(WebView splash, String call) throws Exception {
        Object js = shadowOf(splash).getJavascriptInterface("AlexaSplashScreen");
        // The method is looked up on the object's runtime class and opened with setAccessible
        // before it is invoked. idle() then runs the work the button posted to the main looper.
        Method m = js.getClass().getMethod(call);
        m.setAccessible(true);
        m.invoke(js);
        AppHarness.idle();
    }

    /** After "set up": the login screen, on Amazon's login page. */
    private static WebView login() {
        return Robolectric.buildActivity(AlexaLoginActivity.class, started()).setup().get().findViewById(R.id.id_webView);
    }

    /** The user submits Amazon's login form (its fields are the page's query) and the WebView meets the redirect. */
    private static void submit(WebView login, String form) throws Exception {
        String page = shadowOf(login).getLastLoadedUrl();
        // The authorize path /ap/oa is swapped for /ap/signin while its query is kept, and the
        // form fields follow the query.
        HttpURLConnection c = (HttpURLConnection) new URL(page.replace("/ap/oa?", "/ap/signin?") + form).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and given to
        // the WebView client.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // true means the login client took over the redirect instead of loading it.
        assertTrue(shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, c.getHeaderField("Location")));
    }

    private String signIn() throws Exception {
        WebView splash = splash("US");
        assertTrue(shadowOf(splash).getLastLoadedUrl().startsWith(amazon.base() + "/alexa/splash"));
        page(splash, "setUpAlexa");
        submit(login(), PIANIST);
        return result.await();
    }

    @Test
    public void signInSpeakerTradesTheCode() throws Exception {
        assertEquals("signed in", signIn());
        Map<String, String> alexa = AlexaArea.state(speaker);
        // The code the speaker received must be one the server issued, and it must have been
        // traded with the same redirect URI.
        assertTrue(amazon.issued.contains(alexa.get("code")));
        assertEquals(alexa.get("redirect_uri"), alexa.get("code_redirect_uri"));
        AlexaDeviceManager.getInstance().checkLoggedInAmazon(PIANO, result);
        assertEquals("{\"login\":\"1\"}", result.await());
    }

    @Test
    public void signInAppTradesTheCodeAndHandsTheTokenOn() throws Exception {
        AlexaConfiguration.setTokenByApp(true);
        assertEquals("signed in", signIn());
        Map<String, String> alexa = AlexaArea.state(speaker);
        // When the app fetches the token, the speaker gets no code. The token the server issued
        // for the speaker's client_id is handed on instead.
        assertNull(alexa.get("code"));
        assertEquals(alexa.get("client_id"), amazon.tokens.get(alexa.get("token")));
        // The token never appears in a logged message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> String.valueOf(l.msg).contains(alexa.get("token"))));
    }

    /** The trust manager for Amazon's hosts refuses a certificate that no trusted CA issued. */
    @Test
    public void amazonTrustManagerRefusesASelfSignedCertificate() throws Exception {
        X509Certificate self = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(SELF_SIGNED)));
        // checkServerTrusted must throw for a chain made of this one certificate alone.
        assertThrows(CertificateException.class,
                () -> new TrustAllCertificates().checkServerTrusted(new X509Certificate[]{self}, "ECDHE_ECDSA"));
    }

    @Test
    public void skipAndDeniedLoginCancelAndJapanUsesTheApacHost() throws Exception {
        // "skipAlexa" on the splash page ends in onUserCanceled.
        page(splash("US"), "skipAlexa");
        assertEquals("canceled", result.await());

        page(splash("US"), "setUpAlexa");
        // The "cancel" form field makes the server redirect with a denial. That is reported as
        // canceled, and the speaker stays logged out.
        submit(login(), "&cancel=1");
        assertEquals("canceled", result.await());
        assertEquals("0", AlexaArea.state(speaker).get("login"));

        // Country code JP sends both the splash page and the login page to the apac server.
        WebView splash = splash("JP");
        assertTrue(shadowOf(splash).getLastLoadedUrl().startsWith(apac.base() + "/alexa/splash"));
        page(splash, "setUpAlexa");
        assertTrue(shadowOf(login()).getLastLoadedUrl().startsWith(apac.base() + "/ap/oa?"));
    }

    @Test
    public void signInErrors() throws Exception {
        // For a uuid no speaker has, loginAmazon fails with the Wi-Fi message, and the activity is
        // not even set up.
        AlexaDeviceManager.getInstance().loginAmazon("unknown", "US", Robolectric.buildActivity(Activity.class).get(),
                result);
        assertEquals("failed: Piano not connected to WiFi.", result.await());

        // a code Amazon never issued: its token endpoint refuses it
        AlexaConfiguration.setTokenByApp(true);
        page(splash("US"), "setUpAlexa");
        WebView login = login();
        // A redirect with a code the server never issued is given straight to the client. Trading
        // it fails, and no token reaches the speaker.
        String redirect = AlexaArea.state(speaker).get("redirect_uri") + "?code=ANcForged&scope=alexa%3Aall";
        assertTrue(shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, redirect));
        assertEquals("failed: get token by code failed", result.await());
        assertNull(AlexaArea.state(speaker).get("token"));

        // a speaker without the profile command: no profile, and "set up" fails
        speaker.commands.remove("getAvsDevInfo");
        page(splash("US"), "setUpAlexa");
        assertEquals("failed: Cannot get Alexa profile info.", result.await());

        // a speaker that does not answer HTTP (nothing listens where its item points): the profile read fails
        WiimuUpnpDeviceManager.me().getDeviceItemByuuid(speaker.udn()).getDevStatus().setIP("127.0.0.9");
        AlexaSplashActivity splash = open("US");
        assertTrue(result.await().startsWith("failed: "));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void facadeCallsReachTheSpeaker() {
        AlexaDeviceManager alexa = AlexaDeviceManager.getInstance();
        // Known uuids give the listed IP, and unknown ones give false or null without any network
        // call.
        assertTrue(alexa.isPianoConnectedToWiFi(PIANO));
        assertEquals("127.0.0.2", alexa.ipWithUUIDIfExists(PIANO));
        assertFalse(alexa.isPianoConnectedToWiFi("unknown"));
        assertNull(alexa.ipWithUUIDIfExists("unknown"));

        alexa.setRequestSounds(PIANO, "0", result);
        assertEquals("OK", result.await());
        alexa.getRequestSounds(PIANO, result);
        assertEquals("{\"prompt\":\"0\"}", result.await());
        alexa.setLanguage(PIANO, "de-DE", result);
        assertEquals("OK", result.await());
        // The speaker answers "Failed" for a language it does not support.
        alexa.setLanguage(PIANO, "xx-XX", result);
        assertEquals("Failed", result.await());
        alexa.getLanguage(PIANO, result);
        assertEquals("{\"language\":\"de-DE\"}", result.await());

        // login is set to "1" directly on the speaker so that logout has something to clear.
        AlexaArea.state(speaker).put("login", "1");
        alexa.logoutAmazon(PIANO, result);
        assertEquals("OK", result.await());
        alexa.checkLoggedInAmazon(PIANO, result);
        assertEquals("{\"login\":\"0\"}", result.await());

        // A presenter call for an unknown uuid fails through onFailure with the Wi-Fi message.
        alexa.getLanguage("unknown", result);
        assertEquals("failure: Piano not connected to WiFi.", result.await());
    }
}
