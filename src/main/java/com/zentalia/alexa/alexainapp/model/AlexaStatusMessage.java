/*
 * Pairs a speaker status code with a uuid in an object whose fields cannot change after
 * construction; the four status codes share the ALEXA_STATUS prefix and differ only in their last
 * three letters.
 */
package com.zentalia.alexa.alexainapp.model;

public class AlexaStatusMessage {

    public final static String ALEXA_STATUS = "AXX+VIS+";
    public final static String ALEXA_STATUS_IDLE = "AXX+VIS+IDL";
    public final static String ALEXA_STATUS_LISTENING = "AXX+VIS+LSN";    //listening mode
    public final static String ALEXA_STATUS_THINKING = "AXX+VIS+THK";    //thinking mode
    public final static String ALEXA_STATUS_TALKING = "AXX+VIS+TTS";    //talking mode

    private String alexaStatus = "";
    private String uuid = "";

    /**
     * Both values are stored as given, so a null argument replaces the empty-string default.
     */
    public AlexaStatusMessage(String status, String uuid) {
        this.alexaStatus = status;
        this.uuid = uuid;
    }

    public String getAlexaStatus() {
        return alexaStatus;
    }

    public String getUuid() {
        return uuid;
    }
}
