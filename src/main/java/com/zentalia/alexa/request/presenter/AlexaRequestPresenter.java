package com.zentalia.alexa.request.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zentalia.alexa.command.CommandBuilder;
import com.zentalia.alexa.request.modle.AlexaLoginItem;
import com.zentalia.alexa.request.modle.AlexaProfileInfo;
import com.zentalia.alexa.request.modle.AlexaSplashInfo;
import com.zentalia.tvs.TvsCipher;

import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Alexa on a speaker: the sign-in screens (the speaker's profile, Amazon's splash and login pages,
 * the code or token handed to the speaker) and the speaker's Alexa commands. Subclasses carry the
 * commands to the speaker through get().
 */
public abstract class AlexaRequestPresenter {
    private static final String TAG = "AlexaRequestPresenter";
    private static final String SCOPE = "alexa:all";

    protected final Context mContext;
    /**
     * One client serves every Amazon call from this presenter, so they share its connection pool.
     */
    private final OkHttpClient amazonClient = new OkHttpClient();
    private String host = "https://www.amazon.com";
    private String tokenHost = "https://api.amazon.com";
    /** The speaker and profile of the sign-in in progress (initLoginView). */
    private String loginUuid;
    private String loginIp;
    /**
     * Each initLoginView overwrites these. setCode and setToken send to whichever speaker was set
     * last.
     */
    private AlexaProfileInfo loginInfo;

    protected AlexaRequestPresenter(Context context) {
        mContext = context;
    }

    /** Sends a speaker command (path) to the speaker with this UPnP uuid; parent is its base URL. */
    protected abstract void get(String uuid, String parent, String path, IAlexaPresenter presenter);

    /** The Amazon sign-in host; its token endpoint is the same region's. */
    public void setHost(String host) {
        // Any host containing "apac." uses the api.amazon.co.jp token endpoint; every other host
        // uses api.amazon.com. A null host throws before either field changes.
        tokenHost = amazon(host.contains("apac.") ? "https://api.amazon.co.jp" : "https://api.amazon.com");
        this.host = amazon(host);
    }

    /** A fixed Amazon host, or the address the setting amazon.host.<host name> points it at. */
    private static String amazon(String url) {
        // The key uses only the host name, as in amazon.host.api.amazon.com; when it is unset the
        // given URL stays. Text without a scheme has a null host, so the key ends in "null".
        return System.getProperty("amazon.host." + URI.create(url).getHost(), url);
    }

    private static String encode(String s) {
        // Null becomes an empty parameter, not the text "null".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Reads the speaker's profile, then loads Amazon's splash page with the "AlexaSplashScreen" interface. */
    public void initSplashView(AlexaSplashInfo info, WebView webView, IAlexaSplashListener listener) {
        AlexaSplashLoader loader = new AlexaSplashLoader(this, webView, listener);
        String parent = CommandBuilder.buildBaseUrl(info.ip);
        // alexaVer picks the profile command. Either way, statusUUID becomes the profile's serial
        // number.
        if (TextUtils.isEmpty(info.alexaVer)) {
            get(info.uuid, parent, CommandBuilder.getProfile(), new AlexaProfileCallback(this, loader, info.statusUUID));
        } else {
            // A speaker with an Alexa version gives its AVS profile encrypted with its status uuid.
            get(info.uuid, parent, CommandBuilder.getAvsDevInfo(),
                    new AlexaDecryptingProfileCallback(this, info.statusUUID, loader, info.statusUUID));
        }
    }

    /** Loads Amazon's login page for this speaker's profile; the redirect carries the code to the speaker. */
    public void initLoginView(String uuid, String ip, WebView webView, AlexaProfileInfo info, IAlexaLogin login) {
        loginUuid = uuid;
        loginIp = ip;
        loginInfo = info;
        // Values go in unescaped, so they must not hold quotes or backslashes. For productId P1
        // and dsn D1 this gives
        // {"alexa:all":{"productID":"P1","productInstanceAttributes":{"deviceSerialNumber":"D1"}}}.
        String scopeData = "{\"" + SCOPE + "\":{\"productID\":\"" + info.productId
                + "\",\"productInstanceAttributes\":{\"deviceSerialNumber\":\"" + info.dsn + "\"}}}";
        webView.getSettings().setJavaScriptEnabled(true);
        // Set before loadUrl, so the redirect to info.url is caught from the first page on.
        webView.setWebViewClient(new AlexaLoginRedirectClient(this, info.clientId, info.productId, info, login));
        // Every query value is URL-encoded; scope_data is the JSON built above.
        webView.loadUrl(host + "/ap/oa?client_id=" + encode(info.clientId) + "&scope=" + encode(SCOPE)
                + "&scope_data=" + encode(scopeData) + "&response_type=code&redirect_uri=" + encode(info.url));
    }

    public void isAlexaLogin(String uuid, String ip, IAlexaPresenter presenter) {
        get(uuid, CommandBuilder.buildBaseUrl(ip), CommandBuilder.isAlexaLogin(), presenter);
    }

    public void userLogout(String uuid, String ip, IAlexaPresenter presenter) {
        get(uuid, CommandBuilder.buildBaseUrl(ip), CommandBuilder.logOut(), presenter);
    }

    public void getDeviceAlexaLanguage(String uuid, String ip, IAlexaPresenter presenter) {
        get(uuid, CommandBuilder.buildBaseUrl(ip), CommandBuilder.getLanguage(), presenter);
    }

    /** Without a language the speaker gets an empty one. */
    public void setDeviceAlexaLanguage(String uuid, String ip, IAlexaPresenter presenter) {
        setDeviceAlexaLanguage(uuid, ip, "", presenter);
    }

    public void setDeviceAlexaLanguage(String uuid, String ip, String language, IAlexaPresenter presenter) {
        get(uuid, CommandBuilder.buildBaseUrl(ip), CommandBuilder.setLanguage(language), presenter);
    }

    public void getSoundState(String uuid, String ip, IAlexaPresenter presenter) {
        get(uuid, CommandBuilder.buildBaseUrl(ip), CommandBuilder.getAsrStatus(), presenter);
    }

    /** Without a state the speaker gets an empty one. */
    public void setSoundState(String uuid, String ip, IAlexaPresenter presenter) {
        setSoundState(uuid, ip, "", presenter);
    }

    public void setSoundState(String uuid, String ip, String state, IAlexaPresenter presenter) {
        get(uuid, CommandBuilder.buildBaseUrl(ip), CommandBuilder.setPrompt(state), presenter);
    }

    /** The speaker's encryption, the same as for its TVS profile: key and IV the given 16 characters. */
    String decrypt(String body, String iv) {
        return TvsCipher.decrypt(body, iv);
    }

    /** The profile JSON; null when the speaker gave none. */
    AlexaProfileInfo parseAlexaProfileInfo(String body, String profileId) {
        // getString throws on a missing key, so any absent field gives null, not a half-filled
        // profile. dsn comes from the caller, not the JSON.
        try {
            JSONObject json = new JSONObject(body);
            AlexaProfileInfo info = new AlexaProfileInfo();
            info.clientId = json.getString("client_id");
            info.productId = json.getString("product_id");
            info.url = json.getString("redirect_uri");
            info.dsn = profileId;
            return info;
        } catch (Exception e) {
            Log.w(TAG, "no Alexa profile in: " + body);
            return null;
        }
    }

    /** Amazon's token JSON; null when it holds no access token (an error answer). */
    AlexaLoginItem parseAlexaLoginItem(String body) {
        try {
            JSONObject json = new JSONObject(body);
            AlexaLoginItem item = new AlexaLoginItem();
            item.accessToken = json.getString("access_token");
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    String getSplashScreenUrl(AlexaProfileInfo info) {
        // A null profile gives an empty productID parameter instead of an exception.
        return host + "/alexa/splash?productID=" + encode(info == null ? null : info.productId);
    }

    /** The app trades the code at Amazon's token endpoint (getAmazonAlexaTokenByCode), then hands the token on. */
    void getTokenByCode(String clientId, String productId, AlexaProfileInfo info, String code, IAlexaLogin login) {
        // OAuth requires redirect_uri to match the one the login page sent, which is info.url, or
        // the code is refused.
        FormBody body = new FormBody.Builder().add("grant_type", "authorization_code").add("code", code)
                .add("client_id", clientId).add("redirect_uri", info.url).build();
        // tokenHost follows the region setHost chose.
        Request request = new Request.Builder().url(tokenHost + "/auth/o2/token").post(body).build();
        // enqueue returns at once. The answer goes through AlexaLoginTokenCallback, then
        // AlexaTokenCallback.
        amazonClient.newCall(request).enqueue(new AlexaLoginTokenCallback(this,
                new AlexaTokenCallback(this, clientId, info.url, login)));
    }

    /** The speaker trades the code itself. */
    void setCode(String clientId, String productId, String code, String redirectUri, IAlexaLogin login) {
        get(loginUuid, CommandBuilder.buildBaseUrl(loginIp), CommandBuilder.setTokenParams(code, redirectUri),
                new AlexaSetCodeCallback(this, login));
    }

    void setToken(String clientId, String redirectUri, AlexaLoginItem item, IAlexaLogin login) {
        // A failed trade is reported to login once and sends nothing to the speaker; a null login
        // hears nothing.
        if (item == null) {
            if (login != null) {
                login.onFailed(new Exception("get token by code failed"));
            }
            return;
        }
        // Amazon's tokens hold '|', which a URL query must not carry as is.
        get(loginUuid, CommandBuilder.buildBaseUrl(loginIp), CommandBuilder.setAccessToken(loginInfo.productId,
                encode(item.accessToken)), new AlexaSetTokenCallback(this, login));
    }

    /** The splash page's "AlexaSplashScreen" object; its calls come on a WebView thread and go on on the main thread. */
    class SplashJsInterface {
        final AlexaProfileInfo info;
        final IAlexaSplashListener listener;
        private final Handler main = new Handler(Looper.getMainLooper());

        SplashJsInterface(AlexaProfileInfo info, IAlexaSplashListener listener) {
            this.info = info;
            this.listener = listener;
        }

        @JavascriptInterface
        public void setUpAlexa() {
            main.post(() -> {
                if (listener != null) {
                    listener.setUpAlexa(info);
                }
            });
        }

        /**
         * A null listener turns the click into a no-op, here as in setUpAlexa.
         */
        @JavascriptInterface
        public void skipAlexa() {
            main.post(() -> {
                if (listener != null) {
                    listener.skipAlexa();
                }
            });
        }
    }
}
