package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.model.ZentaLiaService;

/**
 * What LPServiceManager reports about the speakers it finds by DNS-SD.
 */
public interface LPServiceCallback {
    /** A speaker was found and resolved (or connected, in connect mode). */
    void LPServiceAdd(ZentaLiaService service);

    /** A speaker went away, or was not found again after background or a Wi-Fi change. */
    void LPServiceRemove(ZentaLiaService service);

    /** A known speaker was found again after background or a Wi-Fi change. */
    void LPServiceReady(ZentaLiaService service);

    void LPServiceUpdate(ZentaLiaService service);
}
