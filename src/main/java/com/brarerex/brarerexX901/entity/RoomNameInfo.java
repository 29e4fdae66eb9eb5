package com.brarerex.brarerexX901.entity;

/**
 * A room's name and label position. Gson writes it by field name, and the same JSON is read back
 * by the keys "roomname" and "namecoordinate", so the fields keep those names.
 */
public class RoomNameInfo {
  private String roomname;
  /**
   * An int[], so Gson writes and reads it as a JSON array of numbers. Its length is never checked.
   */
  private int[] namecoordinate;

  public String getRoomname() {
    return roomname;
  }

  public void setRoomname(String roomname) {
    this.roomname = roomname;
  }

  public int[] getNamecoordinate() {
    return namecoordinate;
  }

  public void setNamecoordinate(int[] namecoordinate) {
    this.namecoordinate = namecoordinate;
  }
}
