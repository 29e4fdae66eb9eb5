/*
 * Stores one room's integer id key with its press coordinates in three forms: an int array, a
 * Point and a Rect. Each setter keeps the reference it is given.
 */
package com.brarerex.brarerexX901.entity;

import android.graphics.Rect;

public class RoomKeyCoordinate {
  private int idkey;

  private int[] presscoordinate;
  /**
   * Since only Rect is imported, this Point is the type from this entity package, not
   * android.graphics.Point.
   */
  private Point ptCord;
  private Rect ptRect;

  public Rect getPtRect() {
    return ptRect;
  }

  public void setPtRect(Rect ptRect) {
    this.ptRect = ptRect;
  }

  public Point getPtCord() {
    return ptCord;
  }

  public void setPtCord(Point ptCord) {
    this.ptCord = ptCord;
  }

  public int getIdkey() {
    return idkey;
  }

  public void setIdkey(int idkey) {
    this.idkey = idkey;
  }


  public int[] getPresscoordinate() {
    return presscoordinate;
  }

  public void setPresscoordinate(int[] presscoordinate) {
    this.presscoordinate = presscoordinate;
  }
}
