/*
 * Mutable pair of an upload parameter string and a file path, set and read through plain accessors
 * with no checks on either value.
 */
package com.zentalia.statistics.bean;

public class UploadLogData {
    private String upload_params;
    private String upload_file_path;

    public String getUpload_file_path() {
        return upload_file_path;
    }

    public String getUpload_params() {
        return upload_params;
    }

    public void setUpload_file_path(String upload_file_path) {
        this.upload_file_path = upload_file_path;
    }

    public void setUpload_params(String upload_params) {
        this.upload_params = upload_params;
    }
}
