package com.zentalia.statistics.utils;

public class SQLUtil {

    /**
     * Every create uses "if not exists", so it can run on each open without touching existing
     * rows. The drop statements discard all rows.
     */
    public static final String Create_Model = "create table if not exists tb_model(id int auto_increment primary key," +
            "module text," +
            "level text," +
            "payload text," +
            "remarks text)";

    /**
     * StatisticsDBHelper matches rows here by exact upload_file_path.
     */
    public static final String Create_Upload = "create table if not exists tb_uploadnew(id int auto_increment primary key," +
            "upload_file_path text," +
            "upload_params text)";
    public static final String Delete_Upload = "drop table if exists tb_uploadnew";

    public static final String Create_Report = "create table if not exists tb_statistics(id int auto_increment primary key," +
            "report_content text," +
            "report_date text," +
            "report_type text)";

    public static final String Delete_Report = "drop table if exists tb_statistics";

    public static final String Delete_Model = "drop table if exists tb_model";
}
