// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.teleal.cling.DefaultUpnpServiceConfiguration;
import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.registry.Registry;

/** The Android service that runs the UPnP stack while bound; its binder is an AndroidUpnpService. */
public class AndroidUpnpServiceImpl extends Service {
    private static volatile int maxAgeSeconds = DeviceIdentity.DEFAULT_MAX_AGE_SECONDS;

    private UpnpService upnpService;
    private final Binder binder = new Binder();

    /** (Vendor) the max-age kept for a remote device whose announcement carries none; read when the service is created. */
    public static void setMaxAgeSecons(int seconds) {
        maxAgeSeconds = seconds;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(maxAgeSeconds));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (upnpService != null) {
            upnpService.shutdown();
        }
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {
        @Override
        public UpnpService getUpnpService() {
            return upnpService;
        }

        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }
}
