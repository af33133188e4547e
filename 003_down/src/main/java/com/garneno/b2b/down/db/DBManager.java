/*
 * Persists one row per download in t_file_info and converts rows to and from FileInfo and
 * TaskBean. insert either updates or adds the row for an id, getFileById reads it back, delete
 * removes it, and pauseTask and updateTaskStatus move rows from EXCUTE to PAUSE so that
 * getAllPauseTask can list them. Each method catches its own failure and reports it as false or
 * null instead of throwing, except that delete and the two status updates catch only SQLException.
 */
package com.garneno.b2b.down.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garneno.b2b.down.TaskBean;
import com.garneno.b2b.down.utils.DUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton SQLite store of download rows in t_file_info, keyed by task id. Every method opens the
 * helper's database and closes it before returning. The helper hands every caller the same
 * database, so the methods are synchronized: a close in one thread must not cut off a query in
 * another.
 */
public class DBManager implements IFileOperator {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile DBManager instance;
    private SQLiteOpenHelper helper;

    /**
     * Schema version given to the helper; the helper keeps the value it got here, even after
     * updateDB raises this field.
     */
    private int dbVersion=1;

    private DBManager() {
        // The helper opens lazily: download.db is created, and onCreate runs, on the first
        // getWritableDatabase or getReadableDatabase call, using the context DUtils returns at
        // construction.
        helper = new SQLiteOpenHelper(DUtils.getInstance().getContext(), "download.db", null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTable(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade drops and remakes the table, so every stored row, with its path,
                // status and md5, is lost.
                deleteTable(db);
                createTable(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // updateDB writes a version above the helper's own; the rows are kept as they are.
            }

            // status holds one of FileInfo's codes WAIT, FINSH, PAUSE or EXCUTE; id is the task's
            // busiId and is the primary key, so there is one row per task.
            private void createTable(SQLiteDatabase db) {
                //创建文件信息表
                db.execSQL("CREATE TABLE t_file_info (\n" +
                        "  id varchar PRIMARY KEY,\n" +
                        "  down_url varchar,\n" +
                        "  finish_length integer NOT NULL,\n" +
                        "  total_length integer NOT NULL,\n" +
                        "  local_path varchar,\n" +
                        "  status integer NOT NULL,\n" +
                        "  md5 varchar,\n" +
                        "  reverse varchar\n" +
                        ")");
            }

            private void deleteTable(SQLiteDatabase db) {
                db.execSQL("drop table t_file_info");

            }
        };

    }

    /**
     * Double-checked locking: the unlocked check skips the monitor once the instance exists, and
     * the second check inside it stops two threads from both building one.
     */
    public static DBManager getInstance() {
        if (instance == null) {
            synchronized (DBManager.class) {
                if (instance == null) {
                    instance = new DBManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only raises the version, never lowers it. It writes the version straight to the open
     * database, while the helper keeps the version it was built with: its next open takes the
     * version back to that one and keeps the rows.
     */
    public void updateDB(int dbVersion){
        // For example, with the field at 1, updateDB(3) writes 3 and a later updateDB(2) is
        // ignored.
        if (dbVersion>this.dbVersion){
            this.dbVersion=dbVersion;
            helper.getReadableDatabase().setVersion(dbVersion);
        }
    }


    /**
     * Upsert keyed by id that returns true once the statement runs. A null or empty id throws
     * before any database is opened and yields false, as does any other failure.
     */
    @Override
    public synchronized boolean insert(FileInfo info) {
        SQLiteDatabase db = null;
        Cursor cursor = null;


        try {
            if (TextUtils.isEmpty(info.getId())) {
                throw new Exception();
            }
            db = helper.getWritableDatabase();

            String sql = "select * from t_file_info where id= ?";
            cursor = db.rawQuery(sql, new String[]{info.getId()});

            // Both statements bind id last, so one argument array serves both the update and the
            // insert.
            if (cursor.moveToFirst()) {
                sql = "update t_file_info set down_url=?,local_path=?,finish_length=?,total_length=?,status=?,md5=?, reverse=? where id= ?";
            } else {
                sql = "insert into t_file_info(down_url,local_path,finish_length,total_length,status,md5,reverse,id) values(?,?,?,?,?,?,?,?)";
            }
            db.execSQL(sql, new Object[]{info.getDownUrl(), info.getLocalPath(), info.getFinishLength(),
                    info.getTotalLength(), info.getStatus(), info.getMd5(), info.getReverse(), info.getId()});


            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before its database.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    /**
     * Returns true even when no row has that id; only an SQLException gives false, and other
     * runtime exceptions reach the caller.
     */
    @Override
    public synchronized boolean delete(String id) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            String sql = "delete from t_file_info where id =?";
            db.execSQL(sql, new Object[]{id});
            return true;


        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty id, for an id with no row, and for any failure while
     * reading.
     */
    @Override
    public synchronized FileInfo getFileById(String id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            if (TextUtils.isEmpty(id)) {
                throw new Exception();
            }
            db = helper.getWritableDatabase();
            String sql = "select * from t_file_info where id= ?";
            cursor = db.rawQuery(sql, new String[]{id});
            if (cursor.moveToFirst()) {
                FileInfo info = new FileInfo();
                info.setId(cursor.getString(cursor.getColumnIndex("id")));
                info.setDownUrl(cursor.getString(cursor.getColumnIndex("down_url")));
                info.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
                info.setFinishLength(cursor.getInt(cursor.getColumnIndex("finish_length")));
                info.setTotalLength(cursor.getInt(cursor.getColumnIndex("total_length")));
                info.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                info.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                info.setReverse(cursor.getString(cursor.getColumnIndex("reverse")));
                return info;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }


    /**
     * Sets the row to PAUSE only while it is EXCUTE; a row in any other state, or a missing id, is
     * left as it is and the method still returns true. The IN list holds one bound value, so it
     * matches that id exactly.
     */
    @Override
    public synchronized boolean pauseTask(String id) {

        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            String sql = "update t_file_info set status=? where status=? and id in (?)";
            db.execSQL(sql, new Object[]{FileInfo.PAUSE, FileInfo.EXCUTE, id});
            return true;


        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    /**
     * Moves every row still marked EXCUTE to PAUSE in one statement, so that getAllPauseTask then
     * lists those rows along with the others.
     */
    @Override
    public synchronized boolean updateTaskStatus() {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            String sql = "update t_file_info set status=? where status=? ";
            db.execSQL(sql, new Object[]{FileInfo.PAUSE, FileInfo.EXCUTE});
            return true;


        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    /**
     * Gives an empty list when no row is paused and null only when the query fails. Only id,
     * address, path and md5 are copied; lengths and status are not.
     */
    @Override
    public synchronized List<TaskBean> getAllPauseTask() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {

            db = helper.getWritableDatabase();

            String sql = "select * from t_file_info where status=?";
            // rawQuery binds strings only; the integer affinity of the status column in SQLite
            // makes the text match the stored number.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(FileInfo.PAUSE)});
            List<TaskBean> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                TaskBean taskBean = new TaskBean();
                taskBean.setBusiId(cursor.getString(cursor.getColumnIndex("id")));
                taskBean.setDownUrl(cursor.getString(cursor.getColumnIndex("down_url")));
                taskBean.setSavePath(cursor.getString(cursor.getColumnIndex("local_path")));
                taskBean.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                list.add(taskBean);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }


}
