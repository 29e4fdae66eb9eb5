/*
 * Plain holder for one reading of a robot cleaner's state and settings, with one getter and setter
 * per field and no logic between them. Numeric states are ints whose meanings come from the field
 * comments. Schedule, virtual wall, forbidden area, clean area, position and saved map data stay
 * as raw strings that callers must parse. Nothing is checked: a setter stores any value, and a
 * field never set reads as 0 or null.
 */
package com.brarerex.brarerexX901.entity;

public class DevicePropertyInfo {
  /**
   * The 0 to 100 range is not enforced; setBattery_level stores any int as given.
   */
  private int battery_level; //电池电量	int类型，范围（0~100）
  private int max_mode; //吸力模式 0，1，2
  /**
   * The listed codes start at 1, so an object whose water mode was never set reads 0, which is
   * none of them.
   */
  private int water_mode; //热水模式	 1（普通模式），2（增强模式），3（强力拖地）
  /**
   * This flag and have_virtual are kept separately; setting one never changes the other.
   */
  private int enable_virtual; //虚拟墙开启_关闭 0 1
  private int map_res; //地图分辨率
  private int path_res; //路劲分辨率
  /**
   * Nothing keeps this flag in step with the "enable" key inside schedule_setting.
   */
  private int have_schedule; // 0 没预约  1有预约
  private int have_virtual; //1 使能  0未使能
  private int robot_type; //产品类型 0 小圆 1大圆 2 小方 3 大方
  private int error; //错误码
  private String current_ver; //当前最新版本号
  private String target_ver;  //固件需要升级的最新版本号
  /**
   * Because 0 means success, a freshly built object reports a successful upgrade until a status is
   * set.
   */
  private int ota_status; //升级状态  0 成功 1 升级失败 2 升级中
  private int ota_progess; //升级进度
  /**
   * For these minute counters, an int holds up to 2,147,483,647 minutes, which is over 4,000
   * years.
   */
  private int side_brush_setting; //侧刷使用耗时：  单位：分钟
  private int total_work; //（机器工作时间：单位 分钟）
  private int water_tank_work; // 水箱工作时间：  单位：分钟
  private int dust_tank_work; //尘盒工作时间：    单位：分钟
  private int mix_tank_work; //混合水箱工作时间：   单位：分钟
  /**
   * Kept as the raw JSON text; it is neither parsed nor validated here, and it may be null.
   */
  private String schedule_setting; //预约设置：  JSON格式 ：{“enable”:1, “type”:0, “hour”: 13,
  // “minute”: 10, “week”: [1,5,6]}
  private String virtual_setting; //虚拟墙设置： JSON格式 {“forbid_num”:1, “virtual_num”:2,
  // “forbid_area”: [1,2,3 ... 14,15,16], “virtual_wall”: [1,2,3...31,32]}
  private String forbid_area_setting; //禁区域：  JSON格式：{“forbid_num”:1, “forbid_area”:
  // [1,2,3 ... 14,15,16]}
  private String clean_area_setting; //只清扫区域：{“clean_num”:1, “clean_area”: [1,2,3 ... 14,15]}
  /**
   * The default 0 matches the local-clean code, so an unset object reads as local clean.
   */
  private int work_mode; // 工作模式： 参考通信协议 0 局部 1 全屋 2 沿边 3空闲 4 充电 5 遥控 6 返回充电
  private int target_room_id; //局部清扫的ID号
  private int speak_option; //是否播放语音：  0 关闭  1 打开
  private int speak_setting; //语音播放频率
  /**
   * This is a String here, while DevicePropertyInfo_ holds robot_position as a long.
   */
  private String robot_position; //数据见通信协议
  private String map_save; // 数据见通信协议

  /**
   * Each getter returns the stored field unchanged, with no conversion or lookup.
   */
  public int getWork_mode() {
    return work_mode;
  }

  public void setWork_mode(int work_mode) {
    this.work_mode = work_mode;
  }

  public int getTarget_room_id() {
    return target_room_id;
  }

  public void setTarget_room_id(int target_room_id) {
    this.target_room_id = target_room_id;
  }

  public int getSpeak_option() {
    return speak_option;
  }

  public void setSpeak_option(int speak_option) {
    this.speak_option = speak_option;
  }

  public int getMax_mode() {
    return max_mode;
  }

  public void setMax_mode(int max_mode) {
    this.max_mode = max_mode;
  }

  public int getBattery_level() {
    return battery_level;
  }

  public void setBattery_level(int battery_level) {
    this.battery_level = battery_level;
  }

  public int getSpeak_setting() {
    return speak_setting;
  }

  public void setSpeak_setting(int speak_setting) {
    this.speak_setting = speak_setting;
  }

  public int getEnable_virtual() {
    return enable_virtual;
  }

  public void setEnable_virtual(int enable_virtual) {
    this.enable_virtual = enable_virtual;
  }

  public int getError() {
    return error;
  }

  public void setError(int error) {
    this.error = error;
  }

  public int getRobot_type() {
    return robot_type;
  }

  public void setRobot_type(int robot_type) {
    this.robot_type = robot_type;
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

  public int getHave_schedule() {
    return have_schedule;
  }

  public void setHave_schedule(int have_schedule) {
    this.have_schedule = have_schedule;
  }

  public int getHave_virtual() {
    return have_virtual;
  }

  public void setHave_virtual(int have_virtual) {
    this.have_virtual = have_virtual;
  }

  public int getSide_brush_setting() {
    return side_brush_setting;
  }

  public void setSide_brush_setting(int side_brush_setting) {
    this.side_brush_setting = side_brush_setting;
  }

  public int getTotal_work() {
    return total_work;
  }

  public void setTotal_work(int total_work) {
    this.total_work = total_work;
  }

  public int getWater_tank_work() {
    return water_tank_work;
  }

  public void setWater_tank_work(int water_tank_work) {
    this.water_tank_work = water_tank_work;
  }

  public int getDust_tank_work() {
    return dust_tank_work;
  }

  public void setDust_tank_work(int dust_tank_work) {
    this.dust_tank_work = dust_tank_work;
  }

  public int getMix_tank_work() {
    return mix_tank_work;
  }

  public void setMix_tank_work(int mix_tank_work) {
    this.mix_tank_work = mix_tank_work;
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

  public void setTarget_ver(String target_ver) {
    this.target_ver = target_ver;
  }

  public String getSchedule_setting() {
    return schedule_setting;
  }

  /**
   * Stores the string as passed; a malformed or null value is kept and is only caught by whoever
   * parses it.
   */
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

  public String getClean_area_setting() {
    return clean_area_setting;
  }

  public void setClean_area_setting(String clean_area_setting) {
    this.clean_area_setting = clean_area_setting;
  }

  public int getWater_mode() {
    return water_mode;
  }

  public void setWater_mode(int water_mode) {
    this.water_mode = water_mode;
  }

  /**
   * Returns the raw position text, which callers decode themselves.
   */
  public String getRobot_position() {
    return robot_position;
  }

  public void setRobot_position(String robot_position) {
    this.robot_position = robot_position;
  }

  /**
   * Returns the saved map data as the stored string, or null if it was never set.
   */
  public String getMap_save() {
    return map_save;
  }

  public void setMap_save(String map_save) {
    this.map_save = map_save;
  }
}
