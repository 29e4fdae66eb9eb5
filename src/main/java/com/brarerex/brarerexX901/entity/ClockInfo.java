/*
 * Holds one schedule slot as plain fields with matching getters and setters, none of which check
 * ranges or consistency. Depending on the cleaning type, either the room id list or the area
 * coordinates are meant to be filled.
 */
package com.brarerex.brarerexX901.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One schedule slot as the robot stores it. Serializable, since it is passed to the area picker
 * in a Bundle.
 */
public class ClockInfo implements Serializable {
  /**
   * Each numeric field is a signed Java byte, so a value from 128 to 255 reads back negative
   * unless it is masked with 0xFF.
   */
  private byte number; //序号
  private byte isOpen; //开关 1 开 0 关
  private byte week; //星期位
  private byte hour;
  private byte minute;
  private byte clean_mode;
  private byte clean_time; //清扫次数
  private byte clean_type; //0 默认 1 房间 2 区域
  private ArrayList<Integer> idlist; //房间 id
  private int[] fbdData; //区域坐标

  public ClockInfo() {
  }

  /**
   * The arguments come in the order number, minute, hour, week, isOpen, which differs from the
   * field order. The cleaning mode, count and type stay 0, and idlist and fbdData stay null.
   */
  public ClockInfo(byte number, byte minute, byte hour, byte week, byte isOpen) {
    this.number = number;
    this.minute = minute;
    this.hour = hour;
    this.week = week;
    this.isOpen = isOpen;
  }

  public byte getNumber() {
    return number;
  }

  public void setNumber(byte number) {
    this.number = number;
  }

  public byte getIsOpen() {
    return isOpen;
  }

  public void setIsOpen(byte isOpen) {
    this.isOpen = isOpen;
  }

  public byte getWeek() {
    return week;
  }

  public void setWeek(byte week) {
    this.week = week;
  }

  public byte getHour() {
    return hour;
  }

  public void setHour(byte hour) {
    this.hour = hour;
  }

  public byte getMinute() {
    return minute;
  }

  public void setMinute(byte minute) {
    this.minute = minute;
  }

  public byte getClean_mode() {
    return clean_mode;
  }

  public void setClean_mode(byte clean_mode) {
    this.clean_mode = clean_mode;
  }

  public byte getClean_time() {
    return clean_time;
  }

  public void setClean_time(byte clean_time) {
    this.clean_time = clean_time;
  }

  public byte getClean_type() {
    return clean_type;
  }

  public void setClean_type(byte clean_type) {
    this.clean_type = clean_type;
  }

  public ArrayList<Integer> getIdlist() {
    return idlist;
  }

  public void setIdlist(ArrayList<Integer> idlist) {
    this.idlist = idlist;
  }

  public int[] getFbdData() {
    return fbdData;
  }

  public void setFbdData(int[] fbdData) {
    this.fbdData = fbdData;
  }
}
