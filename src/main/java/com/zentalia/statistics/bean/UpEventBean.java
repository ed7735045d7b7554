/*
 * Request body naming a delivery stream and a list of records, each holding a single Data string;
 * the stream name is fixed at construction, while Records stays null until setRecords is called.
 */
package com.zentalia.statistics.bean;

import java.util.List;

public class UpEventBean {

    private String DeliveryStreamName;
    private List<RecordsBean> Records;

    public UpEventBean(String DeliveryStreamName){
        this.DeliveryStreamName = DeliveryStreamName;
    }

    public String getDeliveryStreamName() {
        return DeliveryStreamName;
    }

    public List<RecordsBean> getRecords() {
        return Records;
    }

    public void setRecords(List<RecordsBean> records) {
        Records = records;
    }

    public static class RecordsBean {

        private String Data;

        public String getData() {
            return Data;
        }

        public void setData(String Data) {
            this.Data = Data;
        }
    }

}
