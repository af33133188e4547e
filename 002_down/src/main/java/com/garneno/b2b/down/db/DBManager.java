/*
 * Persists download state in SQLite so an interrupted download can be resumed; each row keeps the
 * URL, local path, bytes written, total length, a status and an expected MD5. insert is the write
 * path for progress and works as an upsert, and getFileById reads one row back. The status column
 * drives pausing: pauseTask and updateTaskStatus move rows from FileInfo.EXCUTE to FileInfo.PAUSE,
 * and getAllPauseTask turns PAUSE rows back into TaskBeans. Caught errors are printed and reported
 * as false or null rather than thrown.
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
 * Singleton over table t_file_info, with one row per download id. Each method opens the database
 * and closes it again before returning. The helper hands every caller the same database, so the
 * methods are synchronized: a close in one thread must not cut off a query in another.
 */
public class DBManager implements IFileOperator {

    /**
     * Built once, when the singleton is created, from the context DUtils holds. Version 1 means
     * onCreate runs only when the database file does not exist yet, and a null factory uses the
     * default cursor.
     */
    private SQLiteOpenHelper helper = new SQLiteOpenHelper(DUtils.getInstance().getContext(), "download.db", null, 1) {
        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the primary key, so there is at most one row per download. The two lengths and
            // the status may never be null.
            String sql = "CREATE TABLE t_file_info (\n" +
                    "  id varchar PRIMARY KEY,\n" +
                    "  down_url varchar,\n" +
                    "  finish_length integer NOT NULL,\n" +
                    "  total_length integer NOT NULL,\n" +
                    "  local_path varchar,\n" +
                    "  status integer NOT NULL,\n" +
                    "  md5 varchar,\n" +
                    "  reverse varchar\n" +
                    ")";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    };

    /**
     * volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile DBManager instance = null;

    private DBManager() {
        // Exists only to defeat instantiation.
    }

    /**
     * The lock is taken only while the instance is still null; later calls return the field
     * without locking.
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
            if (cursor.moveToFirst()) {
                sql = "update t_file_info set down_url=?,local_path=?,finish_length=?,total_length=?,status=?,md5=?, reverse=? where id= ?";
            } else {
                sql = "insert into t_file_info(down_url,local_path,finish_length,total_length,status,md5,reverse,id) values(?,?,?,?,?,?,?,?)";
            }
            // Both statements list the columns in the same order with id last, which is why one
            // argument array serves either branch.
            db.execSQL(sql, new Object[]{info.getDownUrl(), info.getLocalPath(), info.getFinishLength(), info.getTotalLength(), info.getStatus(), info.getMd5(), info.getReverse(), info.getId()});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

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
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public synchronized FileInfo getFileById(String id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        FileInfo info = null;
        try {
            if (TextUtils.isEmpty(id)) {
                throw new Exception();
            }
            db = helper.getWritableDatabase();
            String sql = "select * from t_file_info where id= ?";
            cursor = db.rawQuery(sql, new String[]{id});
            if (cursor.moveToFirst()) {
                info = new FileInfo();
                info.setId(cursor.getString(cursor.getColumnIndex("id")));
                info.setDownUrl(cursor.getString(cursor.getColumnIndex("down_url")));
                info.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
                // Both lengths are read back as int.
                info.setFinishLength(cursor.getInt(cursor.getColumnIndex("finish_length")));
                info.setTotalLength(cursor.getInt(cursor.getColumnIndex("total_length")));
                info.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                info.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                info.setReverse(cursor.getString(cursor.getColumnIndex("reverse")));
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
        return info;
    }

    @Override
    public synchronized boolean pauseTask(String ids) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // ids is a comma-separated list; bind each id to its own placeholder
            String[] idArray = ids == null ? new String[]{null} : ids.split(",");
            StringBuilder marks = new StringBuilder();
            Object[] args = new Object[idArray.length + 2];
            args[0] = FileInfo.PAUSE;
            args[1] = FileInfo.EXCUTE;
            for (int i = 0; i < idArray.length; i++) {
                marks.append(i == 0 ? "?" : ",?");
                args[i + 2] = idArray[i];
            }
            // For "1000,1001" this builds "id in (?,?)" with the arguments PAUSE, EXCUTE, "1000",
            // "1001". A null ids binds a single null, which matches no row.
            String sql = "update t_file_info set status=? where status=? and id in (" + marks + ")";
            db.execSQL(sql, args);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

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
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public synchronized List<TaskBean> getAllPauseTask() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<TaskBean> list = null;
        try {
            db = helper.getWritableDatabase();
            String sql = "select * from t_file_info where status=?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(FileInfo.PAUSE)});
            list = new ArrayList<>();
            while (cursor.moveToNext()) {
                TaskBean taskBean = new TaskBean();
                taskBean.setBusiId(cursor.getString(cursor.getColumnIndex("id")));
                taskBean.setDownUrl(cursor.getString(cursor.getColumnIndex("down_url")));
                taskBean.setSavePath(cursor.getString(cursor.getColumnIndex("local_path")));
                taskBean.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                list.add(taskBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

}
