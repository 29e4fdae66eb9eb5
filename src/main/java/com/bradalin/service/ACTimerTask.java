/*
 * Holds one timer task as an immutable value: every field is final, and the single constructor
 * sets each from the parameter of the same name.
 */
package com.bradalin.service;

/**
 * A timer task as the cloud returns it.
 */
public class ACTimerTask {

    /**
     * Where the task runs: in the cloud, or on the device.
     */
    public enum OP_TYPE {
        CLOUD,
        DEVICE
    }

    private final long taskId;
    private final String taskType;
    private final long userId;
    private final String nickName;
    private final String name;
    private final String description;
    private final String timeZone;
    /**
     * The time point and cycle are stored exactly as given, with no parsing or checking here.
     */
    private final String timePoint;
    private final String timeCycle;
    /**
     * Creation and modification times stay as text and are never converted to dates.
     */
    private final String createTime;
    private final String modifyTime;
    /**
     * 0 stopped, 1 running.
     */
    private final int status;

    public ACTimerTask(long taskId, String taskType, long userId, String nickName, String name, String description,
                       String timeZone, String timePoint, String timeCycle, String createTime, String modifyTime, int status) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.userId = userId;
        this.nickName = nickName;
        this.name = name;
        this.description = description;
        this.timeZone = timeZone;
        this.timePoint = timePoint;
        this.timeCycle = timeCycle;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.status = status;
    }
}
