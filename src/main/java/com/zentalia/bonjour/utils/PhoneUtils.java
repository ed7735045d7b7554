package com.zentalia.bonjour.utils;

import android.os.Build;

public class PhoneUtils {

    /**
     * Names this phone, e.g. as its own DNS-SD service name: maker and model, without spaces.
     */
    public static String getPhoneID() {
        // Only spaces change: maker "X" and model "Y Z" give "X-Y_Z".
        return (Build.MANUFACTURER + "-" + Build.MODEL).replace(' ', '_');
    }
}
