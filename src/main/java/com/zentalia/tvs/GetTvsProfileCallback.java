/*
 * Receives the speaker's TvsProfile, or the exception that ended reading it.
 */
package com.zentalia.tvs;

public interface GetTvsProfileCallback {
    void onSuccess(TvsProfile profile);

    void onFailure(Exception e);
}
