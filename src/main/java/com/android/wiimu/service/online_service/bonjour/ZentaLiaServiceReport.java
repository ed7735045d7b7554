/*
 * Bridges Bonjour service events into the app. Added services are parsed into an
 * OnlineResolvedServiceInfoItem and sent as a request when parsing yields one. Removed services
 * are passed by uuid to deviceRemove on the UPnP browse listener held by ZentaliaManager. Null
 * services are ignored by both methods.
 */
package com.android.wiimu.service.online_service.bonjour;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.service.online_service.modle.OnlineResolvedServiceInfoItem;
import com.android.wiimu.service.online_service.util.OnlineServiceInfoProcess;
import com.zentalia.bonjour.model.ZentaLiaService;

public class ZentaLiaServiceReport {
	public static void addService(ZentaLiaService lpService) {
		if (lpService == null) {
			return;
		}
		OnlineResolvedServiceInfoItem onlineResolvedServiceInfoItem = OnlineServiceInfoProcess.getInstance().parseZentaliaService(lpService);
		// A null parse result means no request is sent.
		if (onlineResolvedServiceInfoItem != null) {
			OnlineServiceInfoProcess.getInstance().sendRequest(onlineResolvedServiceInfoItem);
		}
	}
	
	public static void removeService(ZentaLiaService lpService) {
		if (lpService == null) {
			return;
		}
		ZentaliaManager.getInstance().innerWiimuUpnpBrowseListener.deviceRemove(lpService.getUuid());
	}
}
