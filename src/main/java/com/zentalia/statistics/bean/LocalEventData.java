package com.zentalia.statistics.bean;

/**
 * One stored event row of tb_statistics: the JSON content, the millisecond timestamp that keys it,
 * and its type ("now" or "delay").
 */
public class LocalEventData {
    private String report_content;
    private String report_date;
    /**
     * The setters take any string; nothing here checks for "now" or "delay".
     */
    private String report_type;

    public String getReport_content() {
        return report_content;
    }

    public void setReport_content(String report_content) {
        this.report_content = report_content;
    }

    public String getReport_date() {
        return report_date;
    }

    public void setReport_date(String report_date) {
        this.report_date = report_date;
    }

    public String getReport_type() {
        return report_type;
    }

    public void setReport_type(String report_type) {
        this.report_type = report_type;
    }
}
