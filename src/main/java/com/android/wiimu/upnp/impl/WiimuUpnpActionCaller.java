/*
 * Routes action and subscription callbacks to the control point of the shared AndroidUpnpService,
 * held in ZentaliaManager's singleton. It also gives static get and set access to the helper
 * singletons for AV transport, play queue, rendering control and subscription events. Each execute
 * overload checks the service before its argument, so an uninitialised service is reported even
 * when the callback is also null. Each setter hands the helper to the matching singleton rather
 * than storing it here.
 */
package com.android.wiimu.upnp.impl;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.upnp.IWiimuAVTransport;
import com.android.wiimu.upnp.IWiimuPlayQueue;
import com.android.wiimu.upnp.IWiimuRenderingControl;
import com.android.wiimu.upnp.sucription.IWiimuSubscriptionEvent;
import com.android.wiimu.upnp.sucription.WiimuUpnpSubscritionCaller;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ActionCallbackNotResponse;
import org.teleal.cling.controlpoint.SubscriptionCallback;

/**
 * Keeps no state of its own; everything is read from ZentaliaManager or the helper singletons at
 * call time.
 */
public class WiimuUpnpActionCaller {
	
	/**
	 * Both checks throw WiimuUpnpArgumentException, which must be unchecked because execute
	 * declares no throws. The service is read again on every call, so it only has to be set before
	 * the first action.
	 */
	public static void execute(ActionCallback callback)
	{
		AndroidUpnpService upnpServices =  ZentaliaManager.getInstance().upnpservice;
		if(upnpServices == null)
		{
			throw new WiimuUpnpArgumentException("AndroidUpnpService  is null , please make sure it initialized");
		}else if( callback == null)
		{
			throw new WiimuUpnpArgumentException("ActionCallback is null,please input the correct ActionCallback");
		}
		upnpServices.getControlPoint().execute(callback);
	}
	
	/**
	 * Applies the same checks as the ActionCallback overload to ActionCallbackNotResponse; the
	 * null-argument message still names ActionCallback.
	 */
	public static void execute(ActionCallbackNotResponse callbackNotResponse)
	{
		AndroidUpnpService upnpServices =  ZentaliaManager.getInstance().upnpservice;
		if(upnpServices == null)
		{
			throw new WiimuUpnpArgumentException("AndroidUpnpService  is null , please make sure it initialized");
		}else if( callbackNotResponse == null)
		{
			throw new WiimuUpnpArgumentException("ActionCallback is null,please input the correct ActionCallback");
		}
		upnpServices.getControlPoint().execute(callbackNotResponse);
	}
	
	/**
	 * Starts a subscription through the same control point, after the same two checks.
	 */
	public static void execute(SubscriptionCallback callback)
	{
		AndroidUpnpService upnpServices =  ZentaliaManager.getInstance().upnpservice;
		if(upnpServices == null)
		{
			throw new WiimuUpnpArgumentException("AndroidUpnpService  is null , please make sure it initialized");
		}else if( callback == null)
		{
			throw new WiimuUpnpArgumentException("SubscriptionCallback is null,please input the correct SubscriptionCallback");
		}
		upnpServices.getControlPoint().execute(callback);
	}
	
	
	
	public static IWiimuAVTransport getAVTransportHelper() {
		return WiimuUpnpAVTransportActionCaller.getInstance();
	}
	
	public static IWiimuPlayQueue getPlayQueueHelper() {
		return WiimuUpnpPlayQueueActionCaller.getInstance();
	}
	
	/**
	 * Returns the rendering-control caller singleton, not an instance created here.
	 */
	public static IWiimuRenderingControl getRenderingControlHelper() {
		return WiimuUpnpRenderingControlActionCaller.getInstance();
	}
	
	public static IWiimuSubscriptionEvent getSubscriptEventHelper() {
		return WiimuUpnpSubscritionCaller.getInstance();
	}

	public static void setAVTransportHelper(IWiimuAVTransport helper) {
		WiimuUpnpAVTransportActionCaller.getInstance().setAVTransportHelper(helper);
	}
	
	public static void setPlayQueueHelper(IWiimuPlayQueue helper) {
		WiimuUpnpPlayQueueActionCaller.getInstance().setPlayQueueHelper(helper);
	}
	
	public static void setRenderingControlHelper(IWiimuRenderingControl helper){
		WiimuUpnpRenderingControlActionCaller.getInstance().setRenderingControlHelper(helper);
	}
	
	public static void setSubscriptEventHelper(IWiimuSubscriptionEvent helper) {
		WiimuUpnpSubscritionCaller.getInstance().setSubscriptionEventHelper(helper);
	}
	
	
}
