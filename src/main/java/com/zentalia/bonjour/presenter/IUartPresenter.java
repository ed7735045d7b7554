package com.zentalia.bonjour.presenter;

/**
 * Events of a UartPresenter's TCP link; errorCode is one of its ERROR_* values (1 init, 2 select,
 * 3 finish connect, 4 read).
 */
public interface IUartPresenter {
    void onException(Exception e, int errorCode);

    /**
     * Passes the presenter itself, so one listener can tell several links apart.
     */
    void connectionSuccessful(UartPresenter uartPresenter);

    void receivedMessage(String message);

    void heartbeatTimeout();
}
