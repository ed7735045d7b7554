/*
 * Decrypts a profile response body, parses it with the presenter into profile info for profileId,
 * and passes it to the optional profile listener. Failures go straight through to that listener.
 */
package com.zentalia.alexa.request.presenter;

class AlexaDecryptingProfileCallback implements IAlexaPresenter{
    @Override
    public void onFailure(Exception e) {
        if(profile != null){
            profile.onFailure(e);
        }
    }

    final IAlexaProfile profile;
    final String profileId;
    final String key;
    final AlexaRequestPresenter presenter;
    AlexaDecryptingProfileCallback(AlexaRequestPresenter presenter, String key, final IAlexaProfile profile, String profileId){
        this.presenter = presenter;
        this.key = key;
        this.profile = profile;
        this.profileId = profileId;
    }

    @Override
    public void onSuccess(String responseBody) {
        // The IV is the key's first 16 characters, so a key shorter than 16 throws
        // StringIndexOutOfBoundsException before the listener is reached.
        String iv = key.substring(0, 16);
        responseBody = presenter.decrypt(responseBody, iv);

        if(profile != null){
            profile.onSuccess(presenter.parseAlexaProfileInfo(responseBody, profileId));
        }
    }
}
