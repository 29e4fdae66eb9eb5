package com.brarerex.brarerexX901.entity;

/**
 * Property push during a firmware update; Gson fills it by field name.
 */
public class PropertyInfo_ {
  /**
   * Stays 0 when the key is missing, the same as a reported 0%.
   */
  private int update_progress; //升级进度 0-100

  public int getUpdate_progress() {
    return update_progress;
  }
}
