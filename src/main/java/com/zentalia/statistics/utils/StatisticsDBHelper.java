package com.zentalia.statistics.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentalia.statistics.bean.BLEConnectModel;
import com.zentalia.statistics.bean.LocalEventData;
import com.zentalia.statistics.bean.UploadLogData;

import java.util.ArrayList;
import java.util.List;

/**
 * Works on a database the caller opened, with tables from SQLUtil. This class never opens or
 * closes it.
 */
public class StatisticsDBHelper {

    SQLiteDatabase db;

    public StatisticsDBHelper(SQLiteDatabase db) {
        this.db = db;
    }


    public void addLocalEventData(LocalEventData localEventData) {

        db.execSQL("insert into tb_statistics(report_content,report_date,report_type)values(?,?,?)",
                new Object[]{localEventData.getReport_content(), localEventData.getReport_date(), localEventData.getReport_type()});
    }

    /**
     * Deletes every event whose report_date text equals date exactly.
     */
    public void removeLocalEventData(String date) {

        db.execSQL("delete from tb_statistics where report_date=?", new Object[]{date});
    }

    //根据type清空数据
    public void clearLocalEventByreportType(String type) {

        db.execSQL("delete from tb_statistics where report_type=?", new Object[]{type});
    }

    /**
     * Rows come back in whatever order SQLite yields, since there is no ORDER BY.
     */
    public List<LocalEventData> queryAllLocalEventData(String reportType) {

        List<LocalEventData> list = new ArrayList<>();
        LocalEventData localEventData;

        Cursor c = db.rawQuery("select * from tb_statistics where report_type=?", new String[]{reportType});

        while (c.moveToNext()) {
            localEventData = new LocalEventData();
            // getColumnIndex gives -1 for a missing column, and getString then fails. The column
            // names must match SQLUtil.Create_Report.
            localEventData.setReport_content(c.getString(c.getColumnIndex("report_content")));
            localEventData.setReport_date(c.getString(c.getColumnIndex("report_date")));
            localEventData.setReport_type(c.getString(c.getColumnIndex("report_type")));
            list.add(localEventData);
        }
        c.close();
        return list;
    }


    public boolean hasHistoryItem(UploadLogData uploadLogData) {

        boolean hasItem = false;

        Cursor c = db.rawQuery("select id from tb_uploadnew where upload_file_path=?", new String[]{uploadLogData.getUpload_file_path()});

        if (c.getCount() != 0) {
            hasItem = true;
        }
        c.close();
        return hasItem;
    }

    /**
     * Duplicates are judged by file path alone. Adding an existing path with new params is
     * dropped, not updated.
     */
    public void addUploadData(UploadLogData uploadLogData) {

        if (hasHistoryItem(uploadLogData)) {
            return;
        }

        db.execSQL("insert into tb_uploadnew(upload_file_path,upload_params)values(?,?)",
                new Object[]{uploadLogData.getUpload_file_path(), uploadLogData.getUpload_params()});
    }

    public List<UploadLogData> queryAllUploadData() {

        List<UploadLogData> list = new ArrayList<>();
        UploadLogData uploadLogData;

        Cursor c = db.rawQuery("select * from tb_uploadnew ", null);

        while (c.moveToNext()) {
            uploadLogData = new UploadLogData();
            uploadLogData.setUpload_file_path(c.getString(c.getColumnIndex("upload_file_path")));
            uploadLogData.setUpload_params(c.getString(c.getColumnIndex("upload_params")));
            list.add(uploadLogData);
        }
        c.close();
        return list;
    }

    public void removeUploadData(String file_path) {

        db.execSQL("delete from tb_uploadnew where upload_file_path=?", new Object[]{file_path});
    }

    public void addUploadModel(BLEConnectModel uploadModel) {

        // The remarks column is left null.
        db.execSQL("insert into tb_model(module,level,payload)values(?,?,?)", new Object[]{uploadModel.getModule(), uploadModel.getLevel(), uploadModel.getPayload()});
    }

    public List<BLEConnectModel> queryAllModelData() {

        List<BLEConnectModel> list = new ArrayList<>();
        BLEConnectModel bleConnectModel;

        Cursor c = db.rawQuery("select * from tb_model", null);

        while (c.moveToNext()) {
            bleConnectModel = new BLEConnectModel();
            bleConnectModel.setLevel(c.getString(c.getColumnIndex("level")));
            bleConnectModel.setModule(c.getString(c.getColumnIndex("module")));
            bleConnectModel.setPayload(c.getString(c.getColumnIndex("payload")));
            list.add(bleConnectModel);
        }
        c.close();
        return list;
    }

    public void removeUploadModel() {
        db.execSQL("delete from tb_model");
    }

    /**
     * Collects every row's level in no set order. A null level is added as a null entry.
     */
    public List<String> queryAllModelLevel() {
        List<String> levelList = new ArrayList<>();
        String level = "";

        Cursor c = db.rawQuery("select * from tb_model", null);

        while (c.moveToNext()) {
            level =c.getString(c.getColumnIndex("level"));
            levelList.add(level);
        }
        c.close();
        return levelList;
    }

    /**
     * Returns "" when tb_model has no rows. "limit 0,1" skips none and takes one.
     */
    public String queryLastModule() {

        String module = "";
        Cursor cursor = db.rawQuery("select * from tb_model  order by id desc limit 0,1",null);

        while (cursor.moveToNext()){
            module = cursor.getString(cursor.getColumnIndex("module"));
        }
        cursor.close();
        return module;
    }

}
