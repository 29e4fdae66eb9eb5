package com.brarerex.brarerexX901.entity;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * One saved map as the map manager lists it. The 800 screens fill the row data, the 901 screens
 * the map bytes and bounds; an empty MapInfo holds the place of a missing map.
 */
public class MapInfo {
  /**
   * The map id, which is its start time in seconds.
   */
  private long start_time;
  private int rowWid;
  /**
   * centerP and lastP use this package's Point and midP uses Android's PointF. A Point never
   * equals a PointF.
   */
  private Point centerP;
  private int absX;
  private int absY;
  /**
   * data, the 800 row list, is null on a 901 map, and slamData is null on an 800 one. The
   * placeholder MapInfo leaves every object field null and every number 0.
   */
  private ArrayList<Integer> data;
  private byte[] slamData;
  private Point lastP; //最后一个路径点，即充电座
  private PointF midP;
  private int xmax;
  private int xmin;
  private int ymax;
  private int ymin;

  public long getStart_time() {
    return start_time;
  }

  public void setStart_time(long start_time) {
    this.start_time = start_time;
  }

  public int getRowWid() {
    return rowWid;
  }

  public void setRowWid(int rowWid) {
    this.rowWid = rowWid;
  }

  public Point getCenterP() {
    return centerP;
  }

  public void setCenterP(Point centerP) {
    this.centerP = centerP;
  }

  public int getAbsX() {
    return absX;
  }

  public void setAbsX(int absX) {
    this.absX = absX;
  }

  public int getAbsY() {
    return absY;
  }

  public void setAbsY(int absY) {
    this.absY = absY;
  }

  public ArrayList<Integer> getData() {
    return data;
  }

  public void setData(ArrayList<Integer> data) {
    this.data = data;
  }

  public byte[] getSlamData() {
    return slamData;
  }

  public void setSlamData(byte[] slamData) {
    // The array is stored as given, so later changes by the caller show here.
    this.slamData = slamData;
  }

  public Point getLastP() {
    return lastP;
  }

  public void setLastP(Point lastP) {
    this.lastP = lastP;
  }

  public PointF getMidP() {
    return midP;
  }

  public void setMidP(PointF midP) {
    this.midP = midP;
  }

  public void setXmax(int xmax) {
    this.xmax = xmax;
  }

  public void setXmin(int xmin) {
    this.xmin = xmin;
  }

  public int getYmax() {
    return ymax;
  }

  public void setYmax(int ymax) {
    this.ymax = ymax;
  }

  public int getYmin() {
    return ymin;
  }

  public void setYmin(int ymin) {
    this.ymin = ymin;
  }
}
