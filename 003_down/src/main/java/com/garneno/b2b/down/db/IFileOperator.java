/*
 * Storage operations for download rows: upsert, delete and lookup by id, pausing running rows, and
 * listing paused rows as tasks.
 */
package com.garneno.b2b.down.db;

import com.garneno.b2b.down.TaskBean;

import java.util.List;

public interface IFileOperator {
    public boolean insert(FileInfo info);
    public boolean delete(String id);
    public FileInfo getFileById(String id);

    public boolean pauseTask(String id);
    public boolean updateTaskStatus();
    public List<TaskBean> getAllPauseTask();
}
