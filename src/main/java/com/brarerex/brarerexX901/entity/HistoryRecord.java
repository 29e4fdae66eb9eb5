/*
 * Carries one cleaning record's figures and map strings from the history list to its detail
 * screen. The record is passed whole in a Bundle as Serializable, so every field, including the
 * list and the strings, has to stay serializable. All members are plain getters and setters with
 * no checks.
 */
package com.brarerex.brarerexX901.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One cleaning record from searchCleanHistory. Serializable, since it is passed to the detail
 * screen in a Bundle.
 */
public class HistoryRecord implements Serializable {
  private long start_time; //秒
  private int clean_area;
  private int work_time; //秒
  /**
   * The four slam bounds are stored exactly as given; nothing here checks that each min is at most
   * its max.
   */
  private int slam_xMin;
  private int slam_xMax;
  private int slam_yMin;
  private int slam_yMax;
  private int start_reason;
  private int stop_reason;
  /**
   * Map and path strings, in the order the list screen adds them.
   */
  private ArrayList<String> historyData;
  /**
   * Both strings stay null until they are set, so a record built without them gives null to anyone
   * reading them.
   */
  private String wall_data;
  private String room_data;

  public long getStart_time() {
    return start_time;
  }

  public void setStart_time(long start_time) {
    this.start_time = start_time;
  }

  public int getClean_area() {
    return clean_area;
  }

  public void setClean_area(int clean_area) {
    this.clean_area = clean_area;
  }

  public int getWork_time() {
    return work_time;
  }

  public void setWork_time(int work_time) {
    this.work_time = work_time;
  }

  public int getSlam_xMin() {
    return slam_xMin;
  }

  public void setSlam_xMin(int slam_xMin) {
    this.slam_xMin = slam_xMin;
  }

  public int getSlam_xMax() {
    return slam_xMax;
  }

  public void setSlam_xMax(int slam_xMax) {
    this.slam_xMax = slam_xMax;
  }

  public int getSlam_yMin() {
    return slam_yMin;
  }

  public void setSlam_yMin(int slam_yMin) {
    this.slam_yMin = slam_yMin;
  }

  public int getSlam_yMax() {
    return slam_yMax;
  }

  public void setSlam_yMax(int slam_yMax) {
    this.slam_yMax = slam_yMax;
  }

  public int getStart_reason() {
    return start_reason;
  }

  public void setStart_reason(int start_reason) {
    this.start_reason = start_reason;
  }

  public int getStop_reason() {
    return stop_reason;
  }

  public void setStop_reason(int stop_reason) {
    this.stop_reason = stop_reason;
  }

  public ArrayList<String> getHistoryData() {
    return historyData;
  }

  /**
   * Keeps the list that is passed in rather than a copy, so later changes to that list also show
   * in this record.
   */
  public void setHistoryData(ArrayList<String> historyData) {
    this.historyData = historyData;
  }

  public String getWall_data() {
    return wall_data;
  }

  public void setWall_data(String wall_data) {
    this.wall_data = wall_data;
  }

  public String getRoom_data() {
    return room_data;
  }

  public void setRoom_data(String room_data) {
    this.room_data = room_data;
  }
}
