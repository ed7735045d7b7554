/*
 * Holds a reply made of a failed count and a list of response entries, each with an error code, an
 * error message and a record id. Field names start with capitals, and the list getter returns the
 * stored list itself, so changes made through it reach this bean.
 */
package com.zentalia.statistics.bean;

import java.util.List;

public class EventBackData {

    /**
     * FailedPutCount is a String, so callers must parse it before treating it as a number.
     */
    private String FailedPutCount;
    private List<RequestResponsesBean> RequestResponses;

    public String getFailedPutCount() {
        return FailedPutCount;
    }

    public List<RequestResponsesBean> getRequestResponses() {
        return RequestResponses;
    }

    public void setFailedPutCount(String failedPutCount) {
        FailedPutCount = failedPutCount;
    }

    public void setRequestResponses(List<RequestResponsesBean> requestResponses) {
        RequestResponses = requestResponses;
    }

    public static class RequestResponsesBean {

        private String ErrorCode;
        private String ErrorMessage;
        private String RecordId;

        public String getErrorCode() {
            return ErrorCode;
        }

        public String getErrorMessage() {
            return ErrorMessage;
        }

        public String getRecordId() {
            return RecordId;
        }

        public void setErrorCode(String ErrorCode) {
            this.ErrorCode = ErrorCode;
        }

        public void setErrorMessage(String ErrorMessage) {
            this.ErrorMessage = ErrorMessage;
        }

        public void setRecordId(String RecordId) {
            this.RecordId = RecordId;
        }
    }
}
