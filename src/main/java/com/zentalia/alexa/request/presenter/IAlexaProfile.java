/*
 * Package-private callback that receives an AlexaProfileInfo or the exception that stopped reading
 * it.
 */
package com.zentalia.alexa.request.presenter;

import com.zentalia.alexa.request.modle.AlexaProfileInfo;

interface IAlexaProfile {
    void onSuccess(AlexaProfileInfo info);

    void onFailure(Exception e);
}
