package com.zentalia.bonjour.presenter;

/**
 * Result of a LinkTestPresenter probe; errorCode is one of its ERROR_* values.
 */
public interface ILinkTest {
    /**
     * Passes the presenter itself, so one listener can tell several probes apart.
     */
    void connectionSuccessful(LinkTestPresenter linkTestPresenter);

    void onException(Exception e, int errorCode);
}
