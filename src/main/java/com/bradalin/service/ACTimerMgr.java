package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * Timer tasks that send a message to a device at set times.
 */
public interface ACTimerMgr {

    /**
     * Add a task.
     *
     * @param timePoint first run, "yyyy-MM-dd HH:mm:ss"
     * @param timeCycle "once", "hour", "day", "month", "year" or "week[0,...,6]"
     */
    void addTask(ACTimerTask.OP_TYPE opType, long deviceId, String name, String timePoint, String timeCycle, ACDeviceMsg msg, PayloadCallback<ACTimerTask> callback);

    /**
     * Takes the same timePoint and timeCycle formats as addTask.
     */
    void modifyTask(long deviceId, long taskId, String name, String timePoint, String timeCycle, ACDeviceMsg msg, VoidCallback callback);

    /**
     * The task is named by its device and the taskId the cloud returned.
     */
    void openTask(long deviceId, long taskId, VoidCallback callback);

    void closeTask(long deviceId, long taskId, VoidCallback callback);

    void deleteTask(long deviceId, long taskId, VoidCallback callback);

    /**
     * Lists the tasks of one device only.
     */
    void listTasks(long deviceId, PayloadCallback<List<ACTimerTask>> callback);
}
