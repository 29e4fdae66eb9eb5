/*
 * Sends timer-task requests (add, modify, start, stop, delete, list) for a device. Each public
 * method first checks its ids and, where present, the time fields, then checks that the account is
 * logged in. On failure it reports INVALID_PARAMETERS or NO_LOGIN through the callback and
 * returns. Otherwise it builds an ACMsg named for the operation and hands it to the inherited
 * sendReq. addTask and listTasks add a listener that turns the reply's ACObject records into
 * ACTimerTask values. Every task sent carries the time zone chosen at construction.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACTimerTask;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ACTimerManager extends ACBaseManager implements ACTimerMgr {

    /**
     * Uses the device's default time zone as it is at construction time. Later changes to the
     * default are not picked up.
     */
    public ACTimerManager() {
        this(TimeZone.getDefault());
    }

    public ACTimerManager(TimeZone timeZone) {
        super("zc-timer-task", 1, false);
        this.timeZone = timeZone;
    }

    /**
     * Sent by ID with every add and modify. For example, TimeZone.getTimeZone("UTC") sends "UTC".
     */
    private TimeZone timeZone;

    @Override
    public void addTask(ACTimerTask.OP_TYPE taskType, long deviceId, String taskName, String timePoint, String timeCycle, ACDeviceMsg msg, final PayloadCallback<ACTimerTask> callback) {
        // Checks run in order: ids and lengths, then the "min" cycle, then the allowed cycles,
        // then login. An empty timeCycle is already rejected here, before the cycle checks.
        if (deviceId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
            return;
        }
        // "min" is rejected with its own message before the general check, which would reject it
        // anyway.
        if (timeCycle.equals("min")) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "timeCycle can not support min in new version"));
            return;
        }
        // Exact matches are once, hour, day, month and year. Any string starting with "week"
        // passes, "week" alone included, and its suffix is not checked here.
        if (!timeCycle.equals("once") && !timeCycle.equals("hour") && !timeCycle.equals("day")
                && !timeCycle.equals("month") && !timeCycle.equals("year") && !timeCycle.startsWith("week")) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "timeCycle must be one of \"once/hour/day/month/year/week[0，1，2，3，4，5，6]\""));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN,
                    "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("addTask");
        // Cloud tasks are sent with taskFlag 0, and every other OP_TYPE with 1.
        if (taskType == ACTimerTask.OP_TYPE.CLOUD) {
            acMsg.put("taskFlag", 0);
        } else {
            acMsg.put("taskFlag", 1);
        }
        acMsg.put("deviceId", deviceId);
        acMsg.put("timeZone", timeZone.getID());
        acMsg.put("timePoint", timePoint);
        acMsg.put("timeCycle", timeCycle);
        acMsg.put("name", taskName);
        if (msg.getDescription() != null) {
            acMsg.put("description", msg.getDescription());
        }
        acMsg.put("messageCode", msg.getCode());
        // The device message content goes as a stream payload sized by its byte length. Null
        // content is sent as a null stream with length 0.
        byte[] msgPayload = msg.getContent();
        if (msgPayload != null) {
            acMsg.setStreamPayload(new ByteArrayInputStream(msgPayload), msgPayload.length);
        } else {
            acMsg.setStreamPayload(null, 0);
        }
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {

                // Reads the created task from the reply's "task" object. status arrives as a long
                // and is narrowed to int for ACTimerTask.
                ACObject task = (ACObject) msg.get("task");

                long taskId = task.getLong("taskId");
                String flag = task.getString("taskType");
                long userId = task.getLong("userId");
                String nickName = task.getString("nickName");
                String name = task.getString("name");
                String description = task.getString("description");
                String timeZone = task.getString("timeZone");
                String timePoint = task.getString("timePoint");
                String timeCycle = task.getString("timeCycle");
                String createTime = task.getString("createTime");
                String modifyTime = task.getString("modifyTime");
                long status = task.getLong("status");
                ACTimerTask acTimerTask = new ACTimerTask(taskId, flag, userId, nickName,
                        name, description, timeZone, timePoint,
                        timeCycle, createTime, modifyTime, (int) status);
                callback.success(acTimerTask);
            }
        });
    }


    @Override
    public void modifyTask(long deviceId, long taskId, String taskName, String timePoint, String timeCycle, ACDeviceMsg msg, VoidCallback callback) {
        // Same checks as addTask, plus taskId must be positive.
        if (deviceId <= 0 || taskId <= 0 || timePoint.length() <= 0 || timeCycle.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
            return;
        }
        if (timeCycle.equals("min")) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "timeCycle can not support min in new version"));
            return;
        }
        if (!timeCycle.equals("once") && !timeCycle.equals("hour") && !timeCycle.equals("day")
                && !timeCycle.equals("month") && !timeCycle.equals("year") && !timeCycle.startsWith("week")) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "timeCycle must be one of \"once/hour/day/month/year/week[0，1，2，3，4，5，6]\""));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN,
                    "no login"));
            return;
        }
        // Builds the same fields as addTask, except taskFlag, and adds taskId. No listener is
        // passed.
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("modifyTask");
        acMsg.put("deviceId", deviceId);
        acMsg.put("taskId", taskId);
        acMsg.put("timeZone", timeZone.getID());
        acMsg.put("timePoint", timePoint);
        acMsg.put("timeCycle", timeCycle);
        acMsg.put("name", taskName);
        acMsg.put("messageCode", msg.getCode());
        if (msg.getDescription() != null) {
            acMsg.put("description", msg.getDescription());
        }
        byte[] msgPayload = msg.getContent();
        if (msgPayload != null) {
            acMsg.setStreamPayload(new ByteArrayInputStream(msgPayload), msgPayload.length);
        } else {
            acMsg.setStreamPayload(null, 0);
        }
        sendReq(acMsg, callback);
    }

    @Override
    public void openTask(long deviceId, long taskId, VoidCallback callback) {
        // openTask, closeTask and deleteTask differ only in the request name they send: startTask,
        // stopTask or deleteTask.
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN,
                    "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("startTask");
        acMsg.put("deviceId", deviceId);
        acMsg.put("taskId", taskId);
        sendReq(acMsg, callback);
    }

    @Override
    public void closeTask(long deviceId, long taskId, VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN,
                    "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("stopTask");
        acMsg.put("deviceId", deviceId);
        acMsg.put("taskId", taskId);
        sendReq(acMsg, callback);
    }

    @Override
    public void deleteTask(long deviceId, long taskId, VoidCallback callback) {
        if (deviceId <= 0 || taskId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN,
                    "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("deleteTask");
        acMsg.put("deviceId", deviceId);
        acMsg.put("taskId", taskId);
        sendReq(acMsg, callback);
    }

    @Override
    public void listTasks(long deviceId, final PayloadCallback<List<ACTimerTask>> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS,
                    "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN,
                    "no login"));
            return;
        }
        ACMsg acMsg = ACMsg.getACMsg("");
        acMsg.setName("listTasks");
        acMsg.put("deviceId", deviceId);
        sendReq(acMsg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                // A reply with no "tasks" entry yields an empty list, not an error. Each entry
                // maps field by field as in addTask.
                List<ACObject> tasks = (List<ACObject>) msg.get("tasks");
                List<ACTimerTask> acTimerTasks = new ArrayList<>();
                if (tasks != null) {
                    for (ACObject task : tasks) {
                        long taskId = task.getLong("taskId");
                        String flag = task.getString("taskType");
                        long userId = task.getLong("userId");
                        String nickName = task.getString("nickName");
                        String name = task.getString("name");
                        String description = task.getString("description");
                        String timeZone = task.getString("timeZone");
                        String timePoint = task.getString("timePoint");
                        String timeCycle = task.getString("timeCycle");
                        String createTime = task.getString("createTime");
                        String modifyTime = task.getString("modifyTime");
                        long status = task.getLong("status");
                        acTimerTasks.add(new ACTimerTask(taskId, flag, userId, nickName,
                                name, description, timeZone, timePoint,
                                timeCycle, createTime, modifyTime, (int) status));
                    }
                }
                callback.success(acTimerTasks);

            }
        });
    }

}
