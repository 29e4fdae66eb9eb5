/*
 * Holds a second set of robot state fields under different names, with one getter and setter per
 * field and no logic. Compared with DevicePropertyInfo, it adds light and voice modes, a carpet
 * flag, a charger position and a room pattern. It stores robot and charger positions as longs.
 * Setters store values as given, and fields never set read as 0 or null.
 */
package com.brarerex.brarerexX901.entity;

public class DevicePropertyInfo_ {
  /**
   * An int error code; 0 is also what an unset object reads.
   */
  private int error_info; //异常信息
  private int light_mode;
  private int voice_mode;
  /**
   * No unit is stated for these time counters here, unlike the minute fields of
   * DevicePropertyInfo.
   */
  private int device_time;
  private int dustbin_time;
  private int work_pattern;
  private int battery_level;
  private int sweeping_mode;
  private int water_box_time;
  private int mixing_box_time;
  private int vacuum_cleaning;
  private int cleaning_cleaning;
  private int device_type;
  private int ota_status;
  private int ota_progess;

  /**
   * Kept as a string, so any version comparison is left to the caller.
   */
  private String current_ver; //系统版本信息
  private String target_ver;
  private String schedule_setting;
  private String virtual_setting;
  private int target_room_id;
  private String forbid_area_setting;
  private String clean_area_setting;

  /**
   * Only 1 and -1 carry a meaning, so the default 0 of an unset object stands for neither enabling
   * nor cancelling.
   */
  private int carpet_setting;//1 使能地毯， -1 - 取消地毯
  private int side_brush_setting; //侧刷使用耗时：  单位：分钟
  /**
   * A 64-bit long, whereas DevicePropertyInfo keeps the robot position as a String.
   */
  private long robot_position; //数据见通信协议
  private int map_res; //地图分辨率
  private int path_res; //路劲分辨率
  private String map_save; // 数据见通信协议
  /**
   * Also a long; like robot_position, its layout is defined outside this class.
   */
  private long charger_position; // 数据见通信协议
  /**
   * An int code with no range checked here.
   */
  private int room_pattern; //数据见通信协议

  /**
   * Stores the long value as given, with no unpacking.
   */
  public void setRobot_position(long robot_position) {
    this.robot_position = robot_position;
  }

  public long getRobot_position() {
    return robot_position;
  }

  public long getCharger_position() {
    return charger_position;
  }

  public void setCharger_position(long charger_position) {
    this.charger_position = charger_position;
  }

  public int getMap_res() {
    return map_res;
  }

  public void setMap_res(int map_res) {
    this.map_res = map_res;
  }

  public int getPath_res() {
    return path_res;
  }

  public void setPath_res(int path_res) {
    this.path_res = path_res;
  }

  public int getSide_brush_setting() {
    return side_brush_setting;
  }

  public void setSide_brush_setting(int side_brush_setting) {
    this.side_brush_setting = side_brush_setting;
  }

  public int getTarget_room_id() {
    return target_room_id;
  }

  /**
   * The room id is stored whatever the work pattern is; nothing links the two.
   */
  public void setTarget_room_id(int target_room_id) {
    this.target_room_id = target_room_id;
  }

  public int getCarpet_setting() {
    return carpet_setting;
  }

  /**
   * Accepts any int, not only 1 or -1.
   */
  public void setCarpet_setting(int carpet_setting) {
    this.carpet_setting = carpet_setting;
  }

  public int getError_info() {
    return error_info;
  }

  public void setError_info(int error_info) {
    this.error_info = error_info;
  }

  public int getLight_mode() {
    return light_mode;
  }

  public void setLight_mode(int light_mode) {
    this.light_mode = light_mode;
  }

  public int getVoice_mode() {
    return voice_mode;
  }

  public void setVoice_mode(int voice_mode) {
    this.voice_mode = voice_mode;
  }

  public int getDevice_time() {
    return device_time;
  }

  public void setDevice_time(int device_time) {
    this.device_time = device_time;
  }

  public int getDustbin_time() {
    return dustbin_time;
  }

  public void setDustbin_time(int dustbin_time) {
    this.dustbin_time = dustbin_time;
  }

  public int getRoom_pattern() {
    return room_pattern;
  }

  public void setRoom_pattern(int room_pattern) {
    this.room_pattern = room_pattern;
  }

  public int getWork_pattern() {
    return work_pattern;
  }

  public void setWork_pattern(int work_pattern) {
    this.work_pattern = work_pattern;
  }

  public int getBattery_level() {
    return battery_level;
  }

  public void setBattery_level(int battery_level) {
    this.battery_level = battery_level;
  }

  public int getSweeping_mode() {
    return sweeping_mode;
  }

  public void setSweeping_mode(int sweeping_mode) {
    this.sweeping_mode = sweeping_mode;
  }

  public int getWater_box_time() {
    return water_box_time;
  }

  public void setWater_box_time(int water_box_time) {
    this.water_box_time = water_box_time;
  }

  public int getMixing_box_time() {
    return mixing_box_time;
  }

  public void setMixing_box_time(int mixing_box_time) {
    this.mixing_box_time = mixing_box_time;
  }

  public int getVacuum_cleaning() {
    return vacuum_cleaning;
  }

  public void setVacuum_cleaning(int vacuum_cleaning) {
    this.vacuum_cleaning = vacuum_cleaning;
  }

  public int getCleaning_cleaning() {
    return cleaning_cleaning;
  }

  public void setCleaning_cleaning(int cleaning_cleaning) {
    this.cleaning_cleaning = cleaning_cleaning;
  }

  public int getDevice_type() {
    return device_type;
  }

  public void setDevice_type(int device_type) {
    this.device_type = device_type;
  }

  public String getSchedule_setting() {
    return schedule_setting;
  }

  public void setSchedule_setting(String schedule_setting) {
    this.schedule_setting = schedule_setting;
  }

  public String getVirtual_setting() {
    return virtual_setting;
  }

  public void setVirtual_setting(String virtual_setting) {
    this.virtual_setting = virtual_setting;
  }

  public String getForbid_area_setting() {
    return forbid_area_setting;
  }

  public void setForbid_area_setting(String forbid_area_setting) {
    this.forbid_area_setting = forbid_area_setting;
  }

  public int getOta_status() {
    return ota_status;
  }

  public void setOta_status(int ota_status) {
    this.ota_status = ota_status;
  }

  public int getOta_progess() {
    return ota_progess;
  }

  public void setOta_progess(int ota_progess) {
    this.ota_progess = ota_progess;
  }

  public String getCurrent_ver() {
    return current_ver;
  }

  public void setCurrent_ver(String current_ver) {
    this.current_ver = current_ver;
  }

  public String getTarget_ver() {
    return target_ver;
  }

  /**
   * Stores the target version string as passed, null included.
   */
  public void setTarget_ver(String target_ver) {
    this.target_ver = target_ver;
  }

  public String getClean_area_setting() {
    return clean_area_setting;
  }

  public void setClean_area_setting(String clean_area_setting) {
    this.clean_area_setting = clean_area_setting;
  }

  public String getMap_save() {
    return map_save;
  }

  /**
   * Stores the saved map data unparsed.
   */
  public void setMap_save(String map_save) {
    this.map_save = map_save;
  }
}
