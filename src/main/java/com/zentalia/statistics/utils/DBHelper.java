/*
 * Opens one process-wide SQLite database for the statistics code and makes sure its three tables
 * exist. me builds the single helper and writable database on its first call, then runs
 * create-if-not-exists for every table on each call. Version 2 has no upgrade steps. A downgrade
 * drops and recreates all three tables, losing their rows.
 */
package com.zentalia.statistics.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库管理类
 *
 */

public class DBHelper extends SQLiteOpenHelper {
    private final String TAG = "DBHelper";
    private static final String DB_NAME = "statistic.db";
    /**
     * Raising this makes onUpgrade run, which changes nothing; an installed file with a higher
     * version runs onDowngrade.
     */
    private static final int DB_VER = 2;
    /**
     * Both are static, so the Context from the first me call fixes the database for the process;
     * later contexts are ignored.
     */
    private static SQLiteDatabase db;
    private static DBHelper helper;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    private void createTables(SQLiteDatabase db_) {
        db_.execSQL("create table if not exists tb_statistics(" +
                "id int auto_increment primary key," +
                "report_content text," +
                "report_date text," +
                "report_type text)");
        db_.execSQL("create table if not exists tb_uploadnew(" +
                "id int auto_increment primary key," +
                "upload_file_path text," +
                "upload_params text)");
        db_.execSQL("create table if not exists tb_model(" +
                "id int auto_increment primary key," +
                "module text," +
                "level text," +
                "payload text," +
                "remarks text)");
    }

    private void deleteTables(SQLiteDatabase db_) {
        db_.execSQL("drop table if exists tb_statistics");
        db_.execSQL("drop table if exists tb_uploadnew");
        db_.execSQL("drop table if exists tb_model");
    }


    /**
     * The first call opens or creates statistic.db, running onCreate for a new file or onDowngrade
     * when the file's version is higher.
     */
    public static SQLiteDatabase me(Context context) {
        if (helper == null) {
            helper = new DBHelper(context);
            db = helper.getWritableDatabase();
        }
        // 保证表存在
        updateTables(db);
        return db;
    }

    /**
     * Same statements as createTables, but static; once the tables exist each one does nothing, so
     * running them on every me call is cheap. The two copies must stay in step.
     */
    private static void updateTables(SQLiteDatabase db_) {
        db_.execSQL("create table if not exists tb_statistics(" +
                "id int auto_increment primary key," +
                "report_content text," +
                "report_date text," +
                "report_type text)");
        db_.execSQL("create table if not exists tb_uploadnew(" +
                "id int auto_increment primary key," +
                "upload_file_path text," +
                "upload_params text)");
        db_.execSQL("create table if not exists tb_model(" +
                "id int auto_increment primary key," +
                "module text," +
                "level text," +
                "payload text," +
                "remarks text)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Moving from version 1 leaves existing tables as they are; only tables missing entirely are
     * added later by updateTables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first lets createTables rebuild the schema this code expects, since create if
        // not exists would keep an older table shape.
        deleteTables(db);
        createTables(db);
    }
}
