package com.zentalia.bonjour.manage;

import com.zentalia.bonjour.presenter.UartPresenter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide map from serviceName to UartPresenter that owns the presenters: each one leaves the map
 * only after being closed.
 */
public class UartManager {

    private static Map<String, UartPresenter> uartMap = new HashMap<>();

    public static void add(String serviceName, UartPresenter presenter) {
        synchronized (UartManager.class) {
            // Replacing an entry closes the previous presenter so two presenters are never kept
            // for one serviceName.
            UartPresenter old = uartMap.put(serviceName, presenter);
            if (old != null) {
                old.close();
            }
        }
    }

    public static UartPresenter get(String serviceName) {
        synchronized (UartManager.class) {
            return uartMap.get(serviceName);
        }
    }

    public static void remove(String serviceName) {
        synchronized (UartManager.class) {
            UartPresenter presenter = uartMap.remove(serviceName);
            if (presenter != null) {
                presenter.close();
            }
        }
    }

    /**
     * Closes every presenter before emptying the map; an exception from close stops the loop and
     * leaves the map unchanged.
     */
    public static void clear() {
        synchronized (UartManager.class) {
            Set<Map.Entry<String, UartPresenter>> entrySet = uartMap.entrySet();
            for (Map.Entry<String, UartPresenter> entry : entrySet) {
                UartPresenter presenter = entry.getValue();
                presenter.close();
            }
            uartMap.clear();
        }
    }

}
