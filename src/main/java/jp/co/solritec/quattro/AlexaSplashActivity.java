/*
 * Opens the Amazon splash web page for a device and picks the Amazon host from the country code.
 * On the user's choice it either reports back or continues to AlexaLoginActivity. Its inputs are
 * static fields that AlexaDeviceManager.loginAmazon sets before starting it. Every listener
 * callback that reports or continues first finishes this activity. When setUpAlexa receives a
 * profile, it copies the device, profile and login callback into AlexaLoginActivity's static
 * fields and starts it, so the caller's callback is carried through to the final login result.
 */
package jp.co.solritec.quattro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.wiimu.model.DeviceItem;
import com.zentalia.alexa.request.modle.AlexaProfileInfo;
import com.zentalia.alexa.request.presenter.IAlexaLogin;
import com.zentalia.alexa.request.presenter.IAlexaSplashListener;

public class AlexaSplashActivity extends Activity
{
    public static DeviceItem deviceItem;
    public static IAlexaLogin alexaLoginCallback;
    public static String countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_splash);
        WebView splashView = findViewById(R.id.id_webView);
        // With no device, onCreate stops after setting the layout: nothing is loaded and
        // alexaLoginCallback is never called.
        if(deviceItem == null)
        {
            return;
        }

        // Select a host based on the country code.
        String host = "https://www.amazon.com";
        // Only "JP" switches the host; any other code, such as "US", keeps the default.
        // countryCode must be non-null here because equals is called on it.
        if(countryCode.equals("JP")){
            host = "https://apac.account.amazon.com";
        }

        // Debug output
        Log.d("CountryCode", countryCode);
        Log.d("Amazon host", host);

        // Set the host for splash and login view
        WAApplication.getInstance().getAlexaManager().setHost(host);

        /*
        Set up Amazon splash view and get Profile info for log-in.
        If set-up succeeds, the Profile info will be passed
        to the log-in view.
        */
        WAApplication.getInstance().getAlexaManager()
                .initSplashView(deviceItem, splashView, new IAlexaSplashListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        AlexaSplashActivity.this.finish();
                        e.printStackTrace();
                        alexaLoginCallback.onFailed(e);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webResourceError)
                    {
                        AlexaSplashActivity.this.finish();
                        Log.w("IAlexaSplashListener", "onReceivedError: " + webResourceError.toString());
                        // The web error is wrapped in an Exception so the caller sees it through
                        // the same onFailed path as other failures.
                        alexaLoginCallback.onFailed(new Exception(webResourceError.toString()));
                    }

                    @Override
                    public void skipAlexa()
                    {
                        AlexaSplashActivity.this.finish();
                        // Skipping Alexa is reported as a user cancel, not as a failure.
                        alexaLoginCallback.onUserCanceled();
                    }

                    @Override
                    public void setUpAlexa(AlexaProfileInfo profileInfo)
                    {
                        AlexaSplashActivity.this.finish();

                        // A null profile becomes a failure, because the login page is given the
                        // profile to work with.
                        if (profileInfo == null)
                        {
                            alexaLoginCallback.onFailed(new Exception("Cannot get Alexa profile info."));
                            return;
                        }
                        else
                        {
                            // These must be assigned before startActivity because
                            // AlexaLoginActivity reads them in its onCreate.
                            AlexaLoginActivity.deviceItem = deviceItem;
                            AlexaLoginActivity.profileInfo = profileInfo;
                            AlexaLoginActivity.alexaLoginCallback = alexaLoginCallback;
                            Intent intent = new Intent(AlexaSplashActivity.this, AlexaLoginActivity.class);
                            startActivity(intent);
                        }
                    }

                    // Page-load progress is ignored.
                    @Override
                    public void onProgressChanged(WebView view, int newProgress)
                    {
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes without calling alexaLoginCallback, so the caller receives no result for
        // this login attempt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return false;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
