/*
 * Sends each log line to the registered listener if one is set, otherwise to Android's info-level
 * log under the given tag.
 */
package com.zentalia.alexa.log;

import android.util.Log;

public class AlexaLog {
    private static LogListener delegate;
    public interface LogListener{
        public void onLog(String tag,String msg);
    }
    public static void log(String tag,String msg){
        if(delegate!=null){
            delegate.onLog(tag,msg);
        }else{
            Log.i(tag,msg);
        }

    }
}
