package com.brarerex.brarerexX901.entity;

/**
 * EventBus event with the running clean's time (s) and area (1/100 m²).
 */
public class TimeAreaInfo {
  private int time;
  private int area;
  /**
   * query is false unless set. For the area, 250 means 2.5 m².
   */
  private boolean query;

  public int getTime() {
    return time;
  }

  public void setTime(int time) {
    this.time = time;
  }

  public int getArea() {
    return area;
  }

  public void setArea(int area) {
    this.area = area;
  }

  public boolean isQuery() {
    return query;
  }

  public void setQuery(boolean query) {
    this.query = query;
  }
}
