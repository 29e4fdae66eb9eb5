package com.brarerex.brarerexX901.entity;

/**
 * EventBus event carrying the robot_map_id push as its raw JSON string.
 */
public class GetMapidMap {
  /**
   * Held unparsed. This class reads no field of the JSON.
   */
  private String s1;

  public GetMapidMap(String s1) {
    this.s1 = s1;
  }

  public String getS1() {
    return s1;
  }
}
