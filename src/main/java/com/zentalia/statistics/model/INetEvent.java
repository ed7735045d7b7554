/*
 * Callback told of a network change through a single int value.
 */
package com.zentalia.statistics.model;

public interface INetEvent {
    void onNetChange(int netMobile);
}
