package com.brarerex.brarerexX901.entity;

/**
 * clean_realtime class-data push; Gson fills it by field name.
 */
public class RealTimeMapInfo {
  private int package_num;
  private String clean_data; //Base64 路径数据
  private int real_clean_time; //秒
  /**
   * For example, 1234 means 12.34 m².
   */
  private int real_clean_area; //1/100 平方米

  public int getPackage_num() {
    return package_num;
  }

  public String getClean_data() {
    return clean_data;
  }

  public int getReal_clean_time() {
    return real_clean_time;
  }

  public int getReal_clean_area() {
    return real_clean_area;
  }
}
