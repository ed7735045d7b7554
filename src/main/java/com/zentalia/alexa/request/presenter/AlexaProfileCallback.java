/*
 * Parses a plain profile response with the presenter into profile info tagged with profileId, then
 * passes it to the optional profile listener. Failures are forwarded unchanged. The decrypting
 * variant differs only in decrypting the body before it parses.
 */
package com.zentalia.alexa.request.presenter;

class AlexaProfileCallback implements IAlexaPresenter{
    @Override
    public void onFailure(Exception e) {
        if(profile != null){
            profile.onFailure(e);
        }
    }

    final IAlexaProfile profile;
    final String profileId;
    final AlexaRequestPresenter presenter;
    AlexaProfileCallback(AlexaRequestPresenter presenter, final IAlexaProfile profile, String profileId){
        this.presenter = presenter;
        this.profile = profile;
        this.profileId = profileId;
    }

    @Override
    public void onSuccess(String responseBody) {
        if(profile != null){
            profile.onSuccess(presenter.parseAlexaProfileInfo(responseBody, profileId));
        }
    }
}
