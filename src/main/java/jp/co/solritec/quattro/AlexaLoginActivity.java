/*
 * Shows the Alexa login web page for a device and reports the outcome to a callback supplied by
 * the caller. The device, profile info and callback arrive through static fields that
 * AlexaSplashActivity sets before starting this activity. onCreate passes them to the
 * application's Alexa manager together with the layout's WebView. On failure, cancel or success,
 * the activity finishes itself and then forwards the same event to the stored callback.
 */
package jp.co.solritec.quattro;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.wiimu.model.DeviceItem;
import com.zentalia.alexa.request.modle.AlexaProfileInfo;
import com.zentalia.alexa.request.presenter.IAlexaLogin;

public class AlexaLoginActivity extends Activity
{
    private static final String TAG = "AlexaLoginActivity";
    /**
     * Set by AlexaSplashActivity before launch and read once in onCreate.
     */
    public static DeviceItem deviceItem;
    public static AlexaProfileInfo profileInfo;
    public static IAlexaLogin alexaLoginCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alexa_login);

        WebView loginView = findViewById(R.id.id_webView);
        WAApplication.getInstance().getAlexaManager().initLoginView(deviceItem, loginView, profileInfo, new IAlexaLogin()
        {
            @Override
            public void onFailed(Exception e)
            {
                Log.i(TAG, "AlexeLogin onFailed: " + e.getLocalizedMessage());
                // showMessage posts the toast through runOnUiThread, so it shows even if this
                // callback arrives on another thread.
                showMessage("Login Failed: " + e.getLocalizedMessage());
                AlexaLoginActivity.this.finish();
                alexaLoginCallback.onFailed(e);
            }

            @Override
            public void onUserCanceled()
            {
                Log.i(TAG, "AlexeLogin login onUserCanceled: ");
                AlexaLoginActivity.this.finish();
                alexaLoginCallback.onUserCanceled();
            }

            @Override
            public void onSuccess()
            {
                Log.i(TAG, "AlexeLogin login onSuccess");
                AlexaLoginActivity.this.finish();
                alexaLoginCallback.onSuccess();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the screen and returns false without calling alexaLoginCallback, so the
        // caller hears nothing about this cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return false;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void showMessage(final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
