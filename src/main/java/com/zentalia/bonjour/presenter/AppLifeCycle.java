/*
 * Reports when the whole app moves between foreground and background by counting activities that
 * are started but not yet stopped. monitorLifeCycle registers one ActivityLifecycleCallbacks on
 * the Application; onActivityStarted fires runningForeGround as the count leaves 0, and
 * onActivityStopped fires runningBackGround as it returns to 0. Each call registers another
 * listener with its own count and its own callback.
 */
package com.zentalia.bonjour.presenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zentalia.bonjour.utils.BonjourLog;

public class AppLifeCycle {
    private static final String TAG = "LPServiceManager";
    /**
     * 监听应用程序生命周期
     *
     * @param context Application.Context 记住， 这里的Context必须是你的ApplicationContext
     */
    public static void monitorLifeCycle(Context context, final AppLifeCycleCallback lifeCycleCallback) {
        // The cast below needs the Application itself: an Activity or Service context fails this
        // check, while getApplicationContext() passes it.
        if (context == null || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be your ApplicationContext");
        }
        ((Application) context)
                .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    // Started-minus-stopped activities for this registration. When one activity
                    // opens another, the new start usually comes first (1 to 2, then 1), so no
                    // background event fires. Activities already started before registration are
                    // not counted.
                    int count = 0;

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        if (count == 0) {
                            BonjourLog.i(TAG, ">>>>>>>>>>>>>>>>>>>切到前台");
                            if (lifeCycleCallback != null) {
                                lifeCycleCallback.runningForeGround();

                            }


                        }
                        count++;
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // Home pressed with one visible activity: 1 becomes 0, so background fires
                        // once. Logging happens even when the callback is null.
                        count--;
                        if (count == 0) {
                            BonjourLog.i(TAG, ">>>>>>>>>>>>>>>>>>>切到后台");
                            if (lifeCycleCallback != null) {
                                lifeCycleCallback.runningBackGround();
                            }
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


    public interface AppLifeCycleCallback {
        /**
         * 应用程序切到后台的时候的调用
         */
        void runningBackGround();

        /**
         * 应用程序切到前台的时候的调用
         */
        void runningForeGround();
    }

}
