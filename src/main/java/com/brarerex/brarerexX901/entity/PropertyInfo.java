package com.brarerex.brarerexX901.entity;

/**
 * Device property push; Gson fills it by field name, so the names follow the pushed keys (the
 * same snake_case names as DevicePropertyInfo_).
 */
public class PropertyInfo {
  /**
   * A key missing from the push leaves its field at 0, the same as a pushed 0. Only Gson fills
   * these fields, since there are no setters.
   */
  private int error_info; //异常信息
  private int work_pattern;
  private int battery_level;
  private int light_mode;
  private int sweeping_mode;
  private int vacuum_cleaning;
  private int cleaning_cleaning;
  /**
   * Both positions are held as long, and this class does not unpack them.
   */
  private long robot_position; //数据见通信协议
  private long charger_position; //数据见通信协议

  public int getError_info() {
    return error_info;
  }

  public int getWork_pattern() {
    return work_pattern;
  }

  public int getBattery_level() {
    return battery_level;
  }

  public int getLight_mode() {
    return light_mode;
  }

  public int getSweeping_mode() {
    return sweeping_mode;
  }

  public int getVacuum_cleaning() {
    return vacuum_cleaning;
  }

  public int getCleaning_cleaning() {
    return cleaning_cleaning;
  }

  public long getRobot_position() {
    return robot_position;
  }

  public long getCharger_position() {
    return charger_position;
  }
}
