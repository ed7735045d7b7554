/*
 * Keeps discovered services in one SQLite table so they can be read back later, matching rows by
 * serviceName. The constructor opens the database at once, which on first use runs onCreate and
 * creates the table before any query. save asks isServiceExist whether a row with that name exists
 * and then runs update or insert; get reads the first matching row and lays its stored values over
 * a copy of the service it was given. Time goes in as the text from getTimeStr and comes back
 * through the formater here, so both must use the same pattern.
 */
package com.zentalia.bonjour.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zentalia.bonjour.model.ZentaLiaService;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ZentaliaDatebase extends SQLiteOpenHelper {
    private static final String TAG = "ZentaliaDatebase";
    private static final String DB_NAME = "zentalia_bonjour";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "service_table";
    private static final String IP = "ip";
    private static final String PORT = "port";
    private static final String UUID = "uuid";
    private static final String SERVICENAME = "serviceName";
    private static final String FLAGS = "flags";
    private static final String IFINDEX = "ifIndex";
    private static final String FULLNAME = "fullName";
    private static final String RRTYPE = "rrtype";
    private static final String RRCLASS = "rrclass";
    private static final String RDATA = "rdata";
    private static final String TIME = "time";
    /**
     * Parses the time column in get; its pattern matches getTimeStr and also the text SQLite's
     * datetime('now','localtime') yields, so values from either source parse.
     */
    private SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SQLiteDatabase db;

    public ZentaliaDatebase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opened here once and kept; every query, insert and update goes through this one handle,
        // and if it is null each method returns early with false, null or nothing.
        db = getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG,"oncreate");
        createTable(db);
    }

    /**
     * DB_VERSION is 1, so this only runs after the version is raised; as it stands that would
     * leave the existing table and its rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createTable(SQLiteDatabase db){
        StringBuilder sb = new StringBuilder();
        // "if not exists" makes running this again harmless. The time default fills in local time
        // only when an insert leaves the column out, but insert here always binds a value for it.
        sb.append("create table if not exists ")
                .append(TABLE)
                .append(" (").append("_id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT")
                .append(", ").append(IP)
                .append(" TEXT")
                .append(", ").append(PORT)
                .append(" INT")
                .append(", ").append(UUID)
                .append(" TEXT")
                .append(", ").append(SERVICENAME)
                .append(" TEXT")
                .append(", ").append(FLAGS)
                .append(" INT")
                .append(", ").append(IFINDEX)
                .append(" INT")
                .append(", ").append(FULLNAME)
                .append(" TEXT")
                .append(", ").append(RRTYPE)
                .append(" INT")
                .append(", ").append(RRCLASS)
                .append(" INT")
                .append(", ").append(RDATA)
                .append(" BLOB")
                .append(", ").append(TIME)
                .append(" DATETIME")
                .append(" DEFAULT")
                .append(" (datetime( 'now', 'localtime')")
                .append(")")
                .append(");");
        db.execSQL(sb.toString());
    }

    private boolean isServiceExist(String serviceName){
        if (db == null) {
            return false;
        }
        String[] selectionArgs = {serviceName};
        // Any row at all with that serviceName counts, so the answer is true for one matching row
        // or many.
        Cursor cursor = db.rawQuery("select ip,port,uuid from service_table where serviceName=?",selectionArgs);
        int length = cursor.getCount();
        if(length == 0){
            return false;
        }
        return true;
    }

    public ZentaLiaService get(ZentaLiaService service) {
        if (db == null) {
            return null;
        }

        // Only the first matching row is read. flags and ifIndex are stored but not selected, so
        // those come from the argument instead.
        Cursor cursor = db.rawQuery("select ip, port, uuid, fullName, rrtype, rrclass, rdata, time from service_table where serviceName=?",new String[]{service.getServiceName()});
        // getCount guards against an empty result; with no matching row the method returns null
        // rather than the argument.
        if (cursor.getCount() > 0 && cursor.moveToNext()) {
            // Starting from a copy keeps regType, domain, hostName, txtRecord, ttl and the other
            // fields the table does not hold; each column found then overwrites its field.
            ZentaLiaService.Builder builder = new ZentaLiaService.Builder(service);
            int ip = cursor.getColumnIndex(IP);
            // getColumnIndex gives -1 for a name missing from the select list; all eight names are
            // listed, so each of these checks passes here.
            if (ip >= 0) {
                builder.ip(cursor.getString(ip));
            }
            int port = cursor.getColumnIndex(PORT);
            if (port >= 0) {
                builder.port(cursor.getInt(port));
            }
            int uuid = cursor.getColumnIndex(UUID);
            if (uuid >= 0) {
                builder.uuid(cursor.getString(uuid));
            }
            int fullName = cursor.getColumnIndex(FULLNAME);
            if (fullName >= 0) {
                builder.fullName(cursor.getString(fullName));
            }
            int rrtype = cursor.getColumnIndex(RRTYPE);
            if (rrtype >= 0) {
                builder.rrtype(cursor.getInt(rrtype));
            }
            int rrclass = cursor.getColumnIndex(RRCLASS);
            if (rrclass >= 0) {
                builder.rrclass(cursor.getInt(rrclass));
            }
            int rdata = cursor.getColumnIndex(RDATA);
            if (rdata >= 0) {
                builder.rdata(cursor.getBlob(rdata));
            }
            int time = cursor.getColumnIndex(TIME);
            if (time >= 0) {
                // Example: a row saved while the service had no time holds the empty string from
                // getTimeStr; parse throws ParseException, and the rebuilt service keeps the time
                // of the argument.
                String tm = cursor.getString(time);
                try {
                    builder.time(formater.parse(tm));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return builder.build();
        }
        return null;
    }

    /**
     * Existence is checked by serviceName and update matches rows by serviceName, so a known name
     * keeps one row that takes the new values, a changed uuid included.
     */
    public void save(ZentaLiaService service) {
        if(isServiceExist(service.getServiceName())) {
            Log.i(TAG,"save service update:" + service.toString());
            update(service);
        }else {
            Log.i(TAG,"save service insert:" + service.toString());
            insert(service);
        }
    }

    private void insert(ZentaLiaService service) {
        if (db == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String sql = sb.append("insert into  ")
                .append(TABLE)
                .append("(").append(IP)
                .append(",").append(PORT)
                .append(",").append(UUID)
                .append(",").append(SERVICENAME)
                .append(",").append(FLAGS)
                .append(",").append(IFINDEX)
                .append(",").append(FULLNAME)
                .append(",").append(RRTYPE)
                .append(",").append(RRCLASS)
                .append(",").append(RDATA)
                .append(",").append(TIME)
                .append(")")
                .append(" values ")
                .append("(")
                .append("?,?,?,?,?,?,?,?,?,?,?")
                .append(")")
                .toString();
        // Order must follow the column list above, eleven values for eleven placeholders; rdata is
        // bound as a blob and time as the formatted text.
        Object bindArgs[] = {service.getIp(),service.getPort(),service.getUuid(),service.getServiceName(),service.getFlags(),service.getIfIndex(),
                        service.getFullName(),service.getRrtype(),service.getRrclass(),service.getRdata(),service.getTimeStr()};

        db.execSQL(sql,bindArgs);
    }

    private void update(ZentaLiaService service) {
        if (db == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Every column is rewritten, serviceName included with its own value, so a row found by
        // name keeps that name.
        String sql = sb.append("update ")
                .append(TABLE)
                .append(" set ").append(IP)
                .append("=?, ").append(PORT)
                .append("=?, ").append(UUID)
                .append("=?, ").append(SERVICENAME)
                .append("=?, ").append(FLAGS)
                .append("=?, ").append(IFINDEX)
                .append("=?, ").append(FULLNAME)
                .append("=?, ").append(RRTYPE)
                .append("=?, ").append(RRCLASS)
                .append("=?, ").append(RDATA)
                .append("=?, ").append(TIME)
                .append("=? where ").append(SERVICENAME)
                .append("=?").toString();
        // Twelve values: the eleven set columns, then serviceName again for the where clause.
        Object bindArgs[] = {service.getIp(),service.getPort(),service.getUuid(),service.getServiceName(),service.getFlags(),service.getIfIndex(),
                service.getFullName(),service.getRrtype(),service.getRrclass(),service.getRdata(),service.getTimeStr(),service.getServiceName()};
        // All rows with that name are rewritten; with none, nothing changes, which is why save
        // checks existence first.
        db.execSQL(sql,bindArgs);
    }
}
