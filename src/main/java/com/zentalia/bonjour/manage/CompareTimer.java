package com.zentalia.bonjour.manage;

import com.zentalia.bonjour.model.ZentaLiaService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The services known before browsing restarts; each one found again is taken out by serviceName
 * (the objects found are new ones), and when the timer's task runs the ones left are unconfirmed.
 */
public class CompareTimer extends Timer {

    private final List<ZentaLiaService> services;

    public CompareTimer(List<ZentaLiaService> services) {
        // A named daemon thread, so a pending task does not keep the process alive.
        super("CompareTimer", true);
        // A copy, so later changes to the caller's list do not count as confirmations.
        this.services = new ArrayList<>(services);
    }

    /**
     * Returns the known service with the same serviceName, now confirmed, or null if there is none
     * (not known before, or already confirmed).
     */
    public synchronized ZentaLiaService remove(ZentaLiaService service) {
        // Only the first entry with that name is taken out; a name listed twice needs two finds.
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getServiceName().equals(service.getServiceName())) {
                return services.remove(i);
            }
        }
        return null;
    }

    public synchronized List<ZentaLiaService> getUnConfirmedServices() {
        // A snapshot, so callers may iterate it while remove runs.
        return new ArrayList<>(services);
    }
}
